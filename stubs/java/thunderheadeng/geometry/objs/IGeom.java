/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * A geometry: primitives (faces, curves, points) in model coordinates. Primitive types are the
 * bits 1 (faces), 2 (curves) and 4 (points). The defaults work on the primitives that
 * {@link #explode(Collection)} gives; a primitive explodes to itself.
 */
public interface IGeom extends Serializable
{
	/** A primitive found by a search, with its index in the geometry. */
	class FoundPrimitive
	{
		public final IGeom geom;
		public final int primIx;
		public final IPrimitive prim;

		public FoundPrimitive(IGeom geom, int primIx, IPrimitive prim)
		{
			this.geom = geom;
			this.primIx = primIx;
			this.prim = prim;
		}
	}

	/** A transformed copy (options are hints of the caller; 0 for none). */
	IGeom transform(TransformInfo ti, int options);

	/** Adds the primitives of this geometry, in order, to prims, and returns prims. */
	default Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(this);
		return prims;
	}

	default IGeom optimize(IPointOptimizer pointOptimizer)
	{
		return this;
	}

	/** Adds the bounds of this geometry to aabb and returns aabb. */
	default AABox getBoundingBox(AABox aabb)
	{
		for (IGeom prim : explode(new ArrayList<>())) {
			if (prim != this) { prim.getBoundingBox(aabb); }
		}
		return aabb;
	}

	/** True for a closed surface. */
	default boolean isShell()
	{
		return false;
	}

	/** The number of primitives whose type bit is in types. */
	default int getNumPrims(int types)
	{
		int count = 0;
		for (IGeom prim : explode(new ArrayList<>())) {
			if ((primType(prim) & types) != 0) { ++count; }
		}
		return count;
	}

	/** The type bit of each primitive from offset on. */
	default Iterator<Byte> iteratePrimTypes(int offset)
	{
		List<Byte> types = new ArrayList<>();
		for (IGeom prim : explode(new ArrayList<>())) { types.add(primType(prim)); }
		return types.subList(Math.min(offset, types.size()), types.size()).iterator();
	}

	/** Reports the faces that the ray rayBegin + t rayDirN, 0 <= t <= maxDist, meets. */
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) { return; }
		int ix = 0;
		for (IGeom prim : explode(new ArrayList<>())) {
			int primIx = ix++;
			if (!(prim instanceof IFace face) || tester != null && !tester.test(prim.getBoundingBox(new AABox()))) { continue; }
			isects.validate();
			IPolygon[] polys = face instanceof IPolygon poly ? new IPolygon[] { poly } : GeomUtil.getTriangles(0.0, face).toArray(new IPolygon[0]);
			for (IPolygon poly : polys) {
				Vector3d n = poly.getNormal(true);
				double den = n.dot(rayDirN);
				if (den == 0.0) { continue; }
				double t = n.dot(new Vector3d(poly.getPoint(0, 0))) - n.dot(new Vector3d(rayBegin));
				t /= den;
				if (t < 0 || t > maxDist) { continue; }
				Point3d p = new Point3d(rayDirN);
				p.scaleAdd(t, rayBegin);
				if (poly.classify(p, 1e-9).positive) {
					isects.addFace(p, primIx, () -> face, () -> new Vector3d(n));
					break;
				}
			}
		}
	}

	/** Reports the faces that may lie in region. */
	default void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking
	{
		if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) { return; }
		int ix = 0;
		for (IGeom prim : explode(new ArrayList<>())) {
			int primIx = ix++;
			if (prim instanceof IFace face && region.containsAtLeastPart(prim.getBoundingBox(new AABox()))) {
				isects.addFace(primIx, () -> face);
			}
		}
	}

	/** Marks the primitives whose bounds pass test. */
	default void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int ix = 0;
		for (IGeom prim : explode(new ArrayList<>())) {
			int primIx = ix++;
			if (prim instanceof IPrimitive p && test.test(prim.getBoundingBox(new AABox()))) {
				result.mark(new FoundPrimitive(this, primIx, p), Containment.INTERSECTS);
			}
		}
	}

	/** Marks every primitive. */
	default void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom prim : explode(new ArrayList<>())) {
			if (prim instanceof IPrimitive p) { result.mark(p, Containment.INTERSECTS); }
		}
	}

	private static byte primType(IGeom prim)
	{
		return (byte)(prim instanceof IFace ? 1 : prim instanceof ICurve ? 2 : prim instanceof IPrimitive ? 4 : 0);
	}
}
