package merlin.legacy.v0013.data.geom;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * Base of the geometry of model files before version 0013. These classes declare none of the old
 * shapes' data, so a shape read from such a file converts to empty geometry.
 */
public abstract class AGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	@Override
	public IGeomNode fromLegacy(HashPool<IPrimProps> propsPool) {
		return GeomNodeUtil.EMPTY_NODE;
	}
}
