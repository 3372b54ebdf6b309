/*
 * Defines the Look Ahead action, which holds no settings beyond its name. It takes no simulation
 * time, does not end the behavior and may be followed by other actions.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant looks in its direction of travel again.
 */
public class LookAhead extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	/**
	 * NamedMerlinObj.NAME is rejected so that the custom NAME below, which is built from these
	 * defs, stands in for it, so PROP_TYPES must be declared before NAME.
	 */
	public static final PropertyDefs<LookAhead> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(LookAhead.class,
			PropertyDefs.serializedOnly(obj -> ((LookAhead) obj).d_props, obj -> ((LookAhead) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// With no stored name, the label is always Look Ahead.
				return name != null ? name : Intl.intl("Look Ahead");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
