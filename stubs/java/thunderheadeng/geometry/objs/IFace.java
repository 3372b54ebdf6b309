/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/** A face primitive. */
public interface IFace extends IPrimitive
{
	/** The point of the face nearest p. */
	Point3d project(Point3d p);

	/** Triangles (Mesh primtype 2) counter-clockwise about the face normal. */
	Mesh triangulate(double error);

	/**
	 * Triangles wound counter-clockwise about the face normal (ccw) or against it, and whether
	 * they came out counter-clockwise.
	 */
	Pair<Mesh, Boolean> triangulate(double error, boolean ccw);
}
