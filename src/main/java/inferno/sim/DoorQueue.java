package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.vecmath.Vector2d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The flow control of a door: occupants stepping across ask to pass and are let through one at a
 * time, no faster than the door's flow rate (given, or the specific flow times the
 * effective width, the specific flow following the density of the occupants waiting when it is
 * calculated from density), each after the door's wait time, and not into a room at its capacity
 * or its area times the maximum room density; a closed door lets nobody through and a one-way
 * door only in its direction. Also counts the crossings in each direction, and gives the flow
 * occupants choosing a door see at it.
 */
public class DoorQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ANode d_node;
	private final ANode d_r1;
	private final ANode d_r2;
	private final IDoorFlowrate d_flowrate;
	private final double d_effWidth;
	private final IDistributedVal<UnitDouble> d_waitTime;
	private final double d_specificFlow;
	private final Param d_params;

	private boolean d_open = true;
	private Vector2d d_direction;
	/** Earliest time the next occupant may be let through. */
	private double d_nextTime = Double.NEGATIVE_INFINITY;
	/** Occupants waiting to pass, with the time they last asked. */
	private final Map<OccAgent, Double> d_waiting = new IdentityHashMap<>();
	/** Occupants let through, with the time they may start to cross. */
	private final Map<OccAgent, Double> d_granted = new IdentityHashMap<>();
	private final int[] d_usage = new int[DoorDir.values().length];
	/** Times of the crossings of the last FLOW_WINDOW seconds, the first crossing's, and the highest flow seen. */
	private final ArrayDeque<Double> d_crossTimes = new ArrayDeque<>();
	private double d_tFirstCrossed = Double.NaN;
	private double d_maxSeenFlow;

	/** Seconds over which the flow seen at the door is taken. */
	private static final double FLOW_WINDOW = 5.0;

	public DoorQueue(ANode node, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth, IDistributedVal<UnitDouble> waitTime, Param params) {
		d_node = node;
		d_r1 = r1;
		d_r2 = r2;
		d_flowrate = flowrate;
		d_effWidth = effWidth;
		d_waitTime = waitTime;
		d_specificFlow = params != null ? params.specific_flowrate_max : Double.POSITIVE_INFINITY;
		d_params = params;
	}

	public ANode getNode() {
		return d_node;
	}

	public ANode getR1() {
		return d_r1;
	}

	public ANode getR2() {
		return d_r2;
	}

	public boolean isExitDoor() {
		return d_r1 == null || d_r2 == null;
	}

	/** The direction of leaving the model through an exit door. */
	public DoorDir getExitDir() {
		return DoorDir.get(d_node, (Tri)null);
	}

	/** The time each occupant waits at the door before it crosses, or null for none. */
	public IDistributedVal<UnitDouble> getWaitTime() {
		return d_waitTime;
	}

	public double getEffWidth() {
		return d_effWidth;
	}

	/** The full width of the door (the width given is narrowed by the boundary layer when door queues are in use). */
	public double getWidth() {
		return Math.max(d_effWidth, d_node.getDoorGeom().length);
	}

	/** Occupants per second the door lets through (infinite for no limit). */
	public double getFlowrate() {
		double max = d_flowrate != null ? d_flowrate.getMax() : Double.POSITIVE_INFINITY;
		if (d_flowrate == null && Double.isFinite(d_specificFlow))
			max = d_specificFlow * d_effWidth;
		return max;
	}

	/**
	 * The flow of the door for the occupant asking to pass. With the flow calculated from density
	 * the specific flow is the occupant's speed at the density of those waiting (over the area
	 * within the request distance before the door) times that density, up to the maximum; the
	 * density counts as at least door_flow_density_min (about the peak of the speed-density
	 * relation: below it the flow is the maximum) and at most door_flow_density_max.
	 */
	private double getFlowrateFor(Occupant occ) {
		double max = getFlowrate();
		if (d_flowrate != null || d_params == null || !d_params.door_flow_from_density || !Double.isFinite(max))
			return max;
		double d = OccAgent.DOOR_REQUEST_DIST + occ.bodyShape.getRadius();
		double density = d_waiting.size() / (getWidth() * d + Math.PI * d * d / 2);
		density = Math.max(d_params.door_flow_density_min, Math.min(density, d_params.door_flow_density_max));
		double speed = occ.maxVel * (occ.fundamental != null ? occ.fundamental.eval(density) : 1);
		return Math.min(d_specificFlow, speed * density) * d_effWidth;
	}

	/**
	 * The flow occupants choosing a door see at it: its crossings over the last seconds, the seconds
	 * before its first crossing (less the time it takes to pass one) counted at the flow seen until
	 * then, so that the flow seen goes on from that one and a first crossing is not counted over a
	 * step; never below the minimum flow rate factor of its own (its limit, or else the most it has
	 * shown). Until someone crossed, its limit, for none the occupant's flow through it at the peak
	 * of its speed-density relation (its speed at door_flow_density_min times that density), the
	 * speed slowed by that density only where speeds follow density (as OccAgent.getMaxVel slows
	 * them): with reactive steering they don't, and a door without a limit passes about the full
	 * speed times that density, not half that.
	 */
	public double getSeenFlowrate(KB kb, Occupant occ) {
		double t = kb.getCurrentSimTime(), own = getFlowrate(), peak = kb.getParams().door_flow_density_min;
		double before = Double.isFinite(own) ? own : occ.maxVel * (kb.getParams().vel_from_density && occ.fundamental != null ? occ.fundamental.eval(peak) : 1) * peak * d_effWidth;
		if (Double.isNaN(d_tFirstCrossed))
			return before;
		double seen = (d_crossTimes.size() + before * Math.max(0, FLOW_WINDOW - (t - d_tFirstCrossed) - 1 / before)) / FLOW_WINDOW;
		d_maxSeenFlow = Math.max(d_maxSeenFlow, seen);
		return Math.max(seen, kb.getParams().min_flowrate_factor * (Double.isFinite(own) ? own : d_maxSeenFlow));
	}

	/** Whether the door limits its flow or makes occupants wait, so that occupants queue at it. */
	public boolean isQueueing() {
		return Double.isFinite(getFlowrate()) || d_waitTime != null;
	}

	public boolean isOpen() {
		return d_open;
	}

	public void setOpen(boolean open) {
		d_open = open;
	}

	/** One-way doors let occupants cross only in this direction (null: both ways). */
	public void setDirection(Vector2d dir) {
		d_direction = dir;
	}

	/** Whether a crossing in the given direction is allowed. */
	public boolean allowsDirection(double dx, double dy) {
		return d_direction == null || d_direction.x * dx + d_direction.y * dy >= 0;
	}

	/**
	 * Asks to pass as the occupant steps across; true when it may cross now: no sooner than one flow
	 * interval after the previous occupant and after the door's wait time, and not into a room that
	 * is full.
	 */
	public boolean requestPass(KB kb, OccAgent agent, ANode into) {
		double t = kb.getCurrentSimTime();
		Double ready = d_granted.get(agent);
		if (ready != null)
			return t >= ready - 1e-9;
		if (!d_open)
			return false;
		d_waiting.put(agent, t);
		if (t < d_nextTime - 1e-9)
			return false;
		if (into != null && into.getElevator() == null
				&& into.getNumOccupants() >= Math.min(into.getCapacity(), d_params != null ? KnownFuncs.maxPersons(into.getArea(), d_params.density_max) : Integer.MAX_VALUE))
			return false;
		double delay = 0;
		if (d_waitTime != null)
			delay = d_waitTime.getValue(kb.getTimeBasedRandom(agent.getOcc(), 0x6e4c1a7d5L ^ d_node.hashCode())).getValue(SI.SECOND);
		double flow = getFlowrateFor(agent.getOcc());
		double start = Math.max(t, d_nextTime);
		d_nextTime = start + delay + (flow > 0 ? 1.0 / flow : Double.POSITIVE_INFINITY);
		d_waiting.remove(agent);
		d_granted.put(agent, start + delay);
		if (into != null)
			into.setNumOccupants(into.getNumOccupants() + 1);
		return delay <= 0;
	}

	/** Records that the occupant waits near the door to pass it (counted as queueing at the door). */
	public void register(KB kb, OccAgent agent) {
		if (!d_granted.containsKey(agent))
			d_waiting.put(agent, kb.getCurrentSimTime());
	}

	/** Records a crossing at the time into the given triangle (null: out of the model) and ends the occupant's pass. */
	public void crossed(OccAgent agent, Tri into, double t) {
		d_granted.remove(agent);
		d_crossTimes.addLast(t);
		if (Double.isNaN(d_tFirstCrossed))
			d_tFirstCrossed = t;
		d_usage[DoorDir.get(d_node, into).ordinal()]++;
	}

	/** Drops the occupant from the door's queue and passes. */
	public void release(OccAgent agent) {
		d_waiting.remove(agent);
		d_granted.remove(agent);
	}

	/** Drops occupants that stopped asking (they went elsewhere), passes older than the timeout and crossings older than the flow window. */
	public void update(KB kb, double timeout) {
		double t = kb.getCurrentSimTime();
		d_waiting.entrySet().removeIf(e -> e.getValue() < t - 2 * kb.getDt() - 1e-9 || e.getKey().isDone());
		d_granted.entrySet().removeIf(e -> e.getKey().isDone() || e.getValue() < t - timeout);
		while (!d_crossTimes.isEmpty() && d_crossTimes.peekFirst() < t - FLOW_WINDOW)
			d_crossTimes.removeFirst();
		d_node.setNumOccupants(d_waiting.size());
	}

	/** Crossings towards the given side, or in both directions for null. */
	public int getUsage(DoorDir dir) {
		if (dir == null)
			return d_usage[0] + d_usage[1];
		return d_usage[dir.ordinal()];
	}
}
