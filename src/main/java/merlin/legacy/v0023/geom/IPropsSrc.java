package merlin.legacy.v0023.geom;

import java.io.Serializable;

/**
 * Display-property sources of model files before version 0024, named only in the legacy class
 * dictionary of MerlinOIS. No conversion reads their data, so they declare none.
 */
public interface IPropsSrc {
	public static class Flattened implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class Uniform implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class Builder implements Serializable {
		private static final long serialVersionUID = 1L;

		public static class RangeEntry implements Serializable {
			private static final long serialVersionUID = 1L;
		}
	}
}
