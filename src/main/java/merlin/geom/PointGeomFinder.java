package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * A search of the model's geometry for the objects of a type that have a face within a
 * tolerance of a point: hand test and result to a geometry locator, then read getResults.
 */
public class PointGeomFinder<T>
{
	private static final Vector3d[] AXES = {new Vector3d(0, 0, -1), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0)};

	/** Keeps to the objects whose bounds hold the point. */
	public final ITest<AABox> test;
	/** Checks each object the test lets through. */
	public final IResult<IDisplayableGeomSrc> result;

	private final Map<T, IsectInfo> d_results = new LinkedIdentityHashMap<>();

	public PointGeomFinder(Point3d p, double tol, Class<T> type)
	{
		this(p, tol, type, obj -> true);
	}

	public PointGeomFinder(Point3d p, double tol, Class<T> type, Predicate<? super T> filter)
	{
		test = new PointInAABoxTest(p, tol);
		result = (obj, ctmt) -> {
			if (!type.isInstance(obj) || !filter.test(type.cast(obj)) || !(obj instanceof IMerlinGeomSrc src) || d_results.containsKey(type.cast(obj))) return;
			Point3d hit = findFacePoint(src, p, tol);
			if (hit != null) d_results.put(type.cast(obj), new IsectInfo(obj, hit));
		};
	}

	/**
	 * A point of a face of the object within tol of p: short rays along the axes through p, one
	 * of which crosses any face through p.
	 */
	private static Point3d findFacePoint(IMerlinGeomSrc src, Point3d p, double tol)
	{
		Point3d[] hit = {null};
		IIsectCollector collector = new IIsectCollector()
		{
			@Override
			public void validate()
			{
			}

			@Override
			public void addFace(Object obj, Point3d point, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
				IPrimElements faceElements, IPrimProps faceProps)
			{
				if (hit[0] == null) hit[0] = point;
			}

			@Override
			public void addInfinite(Object obj, Point3d point, GeomType geomType, IPrimitive prim)
			{
			}
		};
		DefaultFilter filter = new DefaultFilter(GeomType.FACE);
		for (Vector3d axis : AXES)
		{
			Point3d begin = new Point3d(p);
			begin.scaleAdd(-tol, axis, p);
			src.pickPoints(collector, filter, begin, axis, 2 * tol, null);
			if (hit[0] != null) return hit[0];
		}
		return null;
	}

	/**
	 * The objects found, with a point of each.
	 */
	public Map<T, IsectInfo> getResults()
	{
		return d_results;
	}
}
