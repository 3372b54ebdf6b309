package inferno.data2.ai;

import inferno.sim.KB;

import java.io.Serializable;

/** A time that waiting occupants wait for. */
public interface IEventTime extends Serializable {

	/** The time in seconds, NaN while it is not known yet. */
	double getTime(KB kb);

	/** A given time. */
	public static class Fixed implements IEventTime {
		private static final long serialVersionUID = 1L;
		public final double t;

		public Fixed(double t) {
			this.t = t;
		}

		@Override
		public double getTime(KB kb) {
			return t;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Fixed f && f.t == t;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(t);
		}
	}
}
