/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Polygon factories and accessors. */
public final class PolyUtil
{
	private PolyUtil() { }

	public static IPolygon newPoly(Point3d[] points)
	{
		return new PolygonGeom(new Point3d[][] { points.clone() });
	}

	/** A polygon of several loops: the first the outer boundary, the others holes. */
	public static IPolygon newPoly(Point3d[][] loops)
	{
		Point3d[][] copy = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i) { copy[i] = loops[i].clone(); }
		return new PolygonGeom(copy);
	}

	/** The loops of the polygon; closed repeats each loop's first point at its end. */
	public static Point3d[][] getLoops(IPolygon poly, boolean closed)
	{
		Point3d[][] loops = ((APolygon)poly).loops(), result = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i) { result[i] = getLoop(poly, i, closed); }
		return result;
	}

	public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed)
	{
		Point3d[] pts = ((APolygon)poly).loops()[loop];
		Point3d[] result = java.util.Arrays.copyOf(pts, pts.length + (closed && pts.length > 0 ? 1 : 0));
		if (closed && pts.length > 0) { result[pts.length] = pts[0]; }
		return result;
	}
}
