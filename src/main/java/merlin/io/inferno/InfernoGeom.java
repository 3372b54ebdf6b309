package merlin.io.inferno;

import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * One piece of geometry handed to the simulator: the model object it comes from, its part in the
 * navigation mesh, the geometry and its display properties (color and material).
 */
public class InfernoGeom {
	public final IEgressObj source;
	public final InfernoType type;
	public final IGeom geom;
	public final IPrimProps displayProps;

	public InfernoGeom(IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps) {
		this.source = source;
		this.type = type;
		this.geom = geom;
		this.displayProps = displayProps;
	}
}
