package inferno.sim;

import java.io.Serializable;

/** The most occupants per second a door lets through. */
public interface IDoorFlowrate extends Serializable {

	/** Occupants per second (infinite for no limit). */
	double getMax();

	public static final IDoorFlowrate UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);

	public static class Fixed implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;
		private final double d_rate;

		public Fixed(double rate) {
			d_rate = rate;
		}

		@Override
		public double getMax() {
			return d_rate;
		}
	}
}
