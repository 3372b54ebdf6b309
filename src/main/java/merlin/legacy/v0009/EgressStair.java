package merlin.legacy.v0009;

import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Stair of model files before version 0009: its bottom and top edges.
 */
public class EgressStair extends AEgressComp {
	private static final long serialVersionUID = 1L;

	private LineSeg3D d_bottom;
	private LineSeg3D d_top;

	@Override
	public IEgressComp fromLegacy() {
		return new merlin.data.egress.geom.EgressStair(d_name, d_bottom, d_top);
	}
}
