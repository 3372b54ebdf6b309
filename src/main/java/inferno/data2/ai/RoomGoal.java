package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.DoorChoice;
import inferno.sim.steering.ISteeringBehavior;

import java.util.List;

/** Goes to one of the rooms, choosing the doors on the way by the door choice values, and is done on entering it. */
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

			@Override
			public ISeekGoal getGoal() {
				return RoomGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new DoorChoice(new PathGen.NodeGoal(rooms));
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				return rooms.isEmpty() || rooms.contains(agent.getOcc().curNode);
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
