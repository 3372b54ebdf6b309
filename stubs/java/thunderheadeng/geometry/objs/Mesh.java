/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Indexed primitives of one type: primtype 0 points (1 index each), 1 line segments (2), 2
 * triangles (3), 3 quads (4).
 */
public class Mesh implements IGeom
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype)
	{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
	}

	private int indicesPerPrim()
	{
		return primtype == 0 ? 1 : primtype + 1;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		int n = indicesPerPrim();
		for (int i = 0; i + n <= indices.length; i += n) {
			Point3d a = vertices[indices[i]];
			switch (primtype) {
				case 0: prims.add(new Point(a)); break;
				case 1: prims.add(new LineSeg(a, vertices[indices[i + 1]])); break;
				case 2: prims.add(new Triangle(a, vertices[indices[i + 1]], vertices[indices[i + 2]])); break;
				default: prims.add(new Quad(a, vertices[indices[i + 1]], vertices[indices[i + 2]], vertices[indices[i + 3]]));
			}
		}
		return prims;
	}

	@Override
	public int getNumPrims(int types)
	{
		int bit = primtype == 0 ? 4 : primtype == 1 ? 2 : 1;
		return (types & bit) != 0 ? indices.length / indicesPerPrim() : 0;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (int i : indices) { aabb.add(new AABox(vertices[i])); }
		return aabb;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) { return this; }
		javax.vecmath.Matrix4d m = ti.getMatrix();
		Point3d[] verts = new Point3d[vertices.length];
		for (int i = 0; i < verts.length; ++i) { verts[i] = Util3D.xform(m, vertices[i]); }
		return new Mesh(verts, indices, primtype);
	}

	/** The mesh with whole primitives only (a trailing partial primitive of an old file dropped). */
	public Mesh fix()
	{
		int n = indicesPerPrim(), whole = indices.length - indices.length % n;
		return whole == indices.length ? this : new Mesh(vertices, java.util.Arrays.copyOf(indices, whole), primtype);
	}
}
