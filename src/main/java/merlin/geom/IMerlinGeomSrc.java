package merlin.geom;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * A model object with geometry of its own: it is drawn, picked and searched through that
 * geometry, which manipulations replace.
 */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IMutableGeomSrc
{
	/**
	 * The bounds of the object's geometry.
	 */
	@Override
	default AABox getBounds()
	{
		return getGeom().getBoundingBox(new AABox());
	}

	/**
	 * Picks the object's model geometry (not what a view draws of it) along the ray.
	 */
	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		if (!filter.acceptPickObjType(getClass()) || !filter.acceptPickObject(this)) return;
		IMerlinGeomSrc source = this;
		getGeom().flatten().getLocalGeom().pickPoints(new thunderheadeng.geometry.objs.IIsectCollector()
		{
			@Override
			public void validate()
			{
				isects.validate();
			}

			@Override
			public void addFace(Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
			{
				isects.addFace(source, p, primIx, getPrim, getNormal, IPrimElements.NONE, IPrimProps.DEF);
			}
		}, filter, this, null, rayBegin, rayDirN, maxDist, tester);
	}
}
