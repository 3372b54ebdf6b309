/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** Tests between a solid model and another model. */
public final class NmtSolidUtil
{
	private NmtSolidUtil() { }

	/** How model 2 meets solid model 1. positive: they share volume (or area inside the solid). */
	public enum IntersectionResult
	{
		NONE(false),
		/** A face of model 2 lies on a face of model 1. */
		TOUCHING_FACE(false),
		/** An edge of model 2 lies on the surface of model 1. */
		MODEL2_EDGE_ADJACENT_MODEL1(false),
		/** Part of model 2 lies inside model 1 (or, for a solid model 2, part of model 1 inside it). */
		INTERSECTING(true);

		public final boolean positive;

		IntersectionResult(boolean positive) { this.positive = positive; }
	}

	private static final int ID1 = Integer.MIN_VALUE, ID2 = Integer.MIN_VALUE + 1;

	/**
	 * Tests model2 against the solid model1. When solid2, model2 is a solid too and model1 lying
	 * inside it also intersects. Touching is reported only with testTouching.
	 */
	public static IntersectionResult testIntersection(Model model1, Model model2, boolean solid2, boolean testTouching)
	{
		Model m = model1.clone(), m2 = model2.clone();
		for (Face f : m.getFaces()) { f.addGroup(ID1); }
		for (Edge e : m.getEdges()) { e.addGroup(ID1); }
		for (Face f : m2.getFaces()) { f.addGroup(ID2); }
		for (Edge e : m2.getEdges()) { e.addGroup(ID2); }
		m.merge(m2);
		boolean touchingFace = false, adjacentEdge = false;
		for (Face f : m.getFaces()) {
			Point3d p = m.findPointInFace(f);
			if (p == null) { continue; }
			if (f.partOfGroup(ID2)) {
				if (model1.classify(p) > 0) { return IntersectionResult.INTERSECTING; }
				touchingFace |= f.partOfGroup(ID1);
			} else if (solid2 && model2.classify(p) > 0) {
				return IntersectionResult.INTERSECTING;
			}
		}
		for (Edge e : m.getEdges()) {
			if (!e.partOfGroup(ID2) || e.faces.stream().anyMatch(f -> f.partOfGroup(ID2))) { continue; }
			int c = model1.classify(e.curve.get(0.5));
			if (c > 0) { return IntersectionResult.INTERSECTING; }
			adjacentEdge |= c == 0;
		}
		if (!testTouching) { return IntersectionResult.NONE; }
		return touchingFace ? IntersectionResult.TOUCHING_FACE
			: adjacentEdge ? IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1 : IntersectionResult.NONE;
	}
}
