package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An edge of the navigation mesh with the triangles on its two sides: t1 has the edge in its
 * counterclockwise order (v1 to v2), t2 is the neighbour or null on the mesh border. An edge is a
 * wall (boundary), part of a door, or the way out of an exit door.
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	public Tri t1;
	public Tri t2;
	private final Mesh.Vertex d_v1;
	private final Mesh.Vertex d_v2;
	/** The door node when the edge is part of a door. */
	public ANode door;
	/** The edge leads out of the model through an exit door. */
	public boolean exit;
	/** The edge lies on a wall. */
	public boolean boundary;

	WingedEdge(Mesh.Vertex v1, Mesh.Vertex v2) {
		d_v1 = v1;
		d_v2 = v2;
	}

	public Mesh.Vertex v1() {
		return d_v1;
	}

	public Mesh.Vertex v2() {
		return d_v2;
	}

	public Point3d p1() {
		return d_v1.p;
	}

	public Point3d p2() {
		return d_v2.p;
	}

	public ANode getNode1() {
		return t1 != null ? t1.getNode() : null;
	}

	public ANode getNode2() {
		return t2 != null ? t2.getNode() : null;
	}

	public Tri getOther(Tri t) {
		return t == t1 ? t2 : t1;
	}

	/** Whether occupants can cross the edge into a neighbouring triangle (neither side under an impassable obstacle). */
	public boolean isOpen() {
		return t2 != null && (door != null || !boundary) && !t1.isBlocked() && !t2.isBlocked();
	}

	public double length() {
		return d_v1.p.distance(d_v2.p);
	}

	public Point3d midpoint() {
		return new Point3d((d_v1.p.x + d_v2.p.x) / 2, (d_v1.p.y + d_v2.p.y) / 2, (d_v1.p.z + d_v2.p.z) / 2);
	}

	@Override
	public String toString() {
		return "Edge[" + d_v1.p + " " + d_v2.p + "]";
	}
}
