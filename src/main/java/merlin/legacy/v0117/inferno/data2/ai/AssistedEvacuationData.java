package merlin.legacy.v0117.inferno.data2.ai;

import merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole;

/**
 * Holder of the assisted-evacuation role of model files before version 0118, stored under the
 * simulator's class. MerlinOIS replaces each read constant by the role type of the same name.
 */
public class AssistedEvacuationData {
	public enum AssistedEvacuationRoleType {
		NONE,
		ASSISTING,
		NEEDS_ASSISTANCE;

		public AssistedEvacRole.Type convert() {
			return AssistedEvacRole.Type.valueOf(name());
		}
	}
}
