/*
 * Describes a scripted action that keeps an occupant waiting until the simulation ends. Its flags
 * mark it as terminal, required to come last and not immediate. Its properties come from
 * NamedMerlinObj and IBehaviorAction, except that the inherited name is replaced by one with a
 * localized fallback, and the wait mode is kept as plain data in the object's own property set.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import common.data.WaitMode;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant waits where it is until the end of the simulation.
 */
public class WaitUntilEnd extends NamedMerlinObj implements IWaitAction
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<WaitUntilEnd> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(WaitUntilEnd.class,
			PropertyDefs.serializedOnly(obj -> ((WaitUntilEnd) obj).d_props, obj -> ((WaitUntilEnd) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	private static final DisplayProp<WaitMode> MODE_PROP = PROP_TYPES.storeAsPlainOldData(IWaitAction.MODE).attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				// A stored name wins. With none, as on a fresh action, the localized default is
				// shown, and the STORED_NAME dependency makes the shown name refresh once a name
				// is stored.
				String name = obj.getStoredName();
				return name != null ? name : Intl.intl("Wait Until Simulation End");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	@Override
	public boolean mustBeLast()
	{
		return true;
	}

	@Override
	public boolean isTerminal()
	{
		return true;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
