/*
 * Keeps a trigger's fixed settings in Props and its location and creation time per instance. It
 * answers two questions: how strong the trigger's pull is at a given time, and whether an occupant
 * can be aware of it from where it stands. instantiate makes placed copies that share the Props
 * and point back to the trigger they came from. IDecisionTime supplies the delay before an aware
 * occupant considers the trigger.
 */
package inferno.data2;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A trigger (attractor): occupants that become aware of it and take it interrupt their behavior
 * to follow the trigger's behavior, then go back to their own.
 */
public class AttractorSim implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum PlaceType { PLACED, TEMPLATE }

	/**
	 * Each value picks one case of canSee: line of sight within the influence radius, the
	 * trigger's own room, a listed set of rooms, or everywhere.
	 */
	public static enum Awareness { LINE_OF_SIGHT, ROOM_ONLY, ROOMS, GLOBAL }

	public static enum InfluenceFrom { ATTRACTOR_CREATION, SIMULATION_START }

	/** How long an aware occupant takes to consider the trigger. */
	public static interface IDecisionTime extends Serializable {
		double getDelay(KB kb, OccAgent agent);

		/** The occupant's own reaction time. */
		public static final IDecisionTime AUTO = new IDecisionTime() {
			private static final long serialVersionUID = 1L;

			@Override
			public double getDelay(KB kb, OccAgent agent) {
				return agent.getOcc().reacTime;
			}

			// Deserialization resolves to the shared AUTO object, so identity comparisons against
			// AUTO still hold after a model is read back.
			private Object readResolve() {
				return AUTO;
			}
		};

		/** A delay drawn for each occupant. */
		public static class Delay implements IDecisionTime {
			private static final long serialVersionUID = 1L;
			private final IDistributedVal<UnitDouble> d_delay;

			public Delay(IDistributedVal<UnitDouble> delay) {
				d_delay = delay;
			}

			@Override
			public double getDelay(KB kb, OccAgent agent) {
				// The draw uses the occupant's time-based random source with a fixed salt, and the
				// drawn value is converted to seconds.
				return d_delay.getValue(kb.getTimeBasedRandom(agent.getOcc(), 0x5a1d3e)).getValue(SI.SECOND);
			}
		}
	}

	public static class Props implements Serializable {
		private static final long serialVersionUID = 1L;
		public final long resultsId;
		public final String name;
		public final PlaceType type;
		public final int rank;
		public final BehaviorSim behavior;
		public final boolean requiresCompletion;
		public final Awareness awareness;
		public final int awarenessCount;
		public final double awarenessTime;
		public final boolean rememberOutsideAwareness;
		public final double influenceRadius;
		public final double initialInfluence;
		public final List<Pair<Double, Double>> influenceCurve;
		public final InfluenceFrom influenceFrom;
		public final boolean ignoreOccSusc;
		public final Set<ANode> rooms;
		public final IDecisionTime decisionTime;
		public final Predicate<Occupant> occFilter;

		public Props(long resultsId, String name, PlaceType type, int rank, BehaviorSim behavior, boolean requiresCompletion,
				Awareness awareness, int awarenessCount, double awarenessTime, boolean rememberOutsideAwareness, double influenceRadius,
				double initialInfluence, List<Pair<Double, Double>> influenceCurve, InfluenceFrom influenceFrom, boolean ignoreOccSusc,
				Set<ANode> rooms, IDecisionTime decisionTime, Predicate<Occupant> occFilter) {
			this.resultsId = resultsId;
			this.name = name;
			this.type = type;
			this.rank = rank;
			this.behavior = behavior;
			this.requiresCompletion = requiresCompletion;
			this.awareness = awareness;
			this.awarenessCount = awarenessCount;
			this.awarenessTime = awarenessTime;
			this.rememberOutsideAwareness = rememberOutsideAwareness;
			this.influenceRadius = influenceRadius;
			this.initialInfluence = initialInfluence;
			this.influenceCurve = influenceCurve;
			this.influenceFrom = influenceFrom;
			this.ignoreOccSusc = ignoreOccSusc;
			this.rooms = rooms;
			// A null decision time falls back to AUTO, so decisionTime is never null.
			this.decisionTime = decisionTime != null ? decisionTime : IDecisionTime.AUTO;
			this.occFilter = occFilter;
		}
	}

	public final Props props;
	public final String name;
	private final TriPoint d_location;
	/** The template an instance was made from, or null. */
	public final AttractorSim template;
	/**
	 * Stays 0 until instantiate or setCreationTime sets it; getInfluence measures time from it
	 * when influence counts from creation.
	 */
	private double d_tCreated;

	public AttractorSim(Props props, TriPoint location) {
		this(props, location, null);
	}

	private AttractorSim(Props props, TriPoint location, AttractorSim template) {
		this.props = props;
		this.name = props.name;
		d_location = location;
		this.template = template;
	}

	/** A placed instance of this trigger at the location, created now. */
	public AttractorSim instantiate(TriPoint location, double t) {
		AttractorSim a = new AttractorSim(props, location, this);
		a.d_tCreated = t;
		return a;
	}

	public long getId() {
		return props.resultsId;
	}

	public TriPoint getLocation() {
		return d_location;
	}

	public void setCreationTime(double t) {
		d_tCreated = t;
	}

	/** The trigger's influence (the chance an aware occupant takes it) at the time. */
	public double getInfluence(double t) {
		// Example: with influence counted from creation, created at t=5, initialInfluence 0.2 and
		// curve points (10, 0.5) and (30, 1.0), at t=20 tRel is 15. The first point sets v to 0.5
		// and the second stops the loop, giving 0.5.
		double tRel = props.influenceFrom == InfluenceFrom.ATTRACTOR_CREATION ? t - d_tCreated : t;
		double v = props.initialInfluence;
		for (Pair<Double, Double> p : props.influenceCurve) {
			// Points are read as time-ordered steps; the 1e-9 margin keeps a point at exactly tRel
			// from being lost to rounding.
			if (p.v1 > tRel + 1e-9)
				break;
			v = p.v2;
		}
		return v;
	}

	/** Whether the occupant, where it is now, can be aware of the trigger. */
	public boolean canSee(KB kb, OccAgent agent) {
		ANode node = agent.getOcc().curNode;
		switch (props.awareness) {
			case GLOBAL:
				return true;
			case ROOMS:
				return node != null && props.rooms.contains(node);
			case ROOM_ONLY:
				// A trigger without a location, or an occupant outside any node, is never aware in
				// this mode.
				return d_location != null && node != null && d_location.tri.getNode() == node;
			case LINE_OF_SIGHT:
			default:
				// Distance is checked first. The mesh walk then uses zero radius, so only walls,
				// border edges or a different end triangle block the view, and the filter accepts
				// every edge crossing.
				return d_location != null && agent.getPos().distance(d_location.p) <= props.influenceRadius
						&& !kb.getMesh().isPathObstructed(agent.getLoc(), d_location, 0, c -> true);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
