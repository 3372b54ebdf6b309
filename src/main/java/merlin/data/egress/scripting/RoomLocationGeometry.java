package merlin.data.egress.scripting;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A location on the floor of a room with a radius around it (a waypoint's arrival area or a
 * trigger's awareness area); shown as a disk on the floor and its center point.
 */
public class RoomLocationGeometry implements IGeom
{
	private static final long serialVersionUID = 1L;

	/** Number of sides of the polygon drawn for the disk. */
	private static final int SIDES = 24;

	public final IEgressOccupiable room;
	/** The floor's normal at the location. */
	public final Vector3d normal;
	public final Point3d location;
	public final double radius;

	public RoomLocationGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius)
	{
		this.room = room;
		this.normal = (normal == null || normal.lengthSquared() == 0) ? new Vector3d(GeomConstants.VEC3D_ZPOS) : normal;
		this.location = location;
		this.radius = radius;
	}

	/** The corners of the disk polygon, counter-clockwise about the normal. */
	private Point3d[] getDiskPoints()
	{
		Vector3d n = new Vector3d(normal);
		n.normalize();
		Vector3d u = new Vector3d();
		u.cross(Math.abs(n.z) < 0.9 ? GeomConstants.VEC3D_ZPOS : new Vector3d(1, 0, 0), n);
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(n, u);
		double r = (radius > 0 && !Double.isInfinite(radius)) ? radius : 1e-3;
		Point3d[] pts = new Point3d[SIDES];
		for (int i = 0; i < SIDES; i++) {
			double a = 2 * Math.PI * i / SIDES;
			Point3d p = new Point3d(location);
			p.scaleAdd(r * Math.cos(a), u, p);
			p.scaleAdd(r * Math.sin(a), v, p);
			pts[i] = p;
		}
		return pts;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add((IGeom) PolyUtil.newPoly(getDiskPoints()));
		prims.add(new Point(location));
		return prims;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(new AABox(getDiskPoints()));
		aabb.add(new AABox(location));
		return aabb;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) return this;
		Matrix4d m = ti.getMatrix();
		Vector3d n = new Vector3d(normal);
		m.transform(n);
		return new RoomLocationGeometry(room, n, Util3D.xform(m, location), radius);
	}
}
