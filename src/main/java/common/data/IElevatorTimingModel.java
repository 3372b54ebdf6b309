package common.data;

import java.io.Serializable;

/** How long an elevator car takes to travel between two of its levels. */
public interface IElevatorTimingModel extends Serializable {

	/** The default: a car that accelerates to its speed and slows to a stop at the level. */
	public static final IElevatorTimingModel DEF_MODEL = new VelocityModel(2.54, 1.2);

	/**
	 * @param fromZ height of the level the car leaves
	 * @param toZ height of the level it goes to
	 * @param fromDischargeTime legacy times from the discharge level to each of the two levels
	 * @return the travel time in seconds
	 */
	double getTravelTime(double fromZ, double toZ, double fromDischargeTime, double toDischargeTime);

	/** Travel at a maximum speed (m/s) reached with a constant acceleration (m/s²). */
	public static class VelocityModel implements IElevatorTimingModel {
		private static final long serialVersionUID = 1L;
		public final double speed;
		public final double accel;

		public VelocityModel(double speed, double accel) {
			this.speed = speed;
			this.accel = accel;
		}

		@Override
		public double getTravelTime(double fromZ, double toZ, double fromDischargeTime, double toDischargeTime) {
			double d = Math.abs(toZ - fromZ);
			// Distance spent speeding up and slowing down when the full speed is reached
			double dAccel = speed * speed / accel;
			if (d <= dAccel)
				return 2 * Math.sqrt(d / accel);
			return 2 * speed / accel + (d - dAccel) / speed;
		}

		@Override
		public String toString() {
			return String.format("%.2f m/s, %.2f m/s²", speed, accel);
		}
	}

	/**
	 * Legacy model: each level has its travel time from the discharge level, and travel between
	 * two levels takes the difference of their times.
	 */
	public static class DistModel implements IElevatorTimingModel {
		private static final long serialVersionUID = 1L;

		@Override
		public double getTravelTime(double fromZ, double toZ, double fromDischargeTime, double toDischargeTime) {
			return Math.abs(toDischargeTime - fromDischargeTime);
		}

		@Override
		public String toString() {
			return "Discharge times";
		}
	}
}
