package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

/**
 * A triangle of the navigation mesh, counterclockwise seen from above. Edge i runs from vertex i
 * to vertex i+1.
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The kind of floor a triangle is, which sets the speed rules that apply on it. */
	public static enum Terrain {
		OPEN(Intl.intl("Level")),
		STAIR(Intl.intl("Stair")),
		RAMP(Intl.intl("Ramp"));

		public final String description;

		private Terrain(String description) {
			this.description = description;
		}
	}

	public final int id;
	public final Mesh.Vertex[] verts;
	public final WingedEdge[] edges = new WingedEdge[3];
	public final Vector3d normal;
	public final Point3d centroid;
	public final Terrain terrain;
	private final ANode d_node;
	/** The speed modifier of an obstacle on the triangle, or null. */
	private SpeedModifier d_blockage;

	Tri(int id, ANode node, Terrain terrain, Mesh.Vertex a, Mesh.Vertex b, Mesh.Vertex c) {
		this.id = id;
		d_node = node;
		this.terrain = terrain;
		verts = new Mesh.Vertex[] { a, b, c };
		Vector3d e1 = new Vector3d(), e2 = new Vector3d();
		e1.sub(b.p, a.p);
		e2.sub(c.p, a.p);
		normal = new Vector3d();
		normal.cross(e1, e2);
		if (normal.length() > 0)
			normal.normalize();
		centroid = new Point3d((a.p.x + b.p.x + c.p.x) / 3, (a.p.y + b.p.y + c.p.y) / 3, (a.p.z + b.p.z + c.p.z) / 3);
	}

	public ANode getNode() {
		return d_node;
	}

	public void setBlockage(SpeedModifier m) {
		d_blockage = m;
	}

	/** The speed modifier on the triangle: an obstacle's, else its component's. */
	public SpeedModifier getSpeedModifier() {
		if (d_blockage != null)
			return d_blockage;
		return d_node != null ? d_node.getSpeedModifier() : SpeedModifier.IDENTITY;
	}

	/** Whether nobody can walk on the triangle now (a speed factor of 0). */
	public boolean isBlocked() {
		SpeedModifier m = getSpeedModifier();
		return m.type == SpeedModifier.Type.FACTOR && m.value <= 0;
	}

	public Point3d p(int i) {
		return verts[i].p;
	}

	/** The signed area of the triangle projected on the floor. */
	public double area2D() {
		return Mesh.cross2D(p(0), p(1), p(2)) / 2;
	}

	/** Whether the point, projected on the floor, lies in the triangle (eps widens it). */
	public boolean contains2D(Point3d q, double eps) {
		for (int i = 0; i < 3; i++) {
			Point3d a = p(i), b = p((i + 1) % 3);
			double len = Math.hypot(b.x - a.x, b.y - a.y);
			if (Mesh.cross2D(a, b, q) < -eps * len)
				return false;
		}
		return true;
	}

	/** The height of the triangle's plane above the given floor position. */
	public double zAt(double x, double y) {
		if (Math.abs(normal.z) < 1e-9)
			return centroid.z;
		Point3d a = p(0);
		return a.z - (normal.x * (x - a.x) + normal.y * (y - a.y)) / normal.z;
	}

	/** The point of the triangle's plane above or below the given point. */
	public Point3d project(Point3d q) {
		return new Point3d(q.x, q.y, zAt(q.x, q.y));
	}

	public int indexOf(WingedEdge e) {
		for (int i = 0; i < 3; i++)
			if (edges[i] == e)
				return i;
		return -1;
	}

	@Override
	public String toString() {
		return "Tri" + id;
	}
}
