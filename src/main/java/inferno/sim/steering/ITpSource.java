/*
 * Gives occupants a common way to ask where a heading target is on the mesh. There are two
 * serializable kinds: one follows an occupant and one reads an attractor's location. Each compares
 * and hashes by the identity of the object it wraps, so two sources wrapping the same occupant or
 * attractor are equal and can serve as the same set member or map key.
 */
package inferno.sim.steering;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** Something on the mesh an occupant can head for: a point, another occupant, a trigger. */
public interface ITpSource {

	/** Where it is now. */
	TriPoint getTriPoint();

	public static class AgentTpSource implements ITpSource, Serializable {
		private static final long serialVersionUID = 1L;
		private final OccAgent d_agent;

		public AgentTpSource(OccAgent agent) {
			d_agent = agent;
		}

		public OccAgent getAgent() {
			return d_agent;
		}

		@Override
		public TriPoint getTriPoint() {
			// Read anew on each call rather than stored, so it follows the occupant's current
			// location.
			return d_agent.getLoc();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof AgentTpSource s && s.d_agent == d_agent;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(d_agent);
		}
	}

	public static class AttractorSource implements ITpSource, Serializable {
		private static final long serialVersionUID = 1L;
		public final AttractorSim attractor;

		public AttractorSource(AttractorSim attractor) {
			this.attractor = attractor;
		}

		@Override
		public TriPoint getTriPoint() {
			return attractor.getLocation();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof AttractorSource s && s.attractor == attractor;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(attractor);
		}
	}
}
