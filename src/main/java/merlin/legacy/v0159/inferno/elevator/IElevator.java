package merlin.legacy.v0159.inferno.elevator;

import common.data.ElevatorType;

/**
 * Holder of the elevator type of model files before version 0160, stored under the simulator's
 * class. MerlinOIS replaces each read constant by the current type of the same name.
 */
public interface IElevator {
	public enum Type {
		EVAC,
		SCAN;

		public ElevatorType readResolve() {
			return ElevatorType.valueOf(name());
		}
	}
}
