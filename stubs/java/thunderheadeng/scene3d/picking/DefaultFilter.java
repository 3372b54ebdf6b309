/*
 * Stand-in for the renderer's picking, written from the project's calls: accepts objects of the
 * given types (all when none are given) and hits of the given primitive kinds (all when none are
 * given).
 */
package thunderheadeng.scene3d.picking;

public class DefaultFilter implements IIsectFilter {
	private final Class<?>[] d_types;
	private final GeomType[] d_geomTypes;

	public DefaultFilter(GeomType... geomTypes) {
		this(new Class<?>[0], geomTypes);
	}

	public DefaultFilter(Class<?> type, GeomType... geomTypes) {
		this(new Class<?>[] { type }, geomTypes);
	}

	public DefaultFilter(Class<?>[] types, GeomType... geomTypes) {
		d_types = types;
		d_geomTypes = geomTypes;
	}

	@Override
	public boolean acceptPickObjType(Class<?> type) {
		if (d_types.length == 0)
			return true;
		for (Class<?> t : d_types)
			if (t.isAssignableFrom(type))
				return true;
		return false;
	}

	@Override
	public boolean acceptPickObject(Object obj) {
		return obj != null && acceptPickObjType(obj.getClass());
	}

	@Override
	public boolean acceptGeomType(Object source, GeomType type) {
		if (d_geomTypes.length == 0)
			return true;
		for (GeomType t : d_geomTypes)
			if (t == type)
				return true;
		return false;
	}
}
