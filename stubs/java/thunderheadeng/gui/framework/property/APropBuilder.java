/*
 * Replacement for the maker's library, written from the project's calls: the base of the fluent
 * builders of properties. The attr methods collect markers and attributes; attrToProp makes the
 * property, and the attrStoreAs methods make it and go on to define how a set of property
 * definitions stores it. A subclass makes its kind of property in newProp.
 */
package thunderheadeng.gui.framework.property;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

public abstract class APropBuilder<T, PropT extends TypedProp<T>, BuilderT extends APropBuilder<T, PropT, BuilderT>>
{
	protected final Object d_key;
	protected final Class<? super T> d_type;
	protected final T d_defVal;
	protected final Set<Object> d_markers = new LinkedHashSet<>();
	final PropAttrs d_attrs = new PropAttrs();
	private PropT d_prop;

	protected APropBuilder(Object key, Class<? super T> type, T defVal)
	{
		d_key = key;
		d_type = type;
		d_defVal = defVal;
	}

	/** Makes the property from what was collected. */
	protected abstract PropT newProp();

	@SuppressWarnings("unchecked")
	protected final BuilderT self()
	{
		return (BuilderT)this;
	}

	public BuilderT attrAddMarkers(Object... markers)
	{
		Collections.addAll(d_markers, markers);
		return self();
	}

	public BuilderT attrAddMarkersIf(boolean condition, Object... markers)
	{
		return condition ? attrAddMarkers(markers) : self();
	}

	/** Replaces the markers collected so far. */
	public BuilderT attrMarkers(Object... markers)
	{
		d_markers.clear();
		return attrAddMarkers(markers);
	}

	/** The property, with no definition in a set of property definitions. */
	public PropT attrToProp()
	{
		return prop();
	}

	final PropT prop()
	{
		if (d_prop == null)
		{
			d_prop = newProp();
			PropAttrs.register(d_prop, d_attrs);
		}
		return d_prop;
	}

	/** Defines the property in the definitions with a value saved with the object. */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsPlainOldData(PropertyDefsFramework<?, O> defs)
	{
		return defs.define(prop(), PropAttrs.Storage.PLAIN_OLD_DATA);
	}

	/** As attrStoreAsPlainOldData, for a value that is changed in place (so it is copied for undo). */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsMutable(PropertyDefsFramework<?, O> defs)
	{
		return defs.define(prop(), PropAttrs.Storage.MUTABLE);
	}

	/** Defines the property with a value that is only read. */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsReadOnly(PropertyDefsFramework<?, O> defs)
	{
		return defs.define(prop(), PropAttrs.Storage.READ_ONLY);
	}

	/** Defines the property with a value made from other properties. */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsWrapper(PropertyDefsFramework<?, O> defs)
	{
		return defs.define(prop(), PropAttrs.Storage.WRAPPER);
	}

	/** As attrStoreAsPlainOldData, for a value that places the object in the topology. */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsTopologyDirect(PropertyDefsFramework<?, O> defs)
	{
		return defs.define(prop(), PropAttrs.Storage.TOPOLOGY_DIRECT);
	}

	/**
	 * As attrStoreAsPlainOldData, for a value that the topology computes from other objects; a
	 * clone of the object starts with the value that the function makes.
	 */
	public <O> PropertyDefsFramework.PropDefBuilder<O, T, PropT> attrStoreAsTopologyIndirect(PropertyDefsFramework<?, O> defs,
		Function<? super O, ?> cloneValue)
	{
		PropertyDefsFramework.PropDefBuilder<O, T, PropT> b = defs.define(prop(), PropAttrs.Storage.TOPOLOGY_INDIRECT);
		@SuppressWarnings("unchecked")
		Function<? super O, ? extends T> typed = (Function<? super O, ? extends T>)cloneValue;
		return b.attrCloneValue((obj, val) -> typed.apply(obj));
	}
}
