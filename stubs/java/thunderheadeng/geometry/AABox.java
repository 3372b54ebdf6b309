/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned bounding box. A new box is empty (min above max) until something is added. As a
 * search test it accepts the boxes that overlap it.
 */
public class AABox implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Point3d d_min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	private final Point3d d_max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public AABox() { }

	/** The bounds of the given points. */
	public AABox(Point3d... points)
	{
		for (Point3d p : points) { addPoint(p.x, p.y, p.z); }
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		addPoint(minx, miny, minz);
		addPoint(maxx, maxy, maxz);
	}

	private void addPoint(double x, double y, double z)
	{
		d_min.x = Math.min(d_min.x, x); d_min.y = Math.min(d_min.y, y); d_min.z = Math.min(d_min.z, z);
		d_max.x = Math.max(d_max.x, x); d_max.y = Math.max(d_max.y, y); d_max.z = Math.max(d_max.z, z);
	}

	/** Grows this box to hold box (an empty or null box adds nothing). */
	public void add(AABox box)
	{
		if (box == null || box.isEmpty()) { return; }
		addPoint(box.d_min.x, box.d_min.y, box.d_min.z);
		addPoint(box.d_max.x, box.d_max.y, box.d_max.z);
	}

	boolean isEmpty()
	{
		return d_min.x > d_max.x || d_min.y > d_max.y || d_min.z > d_max.z;
	}

	public boolean isInfinite()
	{
		return !isEmpty() && (Double.isInfinite(d_min.x) || Double.isInfinite(d_min.y) || Double.isInfinite(d_min.z)
			|| Double.isInfinite(d_max.x) || Double.isInfinite(d_max.y) || Double.isInfinite(d_max.z));
	}

	/** True when the box holds something and is finite. */
	public boolean isValid()
	{
		return !isEmpty() && !isInfinite();
	}

	public boolean contains(Point3d p, double eps)
	{
		return p.x >= d_min.x - eps && p.x <= d_max.x + eps && p.y >= d_min.y - eps && p.y <= d_max.y + eps
			&& p.z >= d_min.z - eps && p.z <= d_max.z + eps;
	}

	/** True when the boxes overlap or touch within eps. */
	public boolean overlaps(AABox box, double eps)
	{
		return !isEmpty() && !box.isEmpty() && box.d_min.x <= d_max.x + eps && box.d_max.x >= d_min.x - eps
			&& box.d_min.y <= d_max.y + eps && box.d_max.y >= d_min.y - eps
			&& box.d_min.z <= d_max.z + eps && box.d_max.z >= d_min.z - eps;
	}

	@Override
	public boolean test(AABox box)
	{
		return overlaps(box, 0.0);
	}

	public Point3d getMin() { return new Point3d(d_min); }
	public Point3d getMax() { return new Point3d(d_max); }
	public Point3d getCenter()
	{
		Point3d c = new Point3d();
		c.interpolate(d_min, d_max, 0.5);
		return c;
	}

	public double getMinX() { return d_min.x; }
	public double getMaxX() { return d_max.x; }
	public double getMinY() { return d_min.y; }
	public double getMaxY() { return d_max.y; }
	public double getMinZ() { return d_min.z; }
	public double getMaxZ() { return d_max.z; }
	/** Extent in x. */
	public double getWidth() { return isEmpty() ? 0.0 : d_max.x - d_min.x; }
	/** Extent in y. */
	public double getDepth() { return isEmpty() ? 0.0 : d_max.y - d_min.y; }
	/** Extent in z. */
	public double getHeight() { return isEmpty() ? 0.0 : d_max.z - d_min.z; }

	/** Volume, each extent taken as at least minExtent. */
	public double volume(double minExtent)
	{
		return Math.max(getWidth(), minExtent) * Math.max(getDepth(), minExtent) * Math.max(getHeight(), minExtent);
	}

	/** A copy scaled about the center. */
	public AABox scale(double s)
	{
		if (isEmpty()) { return new AABox(); }
		Point3d c = getCenter();
		double hx = getWidth() * s / 2, hy = getDepth() * s / 2, hz = getHeight() * s / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	/**
	 * Makes an empty box a cube of defaultSize about the origin and widens any extent below
	 * minSize to minSize about its middle.
	 */
	public void ensureValidSize(double defaultSize, double minSize)
	{
		if (isEmpty() || isInfinite()) {
			double h = defaultSize / 2;
			d_min.set(-h, -h, -h);
			d_max.set(h, h, h);
		}
		double[] min = new double[3], max = new double[3];
		d_min.get(min);
		d_max.get(max);
		for (int i = 0; i < 3; ++i) {
			if (max[i] - min[i] < minSize) {
				double mid = (max[i] + min[i]) / 2;
				min[i] = mid - minSize / 2;
				max[i] = mid + minSize / 2;
			}
		}
		d_min.set(min);
		d_max.set(max);
	}

	/** The six faces, each four corners counter-clockwise seen from outside. */
	public Iterable<Point3d[]> getFaces()
	{
		double x0 = d_min.x, y0 = d_min.y, z0 = d_min.z, x1 = d_max.x, y1 = d_max.y, z1 = d_max.z;
		List<Point3d[]> faces = new ArrayList<>(6);
		faces.add(new Point3d[] { new Point3d(x0, y0, z0), new Point3d(x0, y1, z0), new Point3d(x1, y1, z0), new Point3d(x1, y0, z0) });
		faces.add(new Point3d[] { new Point3d(x0, y0, z1), new Point3d(x1, y0, z1), new Point3d(x1, y1, z1), new Point3d(x0, y1, z1) });
		faces.add(new Point3d[] { new Point3d(x0, y0, z0), new Point3d(x1, y0, z0), new Point3d(x1, y0, z1), new Point3d(x0, y0, z1) });
		faces.add(new Point3d[] { new Point3d(x1, y1, z0), new Point3d(x0, y1, z0), new Point3d(x0, y1, z1), new Point3d(x1, y1, z1) });
		faces.add(new Point3d[] { new Point3d(x0, y1, z0), new Point3d(x0, y0, z0), new Point3d(x0, y0, z1), new Point3d(x0, y1, z1) });
		faces.add(new Point3d[] { new Point3d(x1, y0, z0), new Point3d(x1, y1, z0), new Point3d(x1, y1, z1), new Point3d(x1, y0, z1) });
		return faces;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof AABox box && box.d_min.equals(d_min) && box.d_max.equals(d_max);
	}

	@Override
	public int hashCode()
	{
		return d_min.hashCode() * 31 + d_max.hashCode();
	}
}
