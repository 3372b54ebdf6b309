package merlin.legacy.v0118.data.egress.agents;

import java.io.Serializable;

import merlin.data.AssistedEvacTeam;

/**
 * Holder of the assisted-evacuation role that profiles of model files before version 0119 held.
 * MerlinOIS turns the roles into assisted-evacuation behaviors and the requires-assistance value.
 */
public class OccProfile {
	public static class AssistedEvacRole implements Serializable {
		private static final long serialVersionUID = -2393726934323289716L;

		public enum Type {
			NONE,
			ASSISTING,
			NEEDS_ASSISTANCE
		}

		public static final AssistedEvacRole NONE = new AssistedEvacRole(Type.NONE, null, false);

		public final Type type;
		public final AssistedEvacTeam d_assistWithTeam;
		public final boolean d_requiresAssistance;

		public AssistedEvacRole(Type type, AssistedEvacTeam assistWithTeam, boolean requiresAssistance) {
			this.type = type;
			d_assistWithTeam = assistWithTeam;
			d_requiresAssistance = requiresAssistance;
		}

		@Override
		public String toString() {
			return type.toString();
		}
	}
}
