package merlin.data.egress.scripting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

/**
 * Action: sets one property of the occupant's profile (the occupant's own value). The value is
 * stored under the profile property itself, so the action has the profile property's editor and
 * dependencies.
 */
public class ChangeProfileProp<T> extends NamedMerlinObj implements IBehaviorAction, IProfileObj, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** The key under which files older than 1.77 stored the value. */
	private static final Object PRE177_VALUE_KEY = "ChangeProfileProp.VALUE";

	public static final PropertyDefs<ChangeProfileProp<?>> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
			(Class<ChangeProfileProp<?>>) (Class<?>) ChangeProfileProp.class,
			PropertyDefs.serializedOnly(obj -> ((ChangeProfileProp<?>) obj).d_props, obj -> ((ChangeProfileProp<?>) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES, OccProfile.SHARED_PROFILE_PROPS), Filters.reject(NamedMerlinObj.NAME));

	/** The profile property the action sets. */
	public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = DisplayProps.<IProfileProp<?, ?>>buildGeneric("ChangeProfileProp.PROFILE_PROP",
			IProfileProp.class, null, Intl.intl("Property"), Intl.intl("The profile property to change."))
			.attrFormatValue(p -> p == null ? "" : p.getDisplayName())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name != null) return name;
				IProfileProp<?, ?> prop = obj.getProp();
				return prop == null ? Intl.intl("Change Profile Property") : String.format(Intl.intl("Change %s"), prop.getDisplayName());
			}, Stream.of(STORED_NAME, PROFILE_PROP))
			.attrFinish();

	private PropertySet d_props = new PropertySet();
	/** The profile value, stored under its profile property. */
	private PropertySet d_values = new PropertySet();

	/** The key under which files older than 1.77 stored the value. */
	public static Object getPre177LegacyValueKey()
	{
		return PRE177_VALUE_KEY;
	}

	public IProfileProp<?, ?> getProp()
	{
		return get(PROFILE_PROP);
	}

	public Optional<IProfileProp<?, ?>> getProfileProp()
	{
		return Optional.ofNullable(getProp());
	}

	/** Removes and returns a value stored under the property (used to convert older files). */
	public <V> V removeLegacyValue(TypedProp<V> prop)
	{
		V val = d_values.get(prop);
		d_values.remove(prop);
		return val;
	}

	// IProfileObj: the action stores the single profile value it sets.

	@Override
	public void initProfileValueStorage()
	{
		d_values = new PropertySet();
	}

	@Override
	public <V> V retrieveProfileValue(TypedProp<V> prop, boolean serialized)
	{
		return d_values.isDefined(prop) ? d_values.get(prop) : prop.defVal;
	}

	@Override
	public <V> boolean storeProfileValue(TypedProp<V> prop, V value, boolean serialized, boolean mutable)
	{
		boolean defined = d_values.isDefined(prop);
		V prev = d_values.get(prop);
		d_values.set(prop, value);
		return !defined || (mutable ? prev != value : !java.util.Objects.equals(prev, value));
	}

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
