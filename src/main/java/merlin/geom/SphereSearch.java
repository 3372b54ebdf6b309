package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;

/**
 * A spatial search test for the sphere around a point, which also gives the box bounding it.
 */
public class SphereSearch extends BoundingSphere
{
	private final Point3d d_center;
	private final double d_radius;

	public SphereSearch(Point3d center, double radius)
	{
		super(center, radius);
		d_center = new Point3d(center);
		d_radius = radius;
	}

	public AABox getBounds()
	{
		return new AABox(new Point3d(d_center.x - d_radius, d_center.y - d_radius, d_center.z - d_radius),
			new Point3d(d_center.x + d_radius, d_center.y + d_radius, d_center.z + d_radius));
	}
}
