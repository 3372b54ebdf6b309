package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * Geometry of model files before version 0013. MerlinOIS replaces each one read by its current
 * form, sharing equal display properties through the pool.
 */
public interface IGeom extends Serializable {
	IGeomNode fromLegacy(HashPool<IPrimProps> propsPool);
}
