package inferno.elevator;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Goto Exits with elevators open to it (the occupant's restrictions allow them, and not only in
 * Goto Elevators): the way out may begin with a ride down to the discharge level of the nearest
 * elevator it may use, taken when the walk to the landing, the car's trip and the walk on to an
 * exit are expected to take no more than its Elevator Preference Time longer than the walk out;
 * it leaves the landing for the walk out when no car has taken it its Maximum Elevator Wait Time
 * after its call (0: it waits as long as it takes).
 */
public class ExitRide implements ISeekGoalInstance {
	private static final long serialVersionUID = 1L;

	private final ISeekGoalInstance d_exit;
	private ISeekGoalInstance d_ride;

	public ExitRide(ISeekGoalInstance exit) {
		d_exit = exit;
	}

	/** The length of the occupant's way from the point to the goal, infinite if there is none. */
	private static double length(KB kb, OccAgent agent, TriPoint from, PathGen.IPathGoal goal) {
		return from == null ? Double.POSITIVE_INFINITY
				: PathGen.getPath(kb.getMesh(), from.tri, null, null, from.p, goal, agent.getGeometryRadius(), 0, Double.MAX_VALUE,
						Shortest.getPathFilter(kb, agent, false), null).getLength();
	}

	/** The ride the occupant takes on its way to the exit, or null. */
	private static ISeekGoalInstance beginRide(KB kb, OccAgent agent, PathGen.IPathGoal exit) {
		Occupant occ = agent.getOcc();
		OccProfileSim.CompRestrictions restr = occ.restrictions;
		if (restr != null && restr.elevatorsFromBehavior)
			return null;
		List<Elevator> open = new ArrayList<>();
		for (Elevator e : kb.getElevatorModel().getElevators())
			if (restr == null || e.getLevels().stream().allMatch(l -> restr.allows(l.pickupNode)))
				open.add(e);
		double walk = length(kb, agent, agent.getLoc(), exit);
		if (open.isEmpty() || !(new ElevatorGoal(false, open, null).begin(kb, agent) instanceof ElevatorGoal.Ride ride))
			return null;
		double byCar = (length(kb, agent, agent.getLoc(), new PathGen.PointGoal(ride.landing))
				+ length(kb, agent, ElevatorGoal.getLanding(kb, ride.elevator.getLevels().get(ride.toLevel)), exit)) / occ.maxVel
				+ ride.elevator.getTripTime(ride.fromLevel, ride.toLevel);
		if (byCar > walk / occ.maxVel + occ.elevatorWaitTime) {
			ride.interrupt(kb, agent);
			return null;
		}
		ride.maxWait = Double.isInfinite(walk) ? 0 : occ.elevatorWaitTimeMax;
		return ride;
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
		ISteeringBehavior walk = d_exit.generateSteeringBehavior(kb, agent);
		d_ride = beginRide(kb, agent, walk.getPathGoal(kb, agent));
		if (d_ride == null)
			return walk;
		ISteeringBehavior ride = d_ride.generateSteeringBehavior(kb, agent);
		return new ISteeringBehavior() {
			private static final long serialVersionUID = 1L;

			@Override
			public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
				return (d_ride != null ? ride : walk).getPathGoal(kb, agent);
			}

			@Override
			public Vector3d getFacing(KB kb, OccAgent agent) {
				return (d_ride != null ? ride : walk).getFacing(kb, agent);
			}
		};
	}

	@Override
	public ISeekArea update(KB kb, OccAgent agent) {
		if (d_ride != null && d_ride.isReached(kb, agent))
			d_ride = null;
		return d_exit.update(kb, agent);
	}

	@Override
	public IGoal getGoal() {
		return d_exit.getGoal();
	}

	@Override
	public boolean isReached(KB kb, OccAgent agent) {
		return d_exit.isReached(kb, agent);
	}

	@Override
	public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
		return (d_ride != null ? d_ride : d_exit).getIdleInfo(kb, agent);
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return d_exit.getProgress(kb, agent);
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return (d_ride != null ? d_ride : d_exit).canInterrupt(kb, agent);
	}

	@Override
	public ISeekArea getSeekArea(KB kb, OccAgent agent) {
		return d_exit.getSeekArea(kb, agent);
	}

	@Override
	public ISeekArea end(KB kb, OccAgent agent) {
		return d_exit.end(kb, agent);
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
		d_exit.doorCrossed(agent, crossedDoor);
	}

	@Override
	public boolean isAlwaysTerminal() {
		return d_exit.isAlwaysTerminal();
	}

	@Override
	public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
		if (d_ride != null)
			d_ride.interrupt(kb, agent);
		return d_exit.interrupt(kb, agent);
	}
}
