package merlin.data;

import merlin.Intl;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.PropertySet;

/**
 * The view settings a model saves with it, restored with the model.
 */
public class ViewProps extends AMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<ViewProps> PROP_TYPES = PropertyDefs.defsRoot(ViewProps.class,
		PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()));

	private PropertySet d_props = new PropertySet();

	/**
	 * Back to the defaults.
	 */
	public void reset()
	{
		restoreFrom(new ViewProps());
	}

	/**
	 * Takes the settings of a loaded model.
	 */
	public void loadFrom(ViewProps props)
	{
		restoreFrom(props);
		setResultsId(props.getResultsId());
	}

	@Override
	public String getName()
	{
		return Intl.intl("View Settings");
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

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
