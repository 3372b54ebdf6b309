package merlin.legacy.v0009;

import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Door of model files before version 0009: a segment, turned into a thin door along it.
 */
public class EgressDoor extends AEgressComp {
	private static final long serialVersionUID = 1L;

	private LineSeg3D d_edge;

	@Override
	public IEgressComp fromLegacy() {
		return new merlin.data.egress.geom.EgressDoor(d_name, new merlin.data.egress.geom.EgressDoor.DoorGeom(d_edge.p1, d_edge.p2));
	}
}
