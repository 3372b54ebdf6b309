package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.elevator.ExitRide;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.DoorChoice;
import inferno.sim.steering.ISteeringBehavior;

import java.util.Collection;

/**
 * Leaves the model through one of the exits (null: any exit), choosing the doors on the way by the
 * door choice values, maybe riding an elevator to its discharge level first.
 */
public class ExitGoal implements ISeekGoal {
	private static final long serialVersionUID = 1L;

	public final Collection<ANode> exits;

	public ExitGoal(Collection<ANode> exits) {
		this.exits = exits;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ExitRide(new ASeekInstance() {
			private static final long serialVersionUID = 1L;

			@Override
			public ISeekGoal getGoal() {
				return ExitGoal.this;
			}

			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
				return new DoorChoice(new PathGen.ExitGoal(exits));
			}

			@Override
			public boolean isReached(KB kb, OccAgent agent) {
				return agent.isDone();
			}

			@Override
			public boolean isAlwaysTerminal() {
				return true;
			}
		});
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExitGoal g && (g.exits == null ? exits == null : exits != null && GoalUtil.setsEqual(g.exits, exits));
	}

	@Override
	public int hashCode() {
		return exits == null ? 0x7e1 : GoalUtil.setHashCode(exits);
	}
}
