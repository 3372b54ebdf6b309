/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;

/**
 * A flat face of a model: the outer loop first, counter-clockwise about the plane's normal,
 * then the holes. An edge used twice by the face (both sides in it) is internal.
 */
public class Face extends AModelObj
{
	private static final long serialVersionUID = 1L;

	/** How the faces of a navigation mesh are refined into triangles. */
	public static class RefinementOptions
	{
		/** Smallest triangle angle (0 for none). */
		public final double minAngle;
		/** Largest triangle area (0 for none). */
		public final double maxArea;

		/** Refine to a smallest triangle angle. */
		public RefinementOptions(double minAngle)
		{
			this.minAngle = minAngle;
			maxArea = 0;
		}

		/** Refine to a largest triangle area (and a smallest angle). */
		public RefinementOptions(double maxArea, int minAngle)
		{
			this.maxArea = maxArea;
			this.minAngle = minAngle;
		}
	}

	public static final RefinementOptions NO_REFINEMENT = new RefinementOptions(0.0);

	public Plane3d plane;
	public List<FaceLoop> edgeLoops = new ArrayList<>();

	Face(Plane3d plane, int[] groups)
	{
		this.plane = plane;
		this.groups = groups;
	}

	/** True when the face lies on both sides of the edge. */
	public boolean isInternalEdge(Edge edge)
	{
		int uses = 0;
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				if (eu.edge == edge) { ++uses; }
			}
		}
		return uses > 1;
	}

	/** The loops' points, without the uses of internal edges (empty loops dropped). */
	List<Point3d[]> pointLoops()
	{
		List<Point3d[]> result = new ArrayList<>();
		for (FaceLoop loop : edgeLoops) {
			List<Point3d> pts = new ArrayList<>();
			for (EdgeUse eu : loop.edges) {
				if (!isInternalEdge(eu.edge)) { pts.add(eu.v1().loc); }
			}
			if (pts.size() > 2) { result.add(pts.toArray(new Point3d[pts.size()])); }
		}
		return result;
	}

	/** Twice the area vector (Newell) of all the loops together. */
	private Vector3d areaVector()
	{
		Vector3d n = new Vector3d();
		for (Point3d[] loop : pointLoops()) { n.add(Util3D.newellNormal(java.util.Arrays.asList(loop))); }
		return n;
	}

	/** Sets the plane from the loops (the normal by the outer loop's direction). */
	public void calcPlane()
	{
		Vector3d n = areaVector();
		List<Point3d[]> loops = pointLoops();
		if (n.lengthSquared() == 0.0 || loops.isEmpty()) { return; }
		plane = new Plane3d(n, loops.get(0)[0]);
	}

	/** The area of the face (holes taken out). */
	public double getArea()
	{
		return areaVector().length() / 2;
	}

	public AABox getBounds()
	{
		AABox box = new AABox();
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) { box.add(new AABox(eu.v1().loc)); }
		}
		return box;
	}
}
