/*
 * Defines the action that gives one occupant property, the one named by PROFILE_PROP, back its
 * profile value. That property is kept in d_props as plain data. A null PROFILE_PROP displays as
 * an empty string and yields a generic name. The action takes no simulation time and does not end
 * the behavior.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: gives one property of the occupant back the value of its profile, undoing a Change
 * Profile Property action.
 */
public class RevertProfileProp<T> extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	/**
	 * A class literal cannot carry a type argument, so the raw RevertProfileProp.class is cast
	 * through Class<?> to Class<RevertProfileProp<?>> to fit the wildcard type.
	 */
	public static final PropertyDefs<RevertProfileProp<?>> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
			(Class<RevertProfileProp<?>>) (Class<?>) RevertProfileProp.class,
			PropertyDefs.serializedOnly(obj -> ((RevertProfileProp<?>) obj).d_props, obj -> ((RevertProfileProp<?>) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** The profile property the action resets. */
	public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = DisplayProps.<IProfileProp<?, ?>>buildGeneric("RevertProfileProp.PROFILE_PROP",
			IProfileProp.class, null, Intl.intl("Property"), Intl.intl("The profile property to reset."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(p -> p == null ? "" : p.getDisplayName())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// A stored name wins. Otherwise a property whose display name is Speed gives Reset
				// Speed, and no property at all gives Reset Profile Property.
				if (name != null) return name;
				IProfileProp<?, ?> prop = obj.get(PROFILE_PROP);
				return prop == null ? Intl.intl("Reset Profile Property") : String.format(Intl.intl("Reset %s"), prop.getDisplayName());
			}, Stream.of(STORED_NAME, PROFILE_PROP))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/**
	 * Other actions may follow the reset.
	 */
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
