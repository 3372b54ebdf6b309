/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared geometric constants. They are shared instances: callers must not modify them. */
public interface GeomConstants
{
	Point3d PNT3D_ORIGIN = new Point3d();
	Vector3d VEC3D_ZERO = new Vector3d();
	Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
}
