package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.DoorChoice;
import inferno.sim.steering.ISteeringBehavior;

import java.util.List;

/**
 * Goes to one of the rooms, choosing the doors on the way by the door choice values, and is done
 * on entering it, once it has walked on into the room to a free spot clear of its doors (as
 * FillRoomGoal.ONLY_IF_NECESSARY) to leave the way in to those coming after.
 */
public class RoomGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	public final List<ANode> rooms;

	public RoomGoal(List<ANode> rooms) {
		this.rooms = rooms;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ASeekInstance() {
			private static final long serialVersionUID = 1L;
			/** Set on entering: clearing the doors (null when the occupant is clear of them), and its steering. */
			private ISeekGoalInstance d_clear;
			private ISteeringBehavior d_clearSteering;

			@Override
			public ISeekGoal getGoal() {
				return RoomGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				ISteeringBehavior toRoom = new DoorChoice(new PathGen.NodeGoal(rooms));
				return (k, a) -> (d_clearSteering != null ? d_clearSteering : toRoom).getPathGoal(k, a);
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				if (rooms.isEmpty())
					return true;
				if (!rooms.contains(agent.getOcc().curNode))
					return false;
				if (d_clearSteering == null && (d_clear = FillRoomGoal.ONLY_IF_NECESSARY.begin(kb, agent)) != null)
					d_clearSteering = d_clear.generateSteeringBehavior(kb, agent);
				return d_clear == null || d_clear.isReached(kb, agent);
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RoomGoal g && GoalUtil.setsEqual(g.rooms, rooms);
	}

	@Override
	public int hashCode() {
		return GoalUtil.setHashCode(rooms) ^ 0x52a1;
	}
}
