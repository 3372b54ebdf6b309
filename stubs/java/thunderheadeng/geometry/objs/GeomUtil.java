/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ComposedXform;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Conversions between geometries and their primitives, and transform tests. */
public final class GeomUtil
{
	private GeomUtil() { }

	/** The primitives of geom that are instances of type, in order. */
	public static <T> List<T> explode(IGeom geom, Class<T> type)
	{
		List<T> result = new ArrayList<>();
		for (IGeom prim : geom.explode(new ArrayList<>())) {
			if (type.isInstance(prim)) { result.add(type.cast(prim)); }
		}
		return result;
	}

	public static IGeom group(List<IGeom> geoms)
	{
		return new GeomGroup(geoms);
	}

	/** The faces of geom as triangles (within error). */
	public static List<Triangle> convertToTriangles(double error, IGeom geom)
	{
		List<Triangle> result = new ArrayList<>();
		for (IFace face : explode(geom, IFace.class)) {
			if (face instanceof Triangle tri) { result.add(tri); continue; }
			for (IGeom g : face.triangulate(error).explode(new ArrayList<>())) { result.add((Triangle)g); }
		}
		return result;
	}

	public static List<Triangle> getTriangles(double error, IFace face)
	{
		return convertToTriangles(error, face);
	}

	/** The curves of geom as line segments (within error). */
	public static List<LineSeg> convertToLineSegs(double error, IGeom geom)
	{
		return getLineSegs(error, explode(geom, ICurve.class));
	}

	/** The curves as line segments within error. */
	public static List<LineSeg> getLineSegs(double error, List<? extends ICurve> curves)
	{
		List<LineSeg> result = new ArrayList<>();
		for (ICurve c : curves) {
			if (c instanceof LineSeg ls) { result.add(ls); continue; }
			for (IGeom g : c.getSegments(error).explode(new ArrayList<>())) { result.add((LineSeg)g); }
		}
		return result;
	}

	/** The boundary curves of each flat face of geom, with the face's primitive index. */
	public static Iterable<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom)
	{
		List<Pair<ICurve, Integer>> result = new ArrayList<>();
		int ix = 0;
		for (IGeom prim : geom.explode(new ArrayList<>())) {
			if (prim instanceof IPlanarFace face) {
				List<ICurve> boundary = new ArrayList<>();
				face.getBoundary(boundary);
				for (ICurve c : boundary) { result.add(new Pair<>(c, ix)); }
			}
			++ix;
		}
		return result;
	}

	/** True when the rotation's axis is vertical (within tol). */
	public static boolean isZRotation(RotateXform r, double tol)
	{
		Vector3d axis = new Vector3d(r.axis);
		double len = axis.length();
		return len > 0 && Math.abs(axis.x) / len <= tol && Math.abs(axis.y) / len <= tol;
	}

	/**
	 * True when every step of the transform passes the test of its kind; steps of other kinds
	 * pass other.
	 */
	public static boolean testTransforms(ITransform xform, Predicate<TranslateXform> translate, Predicate<MirrorXform> mirror,
		Predicate<RotateXform> rotate, Predicate<ScaleXform> scale, Predicate<? super ITransform> other)
	{
		if (xform instanceof ComposedXform c) {
			return testTransforms(c.first, translate, mirror, rotate, scale, other)
				&& testTransforms(c.then, translate, mirror, rotate, scale, other);
		}
		if (xform instanceof TranslateXform t) { return translate.test(t); }
		if (xform instanceof MirrorXform m) { return mirror.test(m); }
		if (xform instanceof RotateXform r) { return rotate.test(r); }
		if (xform instanceof ScaleXform s) { return scale.test(s); }
		return other.test(xform);
	}

	/**
	 * Splits the matrix into scale, then rotation, then translation (about the origin) and tests
	 * each; false for a matrix with shear or a reflection.
	 */
	public static boolean testTransforms(Matrix4d m, Predicate<TranslateXform> translate, Predicate<RotateXform> rotate,
		Predicate<ScaleXform> scale)
	{
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		if (r.determinant() <= 0) { return false; }
		double[] s = new double[3];
		for (int i = 0; i < 3; ++i) {
			Vector3d col = new Vector3d();
			r.getColumn(i, col);
			s[i] = col.length();
			col.scale(1.0 / s[i]);
			r.setColumn(i, col);
		}
		Matrix3d check = new Matrix3d();
		check.mulTransposeLeft(r, r);
		Matrix3d identity = new Matrix3d();
		identity.setIdentity();
		if (!check.epsilonEquals(identity, 1e-9)) { return false; }
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(r);
		if (Math.abs(aa.angle) < 1e-12) { aa.set(0, 0, 1, 0); }
		Point3d origin = new Point3d();
		return scale.test(new ScaleXform(origin, s[0], s[1], s[2]))
			&& rotate.test(new RotateXform(origin, new Vector3d(aa.x, aa.y, aa.z), aa.angle))
			&& translate.test(new TranslateXform(m.m03, m.m13, m.m23));
	}

	/**
	 * Caps of the geometry cut by the clipping regions, for display. Display only: this
	 * replacement's renderer draws nothing, so there are no caps.
	 */
	public static DisplayGeom generateClipCaps(IDisplayProps props, DisplayGeom geom, List<ConvexHull> regions, IPrimProps capProps,
		boolean autoOpacity, IElemSource<Point2d> defUV)
	{
		return DisplayGeom.EMPTY;
	}
}
