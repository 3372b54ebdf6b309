package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

/**
 * An elevator car serving its levels: occupants call it at a level, it travels there, opens its
 * doors, takes them in (up to its capacity), closes, travels to their level and lets them out.
 * An evacuation elevator serves waiting levels in priority order; a scan elevator the nearest.
 * A double-deck car stops at two adjacent levels at once (its lower deck at the even one of the
 * pair, its upper deck at the level above), each deck taking up to the capacity.
 */
public class Elevator implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How far apart two occupants may stand and still touch (about one step). */
	private static final double TOUCH = 0.1;

	private static enum State { IDLE, MOVING, OPENING, OPEN, CLOSING }

	public final String name;
	public final ElevatorType type;
	/** How near the landing an occupant comes before it calls the car. */
	public final double callDistance;
	private final boolean d_doubleDeck;
	private final ANode d_discharge;
	private final List<ElevatorLevel> d_levels;
	private final List<Integer> d_floorPriority;
	private final double d_openDelay;
	private final double d_closeDelay;
	private final double d_maxDensity;
	private final IElevatorTimingModel d_timing;

	private int d_level;
	private int d_target = -1;
	private State d_state = State.IDLE;
	private double d_tStateEnd;
	private double d_tBoarded;
	private final Map<OccAgent, Integer> d_calls = new LinkedHashMap<>();
	private final Map<OccAgent, Integer> d_passengers = new LinkedHashMap<>();
	private final Map<OccAgent, Integer> d_boardedAt = new LinkedHashMap<>();

	Elevator(String name, ElevatorType type, Optional<ANode> discharge, List<ElevatorLevel> levels, List<Integer> floorPriority, double openDelay,
			double closeDelay, double maxDensity, ANode initRoom, double callDistance, boolean doubleDeck, IElevatorTimingModel timing) {
		this.name = name;
		this.type = type;
		this.callDistance = callDistance;
		d_doubleDeck = doubleDeck;
		d_discharge = discharge.orElse(levels.isEmpty() ? null : levels.get(0).pickupNode);
		d_levels = levels;
		d_floorPriority = floorPriority;
		d_openDelay = openDelay;
		d_closeDelay = closeDelay;
		d_maxDensity = maxDensity;
		d_timing = timing != null ? timing : IElevatorTimingModel.DEF_MODEL;
		for (int i = 0; i < levels.size(); i++)
			if (levels.get(i).pickupNode == initRoom)
				d_level = i;
	}

	public List<ElevatorLevel> getLevels() {
		return d_levels;
	}

	/** The node the car's riders count in (the discharge level's room). */
	public ANode getTravelingNode() {
		return d_discharge;
	}

	/** The index of the level on the floor, -1 if none. */
	public int getLevelIndex(Integer floorId) {
		for (int i = 0; i < d_levels.size(); i++)
			if (floorId == null ? d_levels.get(i).pickupNode == d_discharge : d_levels.get(i).floorId == floorId)
				return d_levels.get(i).enabled ? i : -1;
		return -1;
	}

	/** The enabled level closest in height to the point, -1 if none. */
	public int getNearestLevel(Point3d p) {
		int best = -1;
		for (int i = 0; i < d_levels.size(); i++)
			if (d_levels.get(i).enabled && (best < 0 || Math.abs(d_levels.get(i).z - p.z) < Math.abs(d_levels.get(best).z - p.z)))
				best = i;
		return best;
	}

	public int getCapacity() {
		ANode car = d_levels.isEmpty() ? null : d_levels.get(0).pickupNode;
		return car == null ? 1 : Math.max(1, KnownFuncs.maxPersons(car.getArea(), d_maxDensity));
	}

	/** Calls the car to the level for the occupant. */
	public void call(OccAgent agent, int level) {
		if (!d_passengers.containsKey(agent))
			d_calls.put(agent, level);
	}

	public boolean isCalledBy(OccAgent agent) {
		return d_calls.containsKey(agent);
	}

	public boolean isCalledTo(int level) {
		return d_calls.containsValue(level);
	}

	/**
	 * Whether the occupant at the level fits in the car (the level's deck) beside all it has taken
	 * on: its riders and its callers before the occupant (all of them, if the occupant has not
	 * called it), at whatever level.
	 */
	public boolean hasRoom(int level, OccAgent agent) {
		return Stream.concat(d_calls.keySet().stream().takeWhile(a -> a != agent).map(d_calls::get), d_boardedAt.values().stream())
				.filter(l -> !d_doubleDeck || l % 2 == level % 2).count() < getCapacity();
	}

	/** Whether the level is the next the car serves: the one it is bound for, or, standing, the one it leaves for next. */
	public boolean isBoundFor(int level) {
		return stop(d_state == State.IDLE ? chooseTarget() : d_target) == stop(level);
	}

	/** Whether the car stands closed with nothing to do. */
	public boolean isIdle() {
		return d_state == State.IDLE && d_calls.isEmpty() && d_passengers.isEmpty();
	}

	/** The level the car stops at to serve the level (the lower deck's on a double-deck car). */
	private int stop(int level) {
		return d_doubleDeck ? level - level % 2 : level;
	}

	/** The level a rider who boards at the level gets out at, bound for the other: a double-deck car's upper deck stops a level higher. */
	public int getExitLevel(int from, int to) {
		return d_doubleDeck ? stop(to) + from % 2 : to;
	}

	/** About how long the car takes from where it stands to come to the level and open, then to take riders to the other level and open there. */
	public double getTripTime(int from, int to) {
		ElevatorLevel a = d_levels.get(from), b = d_levels.get(to);
		return travelTime(d_level, stop(from)) + a.delay + a.openTime + d_openDelay + a.closeTime + d_closeDelay + travelTime(stop(from), stop(to)) + b.delay
				+ b.openTime;
	}

	/** Whether the car stands at the level with its doors open and room for one more on the level's deck. */
	public boolean canBoard(int level) {
		return d_state == State.OPEN && d_level == stop(level)
				&& d_passengers.keySet().stream().filter(a -> !d_doubleDeck || d_boardedAt.get(a) % 2 == level % 2).count() < getCapacity();
	}

	/** The occupant got into the car at the level. */
	public void board(KB kb, OccAgent agent, int level, int destination) {
		d_tBoarded = kb.getCurrentSimTime();
		d_calls.remove(agent);
		d_passengers.put(agent, destination);
		d_boardedAt.put(agent, level);
	}

	/** Whether another caller at the level stands touching the occupant, nearer the point. */
	public boolean isBehindCaller(OccAgent agent, int level, Point3d p) {
		Point3d a = agent.getPos();
		for (Map.Entry<OccAgent, Integer> e : d_calls.entrySet()) {
			Point3d o = e.getKey().getPos();
			if (e.getKey() != agent && e.getValue() == level && e.getKey().getOcc().vel.length() < 1e-6
					&& Math.hypot(o.x - p.x, o.y - p.y) < Math.hypot(a.x - p.x, a.y - p.y)
					&& Math.hypot(o.x - a.x, o.y - a.y) < agent.getOcc().bodyShape.getRadius() + e.getKey().getOcc().bodyShape.getRadius() + TOUCH)
				return true;
		}
		return false;
	}

	public int getPassengerCount() {
		return d_passengers.size();
	}

	public boolean isPassenger(OccAgent agent) {
		return d_passengers.containsKey(agent);
	}

	public void cancel(OccAgent agent) {
		d_calls.remove(agent);
		d_passengers.remove(agent);
		d_boardedAt.remove(agent);
	}

	/** The levels of the car's decks at the stop. */
	private List<ElevatorLevel> decks(int stop) {
		return d_levels.subList(stop, Math.min(d_levels.size(), stop + (d_doubleDeck ? 2 : 1)));
	}

	private void setDoors(int level, boolean open) {
		for (ElevatorLevel deck : decks(level)) {
			ANode room = deck.pickupNode;
			if (room == null)
				continue;
			for (ANode door : room.getAdjacentNodes())
				if (door.doorQueue != null)
					door.doorQueue.setOpen(open);
		}
	}

	/** Closes every landing door; the car starts closed at its first level. */
	void init(KB kb) {
		for (int i = 0; i < d_levels.size(); i++)
			setDoors(i, false);
	}

	private double travelTime(int from, int to) {
		ElevatorLevel a = d_levels.get(from), b = d_levels.get(to);
		int dis = getLevelIndex(null);
		double za = dis >= 0 ? d_levels.get(dis).z : 0;
		return d_timing.getTravelTime(a.z, b.z, Math.abs(a.z - za), Math.abs(b.z - za));
	}

	/** The next level to serve: a passenger's level, else the waiting level of highest priority (or nearest). */
	private int chooseTarget() {
		d_passengers.keySet().removeIf(OccAgent::isDone);
		d_boardedAt.keySet().removeIf(OccAgent::isDone);
		d_calls.keySet().removeIf(OccAgent::isDone);
		if (!d_passengers.isEmpty())
			return d_passengers.values().iterator().next();
		int best = -1;
		for (int lvl : d_calls.values()) {
			if (best < 0)
				best = lvl;
			else if (type == ElevatorType.EVAC && !d_floorPriority.isEmpty()) {
				int pa = d_floorPriority.indexOf(d_levels.get(lvl).floorId), pb = d_floorPriority.indexOf(d_levels.get(best).floorId);
				if (pa >= 0 && (pb < 0 || pa < pb))
					best = lvl;
			} else if (Math.abs(d_levels.get(lvl).z - d_levels.get(d_level).z) < Math.abs(d_levels.get(best).z - d_levels.get(d_level).z))
				best = lvl;
		}
		return best;
	}

	/** Advances the car by one time step. */
	public void update(KB kb, double dt) {
		double t = kb.getCurrentSimTime();
		switch (d_state) {
			case IDLE:
				d_target = chooseTarget();
				if (d_target < 0)
					return;
				d_target = stop(d_target);
				if (d_target == d_level) {
					d_state = State.OPENING;
					d_tStateEnd = t + d_levels.get(d_level).delay + d_levels.get(d_level).openTime;
				} else {
					d_state = State.MOVING;
					d_tStateEnd = t + travelTime(d_level, d_target);
				}
				break;
			case MOVING:
				if (t < d_tStateEnd)
					return;
				arrive(kb, d_target);
				d_state = State.OPENING;
				d_tStateEnd = t + d_levels.get(d_level).delay + d_levels.get(d_level).openTime;
				break;
			case OPENING:
				if (!isBusy(kb) && d_calls.values().stream().noneMatch(l -> stop(l) == d_level)) {
					// nobody waits here any more (its callers went to another car): it doesn't open, and goes on to the next call
					d_state = State.IDLE;
					break;
				}
				if (t < d_tStateEnd)
					return;
				d_state = State.OPEN;
				d_tStateEnd = t + d_openDelay;
				setDoors(d_level, true);
				break;
			case OPEN:
				if (t < d_tStateEnd || isBusy(kb))
					return;
				setDoors(d_level, false);
				d_state = State.CLOSING;
				d_tStateEnd = t + d_levels.get(d_level).closeTime + d_closeDelay;
				break;
			case CLOSING:
				if (t < d_tStateEnd)
					return;
				d_state = State.IDLE;
				break;
		}
	}

	/** Whether occupants still get in or out at the open level (callers wait there until the close delay passes with no one getting in, and for callers still walking to it). */
	private boolean isBusy(KB kb) {
		for (ElevatorLevel deck : decks(d_level))
			for (OccAgent a : kb.getActiveAgents())
				if (a.getOcc().curNode == deck.pickupNode && !d_passengers.containsKey(a))
					return true;
		if (d_passengers.size() >= getCapacity() * decks(d_level).size())
			return false;
		return d_calls.entrySet().stream().anyMatch(c -> stop(c.getValue()) == d_level
				&& (c.getKey().getOcc().vel.length() >= 1e-6 || kb.getCurrentSimTime() < d_tBoarded + d_closeDelay));
	}

	/** The car reaches the level: riders for it step out into the level's room. */
	private void arrive(KB kb, int level) {
		d_level = level;
		for (var it = d_passengers.entrySet().iterator(); it.hasNext();) {
			var e = it.next();
			if (stop(e.getValue()) != level)
				continue;
			OccAgent a = e.getKey();
			ElevatorLevel to = d_levels.get(e.getValue());
			ElevatorLevel from = d_levels.get(d_boardedAt.getOrDefault(a, level));
			a.teleport(kb, locate(to, offset(from, to, a.getPos())));
			it.remove();
			d_boardedAt.remove(a);
		}
	}

	private static Point3d centroid(ANode node) {
		Point3d c = new Point3d();
		double area = 0;
		for (Tri t : node.getMesh()) {
			double w = Math.abs(t.area2D());
			c.scaleAdd(w, t.centroid, c);
			area += w;
		}
		if (area > 0)
			c.scale(1 / area);
		return c;
	}

	private static Point3d offset(ElevatorLevel from, ElevatorLevel to, Point3d p) {
		Point3d a = centroid(from.pickupNode), b = centroid(to.pickupNode);
		return new Point3d(p.x - a.x + b.x, p.y - a.y + b.y, to.z);
	}

	private static TriPoint locate(ElevatorLevel level, Point3d p) {
		for (Tri t : level.pickupNode.getMesh())
			if (t.contains2D(p, 1e-6))
				return new TriPoint(t, t.project(p));
		Tri t = level.pickupNode.getMesh().get(0);
		return new TriPoint(t, new Point3d(t.centroid));
	}

	@Override
	public String toString() {
		return name;
	}
}
