/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A list of geometries taken as one; its primitives are theirs, in order. */
public class GeomGroup implements IGeom
{
	private static final long serialVersionUID = 1L;

	private final List<IGeom> d_geoms;

	public GeomGroup(List<? extends IGeom> geoms)
	{
		d_geoms = new ArrayList<>(geoms);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		for (IGeom g : d_geoms) { g.explode(prims); }
		return prims;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) { return this; }
		List<IGeom> geoms = new ArrayList<>(d_geoms.size());
		for (IGeom g : d_geoms) { geoms.add(g.transform(ti, options)); }
		return new GeomGroup(geoms);
	}
}
