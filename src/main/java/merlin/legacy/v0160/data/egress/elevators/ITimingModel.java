package merlin.legacy.v0160.data.egress.elevators;

import java.io.Serializable;

/**
 * Elevator timing models of model files before version 0161, named only in the legacy class
 * dictionary of MerlinOIS. No conversion reads their data, so they declare none.
 */
public interface ITimingModel extends Serializable {
	public static class AccelModel implements ITimingModel {
		private static final long serialVersionUID = 1L;
	}

	public static class VelModel implements ITimingModel {
		private static final long serialVersionUID = 1L;
	}

	public static class LegacyModel implements ITimingModel {
		private static final long serialVersionUID = 1L;
	}
}
