package merlin.legacy.v0162.data.egress.agents;

import java.io.Serializable;

/**
 * Holder of the profile types of model files before version 0163 that are named only in the
 * legacy class dictionary of MerlinOIS. No conversion reads their data, so they declare none.
 */
public class OccProfile {
	public static class AttractorRestrictions implements Serializable {
		private static final long serialVersionUID = 1L;

		public enum Mode {
		}
	}
}
