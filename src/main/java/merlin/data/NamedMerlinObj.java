package merlin.data;

import java.util.Objects;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A model object with a name of its own. The stored name may be null, in which case types that
 * define their own NAME (see buildCustomNameProp) make one from their other properties.
 */
public abstract class NamedMerlinObj extends AMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<NamedMerlinObj> PROPS = PropertyDefs.defsRoot(NamedMerlinObj.class, PropertyDefs.legacy(null));

	/**
	 * The name as the user gave it (null when none was given).
	 */
	public static final TypedProp<String> STORED_NAME = TypedProps.<String>build("NamedMerlinObj.STORED_NAME", String.class, null)
		.attrStoreAsPlainOldData(PROPS)
		.attrGetter(NamedMerlinObj::getStoredName, Stream.empty())
		.attrSetter(NamedMerlinObj::setStoredName, (obj, name) -> obj.d_name = name)
		.attrFinish();

	private static final DisplayProp<String> NAME_PROP = DisplayProps.build("NamedMerlinObj.NAME", String.class, null, Intl.intl("Name"), "")
		.attrComparisonEditor(PropComparisons.factory().string())
		.attrToProp();

	/**
	 * The name shown for the object.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROPS).attrFinish();

	private String d_name;

	protected NamedMerlinObj(String name)
	{
		d_name = name;
	}

	/**
	 * An object without a stored name (its type makes one).
	 */
	protected NamedMerlinObj()
	{
		this(null);
	}

	/**
	 * Defines NAME in the given definitions: read from the stored name and written to it, until
	 * the caller gives another getter or setter.
	 */
	public static <ObjT extends NamedMerlinObj> PropertyDefsFramework.PropDefBuilder<ObjT, String, DisplayProp<String>> buildCustomNameProp(
		PropertyDefs<ObjT> defs)
	{
		return defs.storeAsWrapper(NAME_PROP)
			.attrGetter(NamedMerlinObj::getStoredName, Stream.of(STORED_NAME))
			.attrSetter(NamedMerlinObj::setStoredName)
			.attrUndoPropRestore(false, STORED_NAME);
	}

	public String getStoredName()
	{
		return d_name;
	}

	public void setStoredName(String name)
	{
		if (Objects.equals(d_name, name)) return;
		d_name = name;
		changedEvt(STORED_NAME, NAME);
	}

	@Override
	public String getName()
	{
		return get(NAME);
	}

	@Override
	public void setName(String name)
	{
		set(NAME, name);
	}

	@Override
	public boolean isSetNameSupported()
	{
		return getAllLocalProperties().isSetSupported(NAME);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
