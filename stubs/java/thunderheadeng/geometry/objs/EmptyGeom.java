/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The geometry with no primitives. */
public final class EmptyGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() { }

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }

	@Override
	public IGeom transform(TransformInfo ti, int options) { return this; }

	private Object readResolve() { return INSTANCE; }
}
