/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** A 3D line segment; equal when both end points are equal. */
public class LineSeg3D implements IParametric3D, Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point3d get(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public boolean isLinear() { return true; }

	public double lengthSq() { return p1.distanceSquared(p2); }

	/** The point halfway between p1 and p2. */
	public Point3d getMidpoint() { return get(0.5); }

	public LineSeg3D transform(Matrix4d m)
	{
		return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal)
	{
		Point3d a = Util3D.xform(worldToLocal, p1), b = Util3D.xform(worldToLocal, p2);
		return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LineSeg3D ls && ls.p1.equals(p1) && ls.p2.equals(p2);
	}

	@Override
	public int hashCode()
	{
		return p1.hashCode() * 31 + p2.hashCode();
	}
}
