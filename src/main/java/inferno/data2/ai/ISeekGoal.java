package inferno.data2.ai;

/** A goal that moves the occupant somewhere. */
public interface ISeekGoal extends IGoal {
}
