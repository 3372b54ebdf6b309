package inferno.sim.occsource;

import java.io.Serializable;

/** How many occupants per second an occupant source emits, and when it stops. */
public interface IOccSourceFlowrate extends Serializable {

	/** Occupants per second at the time. */
	double getRate(double t);

	/** Whether the source emits no more occupants after the time, having emitted the count. */
	boolean isFinished(double t, int emitted);

	/** A constant rate from a start to an end time, up to a number of occupants. */
	public static class Constant implements IOccSourceFlowrate {
		private static final long serialVersionUID = 1L;
		public final double rate;
		public final double tStart;
		public final double tEnd;
		public final int maxCount;

		public Constant(double rate, double tStart, double tEnd, int maxCount) {
			this.rate = rate;
			this.tStart = tStart;
			this.tEnd = tEnd;
			this.maxCount = maxCount;
		}

		@Override
		public double getRate(double t) {
			return t >= tStart && t < tEnd ? rate : 0;
		}

		@Override
		public boolean isFinished(double t, int emitted) {
			return emitted >= maxCount || t >= tEnd || rate <= 0;
		}
	}
}
