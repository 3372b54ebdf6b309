package inferno.data2;

import inferno.sim.steering.ITpSource;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A point of the navigation mesh together with the triangle it lies on. */
public class TriPoint implements ITpSource, Serializable {
	private static final long serialVersionUID = 1L;

	public final Tri tri;
	public final Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}

	/** Same triangle and a point within tol. */
	public boolean tolEquals(TriPoint other, double tol) {
		return other != null && other.tri == tri && other.p.epsilonEquals(p, tol);
	}

	@Override
	public TriPoint getTriPoint() {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TriPoint tp && tp.tri == tri && tp.p.equals(p);
	}

	@Override
	public int hashCode() {
		return p.hashCode();
	}

	@Override
	public String toString() {
		return p.toString();
	}
}
