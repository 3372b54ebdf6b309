/*
 * Groups measurement regions as a geometry composite. Its filter is a TypeFilter over
 * MeasurementRegionObj and MeasurementRegions, and new subgroups are created as MeasurementRegions
 * with the given name.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypeFilter;

/**
 * The measurement regions of a model (kept from older versions).
 */
public class MeasurementRegions extends GeomComposite<MeasurementRegionObj>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<MeasurementRegions> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(MeasurementRegions.class, null, GeomComposite.PROP_TYPES);

	/**
	 * One static filter instance is returned by getFilter for every group of this type.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(MeasurementRegionObj.class, MeasurementRegions.class);

	public MeasurementRegions(String name)
	{
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new MeasurementRegions(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
