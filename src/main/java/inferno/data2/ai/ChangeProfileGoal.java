/*
 * Picks a profile from the urn once, when the goal begins, and rewrites only the occupant
 * properties that the filter lets through. It then records that profile as the occupant's parent
 * profile. The filter's identity is part of the goal's equality, which is why the shared filter
 * resolves back to a single instance after deserialization.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

import thunderheadeng.util.stat.IUrn;

/** Gives the occupant a profile drawn from the urn: the properties that pass the filter are sampled anew. */
public class ChangeProfileGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	/** Every property but the initial orientation and the tags, which belong to the occupant's start. */
	public static final Predicate<OccProfileSim.IOccProp<?>> UI_PROP_FILTER = new UiPropFilter();

	private static class UiPropFilter implements Predicate<OccProfileSim.IOccProp<?>>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean test(OccProfileSim.IOccProp<?> p) {
			return p != OccProfileSim.PROP_INIT_ORIENT && p != OccProfileSim.PROP_TAGS;
		}

		/**
		 * Deserialization returns the shared UI_PROP_FILTER, so the identity check in equals still
		 * matches goals that were saved and loaded again.
		 */
		private Object readResolve() {
			return UI_PROP_FILTER;
		}
	}

	public final Predicate<OccProfileSim.IOccProp<?>> filter;
	public final IUrn<OccProfileSim> profiles;

	public ChangeProfileGoal(Predicate<OccProfileSim.IOccProp<?>> filter, IUrn<OccProfileSim> profiles) {
		this.filter = filter;
		this.profiles = profiles;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		// A null draw changes nothing, not even parentProfile.
		OccProfileSim prof = profiles.getValue(kb.getTimeBasedRandom(agent.getOcc(), 0x85ebca6bL));
		if (prof == null)
			return;
		// Properties are sampled anew from the occupant's own seed; parentProfile is set only
		// after they have been applied.
		prof.applyToOcc(agent.getOcc(), null, agent.getOcc().rseed, filter, kb);
		agent.getOcc().parentProfile = prof;
	}

	@Override
	public boolean equals(Object obj) {
		// The filter is compared by identity, so goals are equal only if they share one filter
		// object such as UI_PROP_FILTER; hashCode leaves the filter out and stays consistent with
		// equals.
		return obj instanceof ChangeProfileGoal g && g.filter == filter && Objects.equals(g.profiles.getWeights(), profiles.getWeights());
	}

	@Override
	public int hashCode() {
		return profiles.getWeights().hashCode();
	}
}
