package inferno.elevator;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ASeekInstance;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * Rides an elevator to a floor (null: the discharge floor): walks to the landing of the nearest
 * usable elevator, calls it there, gets in when it stands open, and is done when the car lets it
 * out at the floor.
 */
public class ElevatorGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	public final boolean anyElevator;
	public final List<Elevator> elevators;
	public final Integer floor;

	public ElevatorGoal(boolean anyElevator, List<Elevator> elevators, Integer floor) {
		this.anyElevator = anyElevator;
		this.elevators = elevators;
		this.floor = floor;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/** A point of the landing just outside the car's door, or null. */
	static TriPoint getLanding(KB kb, ElevatorLevel level) {
		for (ANode door : level.pickupNode.getAdjacentNodes())
			for (WingedEdge e : door.getDoorEdges()) {
				Tri outside = e.getNode1() == level.pickupNode ? e.t2 : e.t1;
				if (outside == null)
					continue;
				Point3d m = e.midpoint();
				Point3d c = outside.centroid;
				double d = Math.hypot(c.x - m.x, c.y - m.y);
				double s = d > 0 ? Math.min(1.0, d) / d : 0;
				Point3d p = new Point3d(m.x + (c.x - m.x) * s, m.y + (c.y - m.y) * s, m.z);
				Tri t = kb.getMesh().getTri(p);
				if (t != null)
					return new TriPoint(t, t.project(p));
				return new TriPoint(outside, new Point3d(c));
			}
		return null;
	}

	/** Places in the room a body's width apart, the farthest from the point first: where riders stand, in the order they get in. */
	public static List<TriPoint> getPlaces(ANode room, Point3d from, double r) {
		double x0 = Double.POSITIVE_INFINITY, y0 = x0, x1 = -x0, y1 = -x0;
		for (Tri t : room.getMesh())
			for (int i = 0; i < 3; i++) {
				x0 = Math.min(x0, t.p(i).x);
				y0 = Math.min(y0, t.p(i).y);
				x1 = Math.max(x1, t.p(i).x);
				y1 = Math.max(y1, t.p(i).y);
			}
		List<TriPoint> places = new ArrayList<>();
		for (double x = x0 + r; x <= x1 - r + 1e-9; x += 2 * r)
			for (double y = y0 + r; y <= y1 - r + 1e-9; y += 2 * r)
				for (Tri t : room.getMesh())
					if (t.contains2D(new Point3d(x, y, 0), 1e-9)) {
						places.add(new TriPoint(t, t.project(new Point3d(x, y, 0))));
						break;
					}
		places.sort(Comparator.comparingDouble(tp -> -Math.hypot(tp.p.x - from.x, tp.p.y - from.y)));
		return places;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		Elevator chosen = null;
		int from = -1, to = -1;
		double bestD = Double.POSITIVE_INFINITY;
		for (Elevator e : elevators) {
			int f = e.getNearestLevel(agent.getPos()), t = e.getLevelIndex(floor);
			if (f < 0 || t < 0)
				continue;
			double d = Math.abs(e.getLevels().get(f).getZ() - agent.getPos().z) * 10
					+ agent.getPos().distance(e.getLevels().get(f).pickupNode.getMesh().isEmpty() ? agent.getPos() : e.getLevels().get(f).pickupNode.getMesh().get(0).centroid);
			if (d < bestD) {
				bestD = d;
				chosen = e;
				from = f;
				to = t;
			}
		}
		if (chosen == null || chosen.getExitLevel(from, to) == from)
			return null;
		return new Ride(kb, agent, chosen, from, to);
	}

	/**
	 * A ride being taken: the caller calls a car of the elevator's group once it comes within the
	 * call distance of the landing (one called to its level with room for it, else an idle car that
	 * comes soonest, else its own) and waits at that car's landing, and rides in whichever car of the
	 * group with room for it opens at its level first.
	 */
	class Ride extends ASeekInstance {
		private static final long serialVersionUID = 1L;
		private final List<Elevator> d_group;
		Elevator elevator;
		int fromLevel, toLevel;
		TriPoint landing;
		/** How long after its call the occupant gives the ride up, if no car has taken it (0: never). */
		double maxWait;
		private double d_tCalled = Double.NaN;
		private boolean d_boarded;
		private TriPoint d_place;

		Ride(KB kb, OccAgent agent, Elevator elevator, int from, int to) {
			d_group = kb.getElevatorModel().getGroup(elevator).stream().filter(elevators::contains).toList();
			take(kb, agent, elevator, from, to);
		}

		private void take(KB kb, OccAgent agent, Elevator e, int from, int to) {
			elevator = e;
			fromLevel = from;
			toLevel = e.getExitLevel(from, to);
			landing = getLanding(kb, e.getLevels().get(from));
			agent.setElevatorInUse(e);
		}

		@Override
		public ISeekGoal getGoal() {
			return ElevatorGoal.this;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			return new ISteeringBehavior() {
				private static final long serialVersionUID = 1L;

				@Override
				public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
					ANode car = elevator.getLevels().get(fromLevel).pickupNode;
					if (!d_boarded && agent.getOcc().curNode == car) {
						d_group.forEach(o -> o.cancel(agent));
						elevator.board(kb, agent, fromLevel, toLevel);
						d_boarded = true;
						// it steps in to make room: to the next free place, away from the door
						List<TriPoint> places = landing != null ? getPlaces(car, landing.p, agent.getOcc().bodyShape.getRadius()) : List.of();
						d_place = elevator.getPassengerCount() <= places.size() ? places.get(elevator.getPassengerCount() - 1) : null;
					}
					if (d_boarded)
						return d_place != null && elevator.isPassenger(agent) ? new PathGen.PointGoal(d_place) : null;
					int floorId = elevator.getLevels().get(fromLevel).floorId;
					for (Elevator e : d_group) {
						int level = e.getLevelIndex(floorId), to = e.getLevelIndex(floor);
						if (e != elevator && level >= 0 && to >= 0 && e.getExitLevel(level, to) != level && e.canBoard(level) && e.hasRoom(level, agent) && !elevator.canBoard(fromLevel)) {
							d_group.forEach(o -> o.cancel(agent));
							take(kb, agent, e, level, to);
							e.call(agent, level);
							car = e.getLevels().get(level).pickupNode;
							break;
						}
					}
					if ((!elevator.isCalledBy(agent) || !elevator.hasRoom(fromLevel, agent) || !elevator.isBoundFor(fromLevel))
							&& (landing == null || agent.getPos().distance(landing.p) <= elevator.callDistance)) {
						// the car called to the level already with room for it and bound there next, else the idle car that comes soonest,
						// else its own; one whose car has no room for it (full with those before it), or serves other levels before it
						// comes, calls again, until another has room or turns idle
						Elevator called = elevator;
						double best = Double.POSITIVE_INFINITY;
						for (Elevator e : d_group) {
							int level = e.getLevelIndex(floorId);
							double t = level < 0 || e.getLevelIndex(floor) < 0 ? Double.POSITIVE_INFINITY
									: e.isCalledTo(level) && e.hasRoom(level, agent) && e.isBoundFor(level) ? -1 : e.isIdle() ? e.getTripTime(level, level) : Double.POSITIVE_INFINITY;
							if (t < best) {
								best = t;
								called = e;
							}
						}
						if (!called.isCalledBy(agent)) {
							elevator.cancel(agent);
							take(kb, agent, called, called.getLevelIndex(floorId), called.getLevelIndex(floor));
							called.call(agent, fromLevel);
							car = called.getLevels().get(fromLevel).pickupNode;
						}
						if (Double.isNaN(d_tCalled))
							d_tCalled = kb.getCurrentSimTime();
					}
					if (elevator.canBoard(fromLevel) && !car.getMesh().isEmpty())
						return new PathGen.NodeGoal(List.of(car));
					// one who can't board waits at the landing, or stands behind a caller waiting nearer it
					return landing != null && !elevator.isBehindCaller(agent, fromLevel, landing.p) ? new PathGen.PointGoal(landing) : null;
				}
			};
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			if (!d_boarded && maxWait > 0 && kb.getCurrentSimTime() - d_tCalled > maxWait) {
				interrupt(kb, agent);
				return true;
			}
			boolean done = d_boarded && !elevator.isPassenger(agent) && agent.getOcc().curNode == elevator.getLevels().get(toLevel).pickupNode;
			if (done)
				agent.setElevatorInUse(null);
			return done;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return !d_boarded;
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			// it waits standing for the car, and riding it
			return d_boarded || agent.getOcc().vel.length() < 1e-6 ? IGoalInstance.idle() : null;
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			d_group.forEach(e -> e.cancel(agent));
			agent.setElevatorInUse(null);
			return new Pair<>(null, null);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElevatorGoal g && g.anyElevator == anyElevator && GoalUtil.setsEqual(g.elevators, elevators) && Objects.equals(g.floor, floor);
	}

	@Override
	public int hashCode() {
		return GoalUtil.setHashCode(elevators) ^ Objects.hashCode(floor);
	}
}
