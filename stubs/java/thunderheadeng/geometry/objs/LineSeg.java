/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A line segment curve from p1 to p2. */
public class LineSeg implements ICurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	/** The point p1 + t (p2 - p1). */
	public Point3d evaluate(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Mesh getSegments(double error)
	{
		return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, (byte)1);
	}

	@Override
	public Point3d project(Point3d p, double eps)
	{
		return Inter3D.nearestPointOnLineSeg(p1, p2, p);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(new AABox(p1, p2));
		return aabb;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		javax.vecmath.Matrix4d m = ti.getMatrix();
		return new LineSeg(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}
}
