package inferno.data2.ai;

import java.io.Serializable;

/** Whether an occupant makes progress towards its goal. */
public interface IProgressNote extends Serializable {

	boolean isProgressing();

	public static final IProgressNote PROGRESSING = Basic.PROGRESSING;
	public static final IProgressNote NOT_PROGRESSING = Basic.NOT_PROGRESSING;

	static enum Basic implements IProgressNote {
		PROGRESSING, NOT_PROGRESSING;

		@Override
		public boolean isProgressing() {
			return this == PROGRESSING;
		}
	}
}
