package merlin.legacy.v0158.data.egress.elevators;

import java.io.Serializable;

/**
 * Stored class of model files before version 0159, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class Elevator implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class LevelData implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
