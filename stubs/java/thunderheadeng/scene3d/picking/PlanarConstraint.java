/*
 * Stand-in for the renderer's picking, written from the project's calls: keeps a point on a plane
 * by projecting it there.
 */
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

public class PlanarConstraint implements ISnapConstraint {
	private final Plane3d d_plane;

	public PlanarConstraint(Plane3d plane) {
		d_plane = plane;
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validate, Point3d p) {
		validate.run();
		double nn = d_plane.x * d_plane.x + d_plane.y * d_plane.y + d_plane.z * d_plane.z;
		// The plane is n.p + w = 0, so p moves back along n by its signed distance.
		double t = (d_plane.x * p.x + d_plane.y * p.y + d_plane.z * p.z + d_plane.w) / nn;
		Point3d proj = new Point3d(p.x - t * d_plane.x, p.y - t * d_plane.y, p.z - t * d_plane.z);
		return List.of(new IsectInfo(this, proj));
	}
}
