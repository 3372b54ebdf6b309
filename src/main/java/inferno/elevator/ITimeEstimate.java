package inferno.elevator;

import java.io.Serializable;

/** An estimate of when something (a closed door reopening) happens. */
public interface ITimeEstimate extends Serializable {

	/** The time in seconds, infinite for never. */
	double getTime();

	public static final ITimeEstimate FOREVER = new Specific(Double.POSITIVE_INFINITY);

	public static class Specific implements ITimeEstimate {
		private static final long serialVersionUID = 1L;
		private final double d_t;

		public Specific(double t) {
			d_t = t;
		}

		@Override
		public double getTime() {
			return d_t;
		}
	}
}
