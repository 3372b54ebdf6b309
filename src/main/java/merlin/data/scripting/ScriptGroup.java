/*
 * Groups scripts in a tree. The filter admits only ScriptObj and ScriptGroup children, and
 * newGroup makes each new subgroup a ScriptGroup, so nested groups keep the same filter and
 * properties.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypeFilter;

/**
 * The custom scripts of a model.
 */
public class ScriptGroup extends Composite<ScriptObj>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<ScriptGroup> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ScriptGroup.class, null, Composite.PROP_TYPES);

	/**
	 * Built once, and getFilter returns it for every group.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(ScriptObj.class, ScriptGroup.class);

	public ScriptGroup(String name)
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
		return new ScriptGroup(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
