/*
 * Switches on each listed trigger when the goal begins. A template is first turned into a new
 * instance at a chosen location, while any other trigger is switched on as it is.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;
import java.util.Objects;

/** Puts triggers in place: instances of templates at the occupant or a fixed location; placed triggers are switched on. */
public class CreateAttractorGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public static enum LocationMode { OCCUPANT_LOCATION, FIXED_LOCATION }

	public final List<AttractorSim> attractors;
	public final LocationMode locationMode;
	public final TriPoint fixedLocation;

	public CreateAttractorGoal(List<AttractorSim> attractors, LocationMode locationMode, TriPoint fixedLocation) {
		this.attractors = attractors;
		this.locationMode = locationMode;
		this.fixedLocation = fixedLocation;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		// The fixed location applies only in FIXED_LOCATION mode when it lies on a triangle; a
		// fixed point that is null or off the mesh falls back to the occupant's location.
		TriPoint loc = locationMode == LocationMode.FIXED_LOCATION && fixedLocation != null && fixedLocation.tri != null ? fixedLocation : agent.getLoc();
		for (AttractorSim a : attractors) {
			// Null entries are skipped.
			if (a == null)
				continue;
			// A template gets a new instance at loc, stamped with the current sim time; for other
			// triggers loc is not used.
			if (a.props.type == AttractorSim.PlaceType.TEMPLATE)
				kb.addActiveAttractor(a.instantiate(loc, kb.getCurrentSimTime()));
			else
				kb.addActiveAttractor(a);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Triggers compare by identity in any order, and fixedLocation uses TriPoint.equals, which
		// needs the same triangle and an equal point.
		return obj instanceof CreateAttractorGoal g && GoalUtil.setsEqual(g.attractors, attractors) && g.locationMode == locationMode
				&& Objects.equals(g.fixedLocation, fixedLocation);
	}

	@Override
	public int hashCode() {
		// fixedLocation is left out of the hash, which still agrees with equals.
		return GoalUtil.setHashCode(attractors) ^ locationMode.hashCode();
	}
}
