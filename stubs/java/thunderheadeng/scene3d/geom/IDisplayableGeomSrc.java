/*
 * Stand-in for the renderer's geometry sources, written from the project's calls: an object that
 * a view draws from its display geometry, and picks through the geometry it draws.
 */
package thunderheadeng.scene3d.geom;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.Pair;

public interface IDisplayableGeomSrc extends IPickable {
	AABox getBounds();

	DisplayGeom getDisplayGeom(IDisplayProps props);

	boolean isVisible();

	void setVisible(boolean visible);

	/**
	 * The geometry picks hit: by default the geometry drawn with the props.
	 */
	default DisplayGeom getPickGeom(IDisplayProps props, Runnable validateProgress) {
		return getDisplayGeom(props);
	}

	private boolean acceptedBy(IIsectFilter filter) {
		return filter.acceptPickObjType(getClass()) && filter.acceptPickObject(this);
	}

	@Override
	default void getAll(Consumer<Object> result, IIsectFilter filter) {
		if (acceptedBy(filter))
			result.accept(this);
	}

	/**
	 * Without display props nothing is drawn, so nothing is hit.
	 */
	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
		if (!acceptedBy(filter))
			return;
		DisplayGeom geom = getPickGeom(dprops, isects::validate);
		IDisplayableGeomSrc source = this;
		geom.node.flatten().getLocalGeom().pickPoints(new thunderheadeng.geometry.objs.IIsectCollector() {
			@Override
			public void validate() {
				isects.validate();
			}

			@Override
			public void addFace(Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
				isects.addFace(source, p, primIx, getPrim, getNormal, IPrimElements.NONE, geom.props.get(primIx));
			}
		}, filter, this, null, rayBegin, rayDirN, maxDist, tester);
	}

	/**
	 * Without display props nothing is drawn, so nothing is hit.
	 */
	@Override
	default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
	}

	@Override
	default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
		if (!acceptedBy(filter))
			return;
		DisplayGeom geom = getPickGeom(dprops, () -> {});
		IDisplayableGeomSrc source = this;
		// Once the collector drops this object, its remaining faces are skipped.
		boolean[] dropped = { false };
		try {
			geom.node.flatten().getLocalGeom().pickBox(this, null, filter, box, (primIx, getPrim) -> {
				if (dropped[0])
					return;
				try {
					result.addFace(source, primIx, () -> {
						IPolygon tri = GeomUtil.getTriangles(0.0, getPrim.get()).get(0);
						return new Pair<>(tri.getPoint(0, 0), tri.getNormal(true));
					}, IPrimElements.NONE, geom.props.get(primIx));
				} catch (CancelObjectPicking e) {
					dropped[0] = true;
				}
			});
		} catch (CancelObjectPicking e) {
			// the geometry dropped this object
		}
	}
}
