package inferno.sim;

import common.Flags;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.StepDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class StairInference implements Serializable {
	private static final long serialVersionUID = -7473995407686774824L;
	private static final Logger LOGGER = Logger.getLogger(StairInference.class.getSimpleName());

	/**
	 * Both flags are read once, when the class loads; later changes to them have no effect here.
	 */
	private static final boolean GLOBAL_ENABLE = (boolean) Flags.STAIR_INFERENCE_ENABLE.getValue();
	/**
	 * Shared disabled result with a NaN slope, so getSlope is meaningful only where isActive
	 * returns true.
	 */
	private static final StairInferenceData NONE = new StairInferenceData();
	private static final double TREAD_MAX = (double) Flags.STAIR_INFERENCE_TREAD_MAX.getValue() ;
	private static final double TREAD_TOL = 1e-6;
	private static final double D_Z_MIN = 0.01;
	
	private static final boolean SLOPE_MAX_ENABLED = true;
	/**
	 * atan(1.19) is about 50 degrees; the 7:11 default is about 32.5 degrees.
	 */
	private static final double SLOPE_MAX = 1.19;
	
	/** equivalent of 7:11 slope */
	private static final double SLOPE_DEFAULT = 7.0 / 11.0;
		
	/**
	 * Transient, so a deserialized instance starts empty and recomputes on first use.
	 */
	private transient StairInferenceData cached_data = null;
	private static final double CACHE_TOL_DIST2 = 1e-6;
	
	/**
	 * A cache hit needs the same Point3d reference, or a point within 1e-3 of it (the square root
	 * of CACHE_TOL_DIST2). NONE has a null loc, so a no-stair result is never reused and is
	 * searched again on every call.
	 */
	private StairInferenceData getData(Mesh m, Occupant occ){
		if (!GLOBAL_ENABLE) return NONE;
		
		if (cached_data == null || cached_data.loc == null
				|| ((occ.loc != cached_data.loc) && occ.loc.distanceSquared(cached_data.loc) > CACHE_TOL_DIST2))
			cached_data = calcData(m, occ);
		return cached_data;
	}
	
	private static StairInferenceData calcData(Mesh m, Occupant occ){
		// Find nearby crease edges ahead of and behind the occupant
		double stepSearchDist = TREAD_MAX / 2 + TREAD_TOL;
		// Searches half a tread both along and against the facing direction. TREAD_TOL lets a
		// crease exactly at TREAD_MAX / 2 still be reached.
		Pair<WingedEdge, WingedEdge> a = getRefStep(m, occ.tri, occ.loc, occ.orient, stepSearchDist);
		Pair<WingedEdge, WingedEdge> b = getRefStep(m, occ.tri, occ.loc, Util3D.negate(occ.orient), stepSearchDist);
		
		// Choose which crease is most likely correct (closest to occ)
		Pair<WingedEdge, WingedEdge> refStep = chooseNearestStep(occ.loc, a, b);
		if (refStep == null) return NONE; // No nearby stair detected
		
		// From the nearest crease edge, cast two new searches to determine tread length
		Tri refTri = refStep.v1.t1;
		Point3d refPt = Inter3D.nearestPointOnLineSeg(refStep.v1.p1(), refStep.v1.p2(), occ.loc);
		Vector3d refDir = Util3D.vector(refPt, occ.loc);
		
		double treadSearchDist = TREAD_MAX + TREAD_TOL;
		// The second pass starts on the reference crease, searches toward the occupant and away
		// from it, and skips the reference pair so that it finds the neighbouring step.
		a = getRefStep(m, refTri, refPt, refDir, treadSearchDist, refStep.v1, refStep.v2);
		b = getRefStep(m, refTri, refPt, Util3D.negate(refDir), treadSearchDist, refStep.v1, refStep.v2);
		Pair<WingedEdge, WingedEdge> runStep = chooseNearestStep(refPt, a, b);
		
		StepDir sdir;
		// if no successful search, default to a 7:11 stair riser 
		// (Do NOT use velocity for this as it could be horizontal and result in inf slope)
		if (runStep == null){
			Point3d risePtA = refPt;
			Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc);
			// dz runs from the first crease of the pair to the second, and its sign sets the step
			// direction.
			double dz = risePtB.z - risePtA.z;
			sdir = getStepDirFromRefRiser(occ, dz, refStep.v1);

			return new StairInferenceData(true, occ.loc, SLOPE_DEFAULT, sdir);
		}
		
		// Compute inferred slope
		Point3d risePtA = refPt;
		Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc);
		
		double dz = risePtB.z - risePtA.z;
		// Checked only when assertions are enabled; otherwise a near-zero dz yields a near-zero
		// slope.
		assert(!theUtil.eq0(dz, TREAD_TOL)); // Erroneous case where stair slope is inf. A slope this small won't be meaningful
		sdir = getStepDirFromRefRiser(occ, dz, refStep.v1);
		
		Point3d treadPtA = Inter3D.nearestPointOnLineSeg(runStep.v1.p1(), runStep.v1.p2(), refPt);
		double treadA = risePtA.distance(treadPtA);
		double treadB = risePtB.distance(treadPtA);
		// The tread is the shorter of the two distances to the neighbouring crease.
		double tread = Math.min(treadA, treadB);
		
		
		// For example, dz 0.18 and tread 0.28 give 0.643. A zero tread gives infinity, which the
		// cap turns into 1.19. Zero dz with zero tread gives NaN, which Math.min keeps.
		double slope = Math.abs(dz / tread);
		if (SLOPE_MAX_ENABLED)
			slope = Math.min(slope, SLOPE_MAX);

		return new StairInferenceData(true, occ.loc, slope, sdir);
	}

	private static Pair<WingedEdge, WingedEdge> chooseNearestStep(Point3d pt, Pair<WingedEdge, WingedEdge> a, Pair<WingedEdge, WingedEdge> b) {
		if (a != null && b == null) return a;
		if (a == null && b != null) return b;
		if (a == null && b == null) return null;
		else {
			Point3d pA = Inter3D.nearestPointOnLineSeg(a.v1.p1(), a.v1.p2(), pt);
			Point3d pB = Inter3D.nearestPointOnLineSeg(b.v1.p1(), b.v1.p2(), pt);
			// Ties go to a, the first of the two searches.
			if (pA.distanceSquared(pt) <= pB.distanceSquared(pt)) return a;
			else return b;
		}
	}

	/**
	 * Keeps the first two crease edges in the order the crossing search reports them. A null
	 * search result, or fewer than two creases, gives null.
	 */
	private static Pair<WingedEdge, WingedEdge> getRefStep(Mesh m, Tri t, Point3d pt, Vector3d dir, double dist, WingedEdge...skipEdges){
		Vector3d ndir = Util3D.normalize(dir);
		Mesh.EdgeCrossing ec = m.getCrossedEdgesNoEx(t, pt, ndir, dist);
		
		// Abort if no edges found
		if (ec == null) {
			return null;
		}
		
		// Filter edges, throw out ones that are not creases
		List<WingedEdge> edges = ec.flatten().stream()
				.map(edgeCrossing -> edgeCrossing.edge)
				.filter(StairInference::isCrease)
				.filter(edge -> !Arrays.stream(skipEdges).anyMatch(edge::equals))
				.limit(2)
				.collect(Collectors.toList());
		
		// Cancel if less than two crease edges found
		if (edges.size() != 2) return null;
		
		// Check for overlap in z extents
		WingedEdge e1 = edges.get(0);
		WingedEdge e2 = edges.get(1);
		double zMinA = Math.min(e1.p1().z, e1.p2().z);
		double zMaxA = Math.max(e1.p1().z, e1.p2().z);
		double zMinB = Math.min(e2.p1().z, e2.p2().z);
		double zMaxB = Math.max(e2.p1().z, e2.p2().z);
		
		// Reject edges whose z ranges are not separated by at least D_Z_MIN (no riser between them)
		if (!theUtil.lt(zMaxA, zMinB, D_Z_MIN) && !theUtil.lt(zMaxB, zMinA, D_Z_MIN)) return null;
		else return new Pair<>(edges.get(0), edges.get(1));
	}
	
	private static StepDir getStepDirFromRefRiser(Occupant occ, double riserDz, WingedEdge nearestCrease) {
		Point3d nearPt = Inter3D.nearestPointOnLineSeg(nearestCrease.p1(), nearestCrease.p2(), occ.loc);
		Vector3d toRiser = Util3D.vector(occ.loc, nearPt);
		double angle = Util3D.angle(occ.orient, toRiser, Util3D.VEC3D_ZPOS);
		
		// Within 90 degrees of the facing direction on either side counts as ahead. Ahead and
		// rising, or behind and falling, means stepping up; a dz of zero counts as rising.
		boolean refStairAhead = angle < Math.PI / 2 || 3 * Math.PI / 2 < angle;
		boolean refStairGoesUp = riserDz >= 0;
		if ((refStairAhead && refStairGoesUp) || (!refStairAhead && !refStairGoesUp)) return StepDir.UP;
		else return StepDir.DOWN;
	}
	
	/**
	 * A face counts as steep when its normal is at least 1.3 rad (about 74.5 degrees) from
	 * vertical. Edges with only one adjacent face are never creases.
	 */
	private static boolean isCrease(WingedEdge we){
		Vector3d up = new Vector3d(0, 0, 1);
		
		// Case where edge is pushed up against outside of building (solo), should not be crease
		if (we.t1 == null || we.t2 == null) return false;
		
		// Crease when exactly one of the adjacent faces is steep (near vertical)
		if (up.angle(we.t1.normal) >= 1.3 ^ up.angle(we.t2.normal) >= 1.3)
			return true;
		else return false;
	}	

	/**
	 * Returns whether or not new stair inference method should be used for this specific occ, on the current tri
	 */
	public boolean isActive(Mesh m, Occupant occ){
		return getData(m, occ).enabled;
	}
	
	public double getSlope(Mesh m, Occupant occ){
		return getData(m, occ).slope;
	}

	public StepDir getStepDir(Mesh m, Occupant occ) {
		return getData(m, occ).stepDir;
	}

	/**
	 * Rotates the given vector by atan(inferredSlope) about the axis perpendicular to it and to the
	 * vertical.
	 * @param raw
	 * @param inferredSlope
	 * @return the rotated vector
	 */
	public static Vector3d convertGeomVectorToInferred(Vector3d raw, double inferredSlope){
		Vector3d up = new Vector3d(0.0, 0.0, 1.0);
		Vector3d rotAxis = Util3D.cross(raw, up);
		double angle = Math.atan(inferredSlope);
		return Util3D.rotate(raw, rotAxis, angle);
	}
	
	/**
	 * Equals cos(atan(slope)); slope 0.75 gives 0.8, and slope 0 gives 1.
	 */
	public static double getHorizCompFactor(double slope){
		return 1.0 / Math.sqrt(slope * slope + 1.0);
	}

	private static class StairInferenceData {

		/** Whether stair inference applies at this location */
		public final boolean enabled;

		/** The location for which this was evaluated. Useful to avoid recalculation for the same location */
		public final Point3d loc;

		public final double slope;

		public final StepDir stepDir;

		/**
		 * The disabled state used by NONE.
		 */
		public StairInferenceData() {
			this(false, null, Double.NaN, StepDir.UP);
		}

		/**
		 * @param enabled whether stair inference applies
		 * @param loc location it was evaluated at so that doesn't need to be recalculated if for the same position 
		 * @param slope
		 * @param stepDir
		 */
		public StairInferenceData(boolean enabled, Point3d loc, double slope, StepDir stepDir) {
			this.enabled = enabled;
			this.loc = loc;
			this.slope = slope;
			this.stepDir = stepDir;

			// Should only encounter this with malformed geometry
			if (Double.isNaN(slope) && enabled) {
				LOGGER.log(Level.WARNING, "Slope is NaN for enabled StairInferenceData");
			}
		}

	}
}
