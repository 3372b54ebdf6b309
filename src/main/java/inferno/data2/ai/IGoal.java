package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * One step of a behavior. Goals that compare equal are shared between behaviors, so each goal
 * class defines equals and hashCode over its settings.
 */
public interface IGoal extends Serializable {

	/** Whether the goal does all its work when it begins (it then returns no instance). */
	boolean isImmediate();

	/** Starts the goal for the occupant: the running goal, or null when the goal is already done. */
	IGoalInstance begin(KB kb, OccAgent agent);

	/** Gives the tags the goal may put on occupants. */
	default void getTagRefs(Consumer<? super Tag> tags) {
	}
}
