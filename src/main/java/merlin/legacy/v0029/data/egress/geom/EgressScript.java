package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/**
 * Stored class of model files before version 0030, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class EgressScript implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum EventType {
	}

	public static class TimeBasedEvent implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
