/*
 * Groups the JSON objects of a model: a composite whose filter is a TypeFilter over JsonObj and
 * JsonGroup, and whose new subgroups are created as JsonGroup with the given name.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypeFilter;

/**
 * The JSON objects of a model.
 */
public class JsonGroup extends Composite<JsonObj>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<JsonGroup> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(JsonGroup.class, null, Composite.PROP_TYPES);

	/**
	 * Built once and returned by getFilter for every group of this type.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(JsonObj.class, JsonGroup.class);

	public JsonGroup(String name)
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
		return new JsonGroup(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
