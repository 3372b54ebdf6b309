package inferno.data2.ai;

import java.io.Serializable;

/** Whether an occupant makes progress towards its goal: PROGRESSING or NOT_PROGRESSING. */
public interface IProgressNote extends Serializable {

	public static final IProgressNote PROGRESSING = Basic.PROGRESSING;
	public static final IProgressNote NOT_PROGRESSING = Basic.NOT_PROGRESSING;

	static enum Basic implements IProgressNote {
		PROGRESSING, NOT_PROGRESSING
	}
}
