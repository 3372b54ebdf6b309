package merlin.legacy.v0009;

import merlin.data.egress.geom.IEgressComp;

/**
 * Room of model files before version 0009. Its model is of an older geometry form that is not
 * converted, so the room converts to an empty room of the same name.
 */
public class EgressRoom extends AEgressComp {
	private static final long serialVersionUID = 1L;

	@Override
	public IEgressComp fromLegacy() {
		return new merlin.data.egress.geom.EgressRoom(d_name);
	}
}
