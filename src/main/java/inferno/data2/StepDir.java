package inferno.data2;

/** Whether an occupant on a stair steps up or down. */
public enum StepDir { UP, DOWN }
