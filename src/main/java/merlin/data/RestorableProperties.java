package merlin.data;

import merlin.data.property.PropertyDefs;

import thunderheadeng.util.PropertySet;

/**
 * Settings an action keeps in the model between uses (e.g. the scenarios last run), held in a
 * property set so that undo and saving treat them like any model object.
 */
public abstract class RestorableProperties extends AMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<RestorableProperties> PROP_TYPES = PropertyDefs.defsRoot(RestorableProperties.class,
		PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()));

	private PropertySet d_props = new PropertySet();

	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}
}
