package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Steering to a goal beyond the occupant's room (an exit, another room) that chooses the door out
 * of the room by the profile's door choice values. A door costs the time the occupant would queue
 * at it (the occupants nearer to it heading there, over the flow seen at the door) times the
 * Current Room Queue Time factor, plus the times to walk to the door and from it to the goal
 * times the Current Room and Global Travel Time factors, the walking times doubled for each
 * Current Room Distance Penalty walked in the room. The occupant keeps its door unless another
 * costs less by more than its Current Door Preference; the doors are weighed again at the repath
 * interval. A door whose way leads back through the room the occupant came from is not taken (so
 * that it does not turn back and forth between rooms); with no door to take, or a room of one
 * door, the path is the shortest. A path that already leads out through the chosen door is kept.
 */
public class DoorChoice implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	private final PathGen.IPathGoal d_goal;
	private ANode d_room;
	private ANode d_prevRoom;
	private ANode d_door;
	/** What the occupant walks to: the goal, through the door chosen. */
	private PathGen.IPathGoal d_planned;
	private double d_tWeighed;
	/** The occupant's distance walked when it entered the room. */
	private double d_distEntered;

	public DoorChoice(PathGen.IPathGoal goal) {
		d_goal = goal;
		d_planned = goal;
	}

	@Override
	public PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent) {
		Occupant occ = agent.getOcc();
		if (occ.curNode != d_room) {
			d_prevRoom = d_room;
			d_room = occ.curNode;
			d_door = null;
			d_distEntered = occ.totalDistanceMeters;
			d_tWeighed = Double.NEGATIVE_INFINITY;
		}
		if (d_room != null && kb.getCurrentSimTime() - d_tWeighed >= kb.getParams().min_repath_dt) {
			d_tWeighed = kb.getCurrentSimTime();
			d_door = choose(kb, agent);
		}
		// a path already leading out through the door is kept (crossing a door plans nothing anew)
		if (d_door == null)
			d_planned = d_goal;
		else if (agent.getNextDoor() != d_door)
			d_planned = new PathGen.ViaDoorGoal(d_goal, d_room, d_door);
		return d_planned;
	}

	/** The door to leave the room by, or null for the shortest way. */
	private ANode choose(KB kb, OccAgent agent) {
		if (d_room.getAdjacentNodes().size() < 2)
			return null;
		Occupant occ = agent.getOcc();
		double penalty = occ.currRoomDistPenalty > 0 ? Math.pow(2, (occ.totalDistanceMeters - d_distEntered) / occ.currRoomDistPenalty) : 1;
		ANode best = null;
		double bestCost = Double.POSITIVE_INFINITY, curCost = Double.POSITIVE_INFINITY;
		for (ANode door : d_room.getAdjacentNodes()) {
			if (door.doorQueue == null)
				continue;
			List<WingedEdge> crossed = new ArrayList<>();
			PathGen.IPathResult path = PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, new PathGen.ViaDoorGoal(d_goal, d_room, door),
					agent.getGeometryRadius(), 0, Double.MAX_VALUE, Shortest.getPathFilter(kb, agent, false), crossed);
			if (!path.isSuccessful() || crossed.stream().noneMatch(e -> e.door == door)
					|| d_prevRoom != null && crossed.stream().anyMatch(e -> e.getNode1() == d_prevRoom || e.getNode2() == d_prevRoom))
				continue;
			double local = lengthTo(path.getPoints(), door);
			int ahead = ahead(kb, agent, door);
			double queue = ahead == 0 || occ.localQueueTimeFactor == 0 ? 0 : occ.localQueueTimeFactor * ahead / door.doorQueue.getSeenFlowrate(kb, occ);
			double cost = queue + (occ.localTravelTimeFactor * local + occ.tailTimeFactor * (path.getLength() - local)) / occ.maxVel * penalty;
			if (door == d_door)
				curCost = cost;
			if (cost < bestCost) {
				best = door;
				bestCost = cost;
			}
		}
		return d_door != null && curCost < Double.POSITIVE_INFINITY && !(bestCost < curCost * (1 - occ.currDoorPref)) ? d_door : best;
	}

	/** Others in the room heading to the door that are nearer to it. */
	private static int ahead(KB kb, OccAgent agent, ANode door) {
		double mine = distTo(agent.getPos(), door);
		int n = 0;
		for (OccAgent a : kb.getAgents())
			if (a != agent && !a.isDone() && a.getOcc().curNode == agent.getOcc().curNode && a.getNextDoor() == door && distTo(a.getPos(), door) < mine)
				n++;
		return n;
	}

	private static double distTo(Point3d p, ANode door) {
		double d = Double.POSITIVE_INFINITY;
		for (WingedEdge e : door.getDoorEdges())
			d = Math.min(d, Mesh.dist2D(p, e.p1(), e.p2()));
		return d;
	}

	/** The length of the path up to where it crosses the door. */
	private static double lengthTo(List<TriPoint> points, ANode door) {
		double len = 0;
		for (int i = 1; i < points.size(); i++) {
			Point3d a = points.get(i - 1).p, b = points.get(i).p;
			double rx = b.x - a.x, ry = b.y - a.y;
			for (WingedEdge e : door.getDoorEdges()) {
				Point3d c = e.p1(), d = e.p2();
				double sx = d.x - c.x, sy = d.y - c.y, den = rx * sy - ry * sx;
				double u = ((c.x - a.x) * sy - (c.y - a.y) * sx) / den, v = ((c.x - a.x) * ry - (c.y - a.y) * rx) / den;
				if (den != 0 && u >= 0 && u <= 1 && v >= -1e-9 && v <= 1 + 1e-9)
					return len + u * a.distance(b);
			}
			len += a.distance(b);
		}
		return len;
	}
}
