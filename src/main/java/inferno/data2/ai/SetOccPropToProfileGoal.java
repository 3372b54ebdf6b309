/*
 * An immediate goal that applies the parent profile's value for the property again, drawing with
 * the occupant's seed. An occupant with no parent profile is left unchanged.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

/** Sets one occupant property back to its profile's value. */
public class SetOccPropToProfileGoal<T> extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final OccProfileSim.IOccProp<T> prop;

	public SetOccPropToProfileGoal(OccProfileSim.IOccProp<T> prop) {
		this.prop = prop;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		OccProfileSim prof = agent.getOcc().parentProfile;
		if (prof != null)
			prop.applyTo(agent.getOcc(), prof.getProperty(prop.asProp()), agent.getOcc().rseed, kb);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by identity of the property object, matching the identity hash below.
		return obj instanceof SetOccPropToProfileGoal<?> g && g.prop == prop;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(prop) ^ 0x9e37;
	}
}
