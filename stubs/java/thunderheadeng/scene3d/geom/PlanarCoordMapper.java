/*
 * Stand-in for the renderer's texture mapping, written from the project's calls: texture
 * coordinates of a face projected onto its own plane, measured from an origin and scaled by the
 * size of one tile of the face's material.
 */
package thunderheadeng.scene3d.geom;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;

public class PlanarCoordMapper {
	private final Function<IMaterial, Point2d> d_getTileSize;
	private final Point3d d_origin;

	/**
	 * getTileSize gives the width (x) and height (y) of one texture tile of a material.
	 */
	public PlanarCoordMapper(Function<IMaterial, Point2d> getTileSize, Point3d origin) {
		d_getTileSize = getTileSize;
		d_origin = new Point3d(origin);
	}

	/**
	 * Passes the coordinates of the triangle's corners, in corner order. The u axis is horizontal
	 * in the plane (x on a horizontal face) and v points up the plane (y on a horizontal face), as
	 * seen from the side the face's normal, given by orient, points to.
	 */
	public void generate(Class<Point2d> type, Triangle tri, Elements.Orient orient, IPrimProps props,
			Consumer<Point2d> uvs) {
		Vector3d e1 = new Vector3d();
		e1.sub(tri.p2, tri.p1);
		Vector3d e2 = new Vector3d();
		e2.sub(tri.p3, tri.p1);
		Vector3d n = new Vector3d();
		n.cross(e1, e2);
		if (!orient.isCCW())
			n.negate();
		Vector3d u = new Vector3d(-n.y, n.x, 0);
		if (u.lengthSquared() <= 1e-12 * n.lengthSquared()) {
			u.set(Math.signum(n.z) < 0 ? -1 : 1, 0, 0);
		} else {
			u.normalize();
		}
		Vector3d v = new Vector3d();
		v.cross(n, u);
		if (v.lengthSquared() > 0)
			v.normalize();
		else
			v.set(0, 1, 0);

		IMaterial mat = props != null ? props.getMaterial() : null;
		Point2d tile = mat != null ? d_getTileSize.apply(mat) : new Point2d(1, 1);
		for (Point3d p : new Point3d[] { tri.p1, tri.p2, tri.p3 }) {
			Vector3d d = new Vector3d();
			d.sub(p, d_origin);
			uvs.accept(new Point2d(d.dot(u) / tile.x, d.dot(v) / tile.y));
		}
	}
}
