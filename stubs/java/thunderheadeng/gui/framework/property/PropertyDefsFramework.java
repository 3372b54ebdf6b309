/*
 * Replacement for the maker's library, written from the project's calls: the property
 * definitions of a type of object (O) in a model (D). Each definition tells how the value is read
 * and written (through a getter and setter, or through the storage of the definitions), and
 * carries the attributes that cloning, undo, comparison, dependencies and editing use. Definitions
 * may inherit the properties (and the storage) of other definitions; a property defined again
 * here takes the local definition.
 */
package thunderheadeng.gui.framework.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class PropertyDefsFramework<D, O>
{
	/** What the model does for the definitions: undo steps, access to objects, new definitions. */
	public interface ICallback<D, O>
	{
		UndoFramework.UndoOp getUndoRestoreProp(D md, O obj, Collection<? extends TypedProp<?>> props);

		UndoFramework.UndoOp getUndoRestoreAll(D md, O obj);

		<T> T getObjValue(O obj, TypedProp<T> prop);

		<T> void setObjValue(O obj, TypedProp<T> prop, T value);

		void propAdded(PropertyDefsFramework<D, ? extends O> props, TypedProp<?> prop);
	}

	/** Where values without a getter and setter are kept. */
	public interface IStorage<O>
	{
		void initStorage(O obj);

		<T> T retrieveValue(O obj, TypedProp<T> prop, boolean serialized);

		/** Stores the value; returns whether it changed. */
		<T> boolean storeValue(O obj, TypedProp<T> prop, T val, boolean serialized, boolean mutable);
	}

	/** Copies a value of an object, for a clone of the object or for undo. */
	@FunctionalInterface
	public interface ICloneValue<O, T>
	{
		T clone(O obj, T val);
	}

	/** Compares the values of two objects by content; pairs under comparison are in the set. */
	@FunctionalInterface
	public interface ISurrogateEquals<O, T>
	{
		boolean test(O obj1, T val1, O obj2, T val2, HashSet<UnorderedPair<Object, Object>> compared);
	}

	public enum Options
	{
		/** The value is changed in place, so undo and clones copy it. */
		MUTABLE,
		/** The value describes geometry. */
		GEOMETRIC,
		/** The value places objects in the topology. */
		TOPOLOGY
	}

	/** Which marked properties getMarkedProps returns. */
	public enum Marked
	{
		ALL,
		/** Leaves out properties that a marked wrapping property stands for. */
		NON_WRAPPED,
		/** Leaves out wrapping properties (wrappers, direct wrappers, composites). */
		NON_WRAPPING
	}

	/** An attribute that callers add to definitions and read back. */
	public static class Attribute<V>
	{
		public final Object key;
		public final V defVal;

		public Attribute(Object key, V defVal, boolean inherited)
		{
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString()
		{
			return String.valueOf(key);
		}
	}

	/** A value of an attribute. */
	public record CustomAttr<V>(Attribute<V> attr, V val) {}

	/** Makes the dependency callback of a property (P is bounded so that raw builders still pass a property). */
	@FunctionalInterface
	public interface IPropDependency<P extends TypedProp<?>, O, T>
	{
		DepCallback<?, ? super O, T, ?> get(P prop);
	}

	/** Attributes that the properties of one value type take when they have none of their own. */
	public static class DefaultAttributes
	{
		public IPropComparisonEditorSupplier<?, ?, ?> comparisonEditor;
	}

	private record Parent<D>(PropertyDefsFramework<D, ?> defs, Predicate<? super TypedProp<?>> filter) {}

	private final ICallback<D, ? super O> d_callback;
	private final Class<O> d_type;
	private final IStorage<? super O> d_storage;
	private final PropertyDefsFramework<D, ? super O> d_storageParent;
	private final Consumer<O> d_initLocal;
	private final List<Parent<D>> d_parents = new ArrayList<>();
	private final Map<TypedProp<?>, PropAttrs> d_defs = new LinkedIdentityHashMap<>();
	private final Map<Class<?>, DefaultAttributes> d_defaults = new HashMap<>();

	public PropertyDefsFramework(ICallback<D, ? super O> callback, Class<O> type, IStorage<? super O> storage)
	{
		d_callback = callback;
		d_type = type;
		d_storage = storage;
		d_storageParent = null;
		d_initLocal = null;
	}

	/** Definitions that keep the storage and properties of the inherited ones, adding a local initialisation. */
	public PropertyDefsFramework(ICallback<D, ? super O> callback, Class<O> type, Consumer<O> initLocalStorage,
		PropertyDefsFramework<D, ? super O> inherited, Predicate<? super TypedProp<?>> filter)
	{
		d_callback = callback;
		d_type = type;
		d_storage = inherited.d_storage;
		d_storageParent = inherited;
		d_initLocal = initLocalStorage;
		d_parents.add(new Parent<>(inherited, filter));
	}

	/** Definitions with their own storage that inherit the properties of the given ones. */
	public PropertyDefsFramework(ICallback<D, ? super O> callback, Class<O> type, IStorage<? super O> storage,
		Collection<? extends PropertyDefsFramework<D, ? super O>> inherited, Predicate<? super TypedProp<?>> filter)
	{
		d_callback = callback;
		d_type = type;
		d_storage = storage;
		d_storageParent = null;
		d_initLocal = null;
		for (PropertyDefsFramework<D, ? super O> p : inherited)
			d_parents.add(new Parent<>(p, filter));
	}

//----------------------------------------
// Storages

	/** Values kept in a property set of the object, which the initialiser makes. */
	public static <O> IStorage<O> serializedOnly(Function<? super O, ? extends IPropertySet> getSet, Consumer<? super O> initSet)
	{
		return new IStorage<>()
		{
			@Override
			public void initStorage(O obj)
			{
				if (initSet != null)
					initSet.accept(obj);
			}

			@Override
			public <T> T retrieveValue(O obj, TypedProp<T> prop, boolean serialized)
			{
				IPropertySet set = getSet.apply(obj);
				return set == null ? prop.defVal : set.get(prop);
			}

			@Override
			public <T> boolean storeValue(O obj, TypedProp<T> prop, T val, boolean serialized, boolean mutable)
			{
				IPropertySet set = getSet.apply(obj);
				T old = set.get(prop);
				set.set(prop, val);
				return mutable || !Objects.equals(old, val);
			}
		};
	}

	/** No storage: every value is read and written through getters and setters. The initialiser may be null. */
	public static <O> IStorage<O> legacy(Consumer<? super O> init)
	{
		return new IStorage<>()
		{
			@Override
			public void initStorage(O obj)
			{
				if (init != null)
					init.accept(obj);
			}

			@Override
			public <T> T retrieveValue(O obj, TypedProp<T> prop, boolean serialized)
			{
				return prop.defVal;
			}

			@Override
			public <T> boolean storeValue(O obj, TypedProp<T> prop, T val, boolean serialized, boolean mutable)
			{
				throw new UnsupportedOperationException("No storage for " + prop);
			}
		};
	}

	/** No storage and no initialisation. */
	public static <O> IStorage<O> none()
	{
		return legacy(null);
	}

	/** Compares the values by their surrogates (see theUtil.equal). */
	public static <O, T> boolean defaultSurrogateEquals(O obj1, T val1, O obj2, T val2, HashSet<UnorderedPair<Object, Object>> compared)
	{
		return theUtil.equal(val1, val2, compared);
	}

//----------------------------------------
// Definitions

	/** Defines again, in these definitions, a property with a value saved with the object. */
	public <T, PropT extends TypedProp<T>> PropDefBuilder<O, T, PropT> storeAsPlainOldData(PropT prop)
	{
		return define(prop, PropAttrs.Storage.PLAIN_OLD_DATA);
	}

	/** Defines again a property with a value that is only read. */
	public <T, PropT extends TypedProp<T>> PropDefBuilder<O, T, PropT> storeAsReadOnly(PropT prop)
	{
		return define(prop, PropAttrs.Storage.READ_ONLY);
	}

	/** Defines again a property with a value made from other properties. */
	public <T, PropT extends TypedProp<T>> PropDefBuilder<O, T, PropT> storeAsWrapper(PropT prop)
	{
		return define(prop, PropAttrs.Storage.WRAPPER);
	}

	/** Defines a property that reads and writes another property of the object. */
	public <T, PropT extends TypedProp<T>> PropDefBuilder<O, T, PropT> storeDirectWrapper(PropT prop, TypedProp<T> wrapped)
	{
		PropDefBuilder<O, T, PropT> b = define(prop, PropAttrs.Storage.DIRECT_WRAPPER);
		b.d_attrs.wrapped = wrapped;
		return b;
	}

	<T, PropT extends TypedProp<T>> PropDefBuilder<O, T, PropT> define(PropT prop, PropAttrs.Storage storage)
	{
		return new PropDefBuilder<>(this, prop, defAttrs(storage));
	}

	<T, PropT extends DisplayProp<T>> TeciDisplayProps.DisplayDefBuilder<O, T, PropT> defineDisplay(PropT prop, PropAttrs.Storage storage)
	{
		return new TeciDisplayProps.DisplayDefBuilder<>(this, prop, defAttrs(storage));
	}

	private static PropAttrs defAttrs(PropAttrs.Storage storage)
	{
		PropAttrs attrs = new PropAttrs();
		attrs.storage = storage;
		if (storage == PropAttrs.Storage.MUTABLE)
			attrs.options = withOption(attrs.options, Options.MUTABLE);
		else if (storage == PropAttrs.Storage.TOPOLOGY_DIRECT || storage == PropAttrs.Storage.TOPOLOGY_INDIRECT)
			attrs.options = withOption(attrs.options, Options.TOPOLOGY);
		return attrs;
	}

	void register(TypedProp<?> prop, PropAttrs attrs)
	{
		attrs.owner = this;
		d_defs.put(prop, attrs);
		d_callback.propAdded(this, prop);
	}

	static EnumSet<Options> withOption(EnumSet<Options> options, Options option)
	{
		EnumSet<Options> result = options == null ? EnumSet.noneOf(Options.class) : EnumSet.copyOf(options);
		result.add(option);
		return result;
	}

	/** Sets the attributes that properties of the value type take when they have none of their own. */
	public <V> PropertyDefsFramework<D, O> attrDefaults(Class<V> valType, Consumer<? super DefaultAttributes> modify)
	{
		modify.accept(d_defaults.computeIfAbsent(valType, t -> new DefaultAttributes()));
		return this;
	}

//----------------------------------------
// Lookup

	/** The definition of the property here or in the inherited definitions. */
	private PropAttrs lookup(TypedProp<?> prop)
	{
		PropAttrs attrs = d_defs.get(prop);
		if (attrs != null)
			return attrs;
		for (Parent<D> p : d_parents)
		{
			if (p.filter() != null && !p.filter().test(prop))
				continue;
			attrs = p.defs().lookup(prop);
			if (attrs != null)
				return attrs;
		}
		return null;
	}

	private static <R> R attr(TypedProp<?> prop, PropAttrs reg, Function<PropAttrs, R> get)
	{
		R val = reg == null ? null : get.apply(reg);
		if (val == null)
		{
			PropAttrs own = PropAttrs.of(prop);
			val = own == null ? null : get.apply(own);
		}
		return val;
	}

	public boolean has(TypedProp<?> prop)
	{
		return lookup(prop) != null;
	}

	/** The properties defined here and inherited, inherited ones first. */
	public Collection<TypedProp<?>> props()
	{
		Set<TypedProp<?>> result = new LinkedIdentityHashSet<>();
		for (Parent<D> p : d_parents)
			for (TypedProp<?> prop : p.defs().props())
				if (p.filter() == null || p.filter().test(prop))
					result.add(prop);
		result.addAll(d_defs.keySet());
		return result;
	}

	public TypedProp<?> getProp(Object key)
	{
		for (TypedProp<?> prop : props())
			if (Objects.equals(prop.key, key))
				return prop;
		return null;
	}

	/** The markers of the property as these definitions give it. */
	public Set<Object> getMarkers(TypedProp<?> prop)
	{
		PropAttrs reg = lookup(prop);
		Set<Object> result = new LinkedHashSet<>();
		prop.streamMarkers().forEach(result::add);
		if (reg != null && reg.markersOverride != null)
			result.removeIf(m -> !reg.markersOverride.test(m));
		return result;
	}

	/** The properties that carry the marker, chosen by the filter. */
	public SequencedSet<TypedProp<?>> getMarkedProps(Object marker, Marked filter)
	{
		List<TypedProp<?>> marked = props().stream().filter(p -> getMarkers(p).contains(marker)).toList();
		Set<TypedProp<?>> wrapped = new LinkedIdentityHashSet<>();
		if (filter == Marked.NON_WRAPPED)
			for (TypedProp<?> p : marked)
			{
				PropAttrs reg = lookup(p);
				if (reg != null)
					wrapped.addAll(reg.wrappedProps());
			}
		SequencedSet<TypedProp<?>> result = new LinkedHashSet<>();
		for (TypedProp<?> p : marked)
		{
			PropAttrs reg = lookup(p);
			if (filter == Marked.NON_WRAPPING && reg != null && reg.isWrapping())
				continue;
			if (filter == Marked.NON_WRAPPED && wrapped.contains(p))
				continue;
			result.add(p);
		}
		return result;
	}

	public <T, PropT extends TypedProp<T>> boolean isSetSupported(PropT prop)
	{
		PropAttrs reg = lookup(prop);
		if (reg == null || reg.storage == PropAttrs.Storage.READ_ONLY)
			return false;
		if (reg.storage == PropAttrs.Storage.WRAPPER)
			return reg.setter != null;
		return true;
	}

	@SuppressWarnings("unchecked")
	public <T, PropT extends TypedProp<T>> ICloneValue<O, T> getAttrCloneValue(PropT prop)
	{
		return (ICloneValue<O, T>)(ICloneValue<?, ?>)attr(prop, lookup(prop), a -> a.cloneValue);
	}

	@SuppressWarnings("unchecked")
	public <T> ICloneValue<O, T> getAttrRestoreValue(TypedProp<T> prop)
	{
		return (ICloneValue<O, T>)(ICloneValue<?, ?>)attr(prop, lookup(prop), a -> a.restoreValue);
	}

	/** How values are compared by content; null when the property is left out of comparisons. */
	@SuppressWarnings("unchecked")
	public <T> ISurrogateEquals<O, ? super T> getAttrSurrogateEquals(TypedProp<T> prop)
	{
		PropAttrs reg = lookup(prop);
		PropAttrs attrs = reg != null && reg.surrogateSet ? reg : PropAttrs.of(prop);
		if (attrs == null || !attrs.surrogateSet)
			return PropertyDefsFramework::defaultSurrogateEquals;
		return (ISurrogateEquals<O, ? super T>)(ISurrogateEquals<?, ?>)attrs.surrogateEquals;
	}

	public EnumSet<Options> getAttrOptions(TypedProp<?> prop)
	{
		EnumSet<Options> options = attr(prop, lookup(prop), a -> a.options);
		return options == null ? EnumSet.noneOf(Options.class) : EnumSet.copyOf(options);
	}

	@SuppressWarnings("unchecked")
	public <T> IPropComparisonEditorSupplier<D, ? super O, ? super T> getAttrComparisonEditor(TypedProp<T> prop)
	{
		IPropComparisonEditorSupplier<?, ?, ?> ed = attr(prop, lookup(prop), a -> a.comparisonEditor);
		if (ed == null && prop.type != null)
			for (Map.Entry<Class<?>, DefaultAttributes> e : d_defaults.entrySet())
				if (e.getKey().isAssignableFrom(prop.type) && e.getValue().comparisonEditor != null)
					ed = e.getValue().comparisonEditor;
		return (IPropComparisonEditorSupplier<D, ? super O, ? super T>)ed;
	}

	/** The value of the attribute for the property; its default when not given, unsupported when the property is not defined. */
	@SuppressWarnings("unchecked")
	public <T, V> PropValue<V> getAttrCustom(TypedProp<T> prop, Attribute<V> attr)
	{
		PropAttrs reg = lookup(prop);
		PropAttrs own = PropAttrs.of(prop);
		if (reg != null && reg.custom.containsKey(attr))
			return PropValue.of((V)reg.custom.get(attr));
		if (own != null && own.custom.containsKey(attr))
			return PropValue.of((V)own.custom.get(attr));
		return reg == null && own == null ? PropValue.unsupported() : PropValue.of(attr.defVal);
	}

	public boolean hasDependencyCallback(TypedProp<?> prop)
	{
		PropAttrs reg = lookup(prop);
		return reg != null && (reg.dependency != null || reg.dependencyStream != null);
	}

	/** The dependency callbacks of the property for the object. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T> Stream<DepCallback<D, ? super O, T, ?>> streamDependencies(O obj, TypedProp<T> prop)
	{
		PropAttrs reg = lookup(prop);
		if (reg == null)
			return Stream.empty();
		Stream<DepCallback<?, ?, ?, ?>> result = Stream.empty();
		if (reg.dependency != null)
			result = Stream.of(reg.dependency.apply(prop));
		if (reg.dependencyStream != null)
		{
			Function<Object, Stream<DepCallback<?, ?, ?, ?>>> perObj = reg.dependencyStream.apply(prop);
			if (perObj != null)
				result = Stream.concat(result, perObj.apply(obj));
		}
		return (Stream)result.filter(Objects::nonNull);
	}

	/** The undo step that restores what setting the property changes. */
	public UndoFramework.UndoOp getUndoRestoreOp(D md, O obj, TypedProp<?> prop)
	{
		PropAttrs reg = lookup(prop);
		ICallback<D, O> cb = callback();
		if (reg != null && reg.undoAll)
			return cb.getUndoRestoreAll(md, obj);
		List<TypedProp<?>> props = new ArrayList<>();
		if (reg == null || reg.undoSelf)
			props.add(prop);
		if (reg != null)
			props.addAll(reg.undoProps);
		return cb.getUndoRestoreProp(md, obj, props);
	}

	@SuppressWarnings("unchecked")
	private ICallback<D, O> callback()
	{
		return (ICallback<D, O>)d_callback;
	}

//----------------------------------------
// Values

	/** Initialises the storage of a new or loaded object. */
	@SuppressWarnings("unchecked")
	public void initStorage(O obj)
	{
		if (d_storageParent != null)
			((PropertyDefsFramework<D, Object>)d_storageParent).initStorage(obj);
		else if (d_storage != null)
			((IStorage<Object>)d_storage).initStorage(obj);
		if (d_initLocal != null)
			d_initLocal.accept(obj);
	}

	/** The value of the property on the object; unsupported when the property is not defined here. */
	@SuppressWarnings("unchecked")
	public <T> PropValue<T> get(O obj, TypedProp<T> prop)
	{
		PropAttrs reg = lookup(prop);
		if (reg == null)
			return PropValue.unsupported();
		if (reg.getter != null)
			return PropValue.of((T)reg.getter.apply(prop, obj));
		switch (reg.storage)
		{
			case DIRECT_WRAPPER:
				return get(obj, (TypedProp<T>)reg.wrapped);
			case COMPOSITE:
			{
				Map<TypedProp<?>, Object> vals = new LinkedIdentityHashMap<>();
				for (TypedProp<?> part : reg.parts)
					vals.put(part, get(obj, part).orElse(null));
				return PropValue.of((T)new CompositeValue(vals));
			}
			case WRAPPER:
			case READ_ONLY:
				return PropValue.of(prop.defVal);
			default:
				return PropValue.of(storage(reg).retrieveValue(obj, prop, true));
		}
	}

	/**
	 * Sets the property on the object, through its setter or the storage; a change kept in the
	 * storage is reported to the object's model. Returns false when the property cannot be set.
	 */
	@SuppressWarnings("unchecked")
	public <T> boolean set(O obj, TypedProp<T> prop, T val)
	{
		PropAttrs reg = lookup(prop);
		if (reg == null || !isSetSupported(prop))
			return false;
		if (reg.setter != null)
		{
			reg.setter.accept(prop, obj, val);
			return true;
		}
		switch (reg.storage)
		{
			case DIRECT_WRAPPER:
				return set(obj, (TypedProp<T>)reg.wrapped, val);
			case COMPOSITE:
			{
				Map<TypedProp<?>, Object> vals = ((CompositeValue)val).vals();
				for (Map.Entry<TypedProp<?>, Object> e : vals.entrySet())
					set(obj, (TypedProp<Object>)e.getKey(), e.getValue());
				return true;
			}
			default:
				if (storage(reg).storeValue(obj, prop, val, true, reg.storage == PropAttrs.Storage.MUTABLE))
					fireChanged(reg, prop, obj);
				return true;
		}
	}

	/** Sets the value without notifications (to restore or clone state), through the raw setter when there is one. */
	@SuppressWarnings("unchecked")
	public <T> boolean setRaw(O obj, TypedProp<T> prop, T val)
	{
		PropAttrs reg = lookup(prop);
		if (reg != null && reg.rawSetter != null)
		{
			reg.rawSetter.accept(prop, obj, val);
			return true;
		}
		if (reg != null && reg.setter == null && !reg.isWrapping() && reg.storage != PropAttrs.Storage.READ_ONLY)
		{
			storage(reg).storeValue(obj, prop, val, true, reg.storage == PropAttrs.Storage.MUTABLE);
			return true;
		}
		return set(obj, prop, val);
	}

	/**
	 * Keeps the value in the storage of the property's definition, past its setters and without
	 * notifications (for a setter that does more than store it); returns whether it changed.
	 */
	public <T> boolean storeValue(O obj, TypedProp<T> prop, T val)
	{
		PropAttrs reg = lookup(prop);
		return reg != null && reg.owner.d_storage != null
			&& storage(reg).storeValue(obj, prop, val, true, reg.storage == PropAttrs.Storage.MUTABLE);
	}

	/** The storage of the definitions that defined the property. */
	@SuppressWarnings("unchecked")
	private static IStorage<Object> storage(PropAttrs reg)
	{
		return (IStorage<Object>)reg.owner.d_storage;
	}

	private void fireChanged(PropAttrs reg, TypedProp<?> prop, Object obj)
	{
		if (reg.fireEvents != null)
			reg.fireEvents.accept(prop, obj);
		else if (obj instanceof ADomainObject<?> aobj)
			aobj.changedEvt(prop);
		else if (obj instanceof IDomainObject<?> dobj && dobj.getDomain() != null)
			dobj.getDomain().getEvents().changed(obj, prop);
	}

	@Override
	public String toString()
	{
		return "PropertyDefs<" + (d_type == null ? "?" : d_type.getSimpleName()) + ">";
	}

//----------------------------------------

	/**
	 * Builds the definition of a property in a set of definitions: how its value is read and
	 * written, and the attributes of the definition. attrFinish adds the definition.
	 */
	public static class PropDefBuilder<O, T, PropT extends TypedProp<T>>
	{
		private final PropertyDefsFramework<?, O> d_defs;
		private final PropT d_prop;
		final PropAttrs d_attrs;

		PropDefBuilder(PropertyDefsFramework<?, O> defs, PropT prop, PropAttrs attrs)
		{
			d_defs = defs;
			d_prop = prop;
			d_attrs = attrs;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public PropDefBuilder<O, T, PropT> attrGetter(Function<? super O, ? extends T> getter, Stream<? extends TypedProp> deps)
		{
			d_attrs.getter = (prop, obj) -> getter.apply((O)obj);
			return this;
		}

		/** The getter, and the properties the value is made from. */
		public PropDefBuilder<O, T, PropT> attrGetter(Function<? super O, ? extends T> getter, TypedProp<?>... deps)
		{
			return attrGetter(getter, Arrays.stream(deps));
		}

		/** A getter that is also given the property. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public PropDefBuilder<O, T, PropT> attrGetter(BiFunction<? super PropT, ? super O, ? extends T> getter, Stream<? extends TypedProp> deps)
		{
			d_attrs.getter = (prop, obj) -> getter.apply((PropT)prop, (O)obj);
			return this;
		}

		public PropDefBuilder<O, T, PropT> attrGetter(BiFunction<? super PropT, ? super O, ? extends T> getter, TypedProp<?>... deps)
		{
			return attrGetter(getter, Arrays.stream(deps));
		}

		public PropDefBuilder<O, T, PropT> attrSetter(BiConsumer<? super O, ? super T> setter)
		{
			return attrSetter(setter, null);
		}

		/** The setter, which reports the change, and the raw setter, which only stores the value. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrSetter(BiConsumer<? super O, ? super T> setter, BiConsumer<? super O, ? super T> rawSetter)
		{
			d_attrs.setter = setter == null ? null : (prop, obj, val) -> setter.accept((O)obj, (T)val);
			d_attrs.rawSetter = rawSetter == null ? null : (prop, obj, val) -> rawSetter.accept((O)obj, (T)val);
			return this;
		}

		/** Setters that are also given the property. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrSetter(TriConsumer<? super PropT, ? super O, ? super T> setter,
			TriConsumer<? super PropT, ? super O, ? super T> rawSetter)
		{
			d_attrs.setter = setter == null ? null : (prop, obj, val) -> setter.accept((PropT)prop, (O)obj, (T)val);
			d_attrs.rawSetter = rawSetter == null ? null : (prop, obj, val) -> rawSetter.accept((PropT)prop, (O)obj, (T)val);
			return this;
		}

		/** How the value is copied into a clone of the object. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrCloneValue(ICloneValue<O, T> clone)
		{
			d_attrs.cloneValue = (ICloneValue<Object, Object>)(ICloneValue<?, ?>)clone;
			return this;
		}

		/** How the value is copied to be restored later (undo). */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrRestoreValue(ICloneValue<O, T> restore)
		{
			d_attrs.restoreValue = (ICloneValue<Object, Object>)(ICloneValue<?, ?>)restore;
			return this;
		}

		public PropDefBuilder<O, T, PropT> attrCloneAndRestoreValue(ICloneValue<O, T> copy)
		{
			return attrCloneValue(copy).attrRestoreValue(copy);
		}

		/** How values are compared by content; null leaves the property out of comparisons. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrSurrogateEquals(ISurrogateEquals<? super O, ? super T> equals)
		{
			d_attrs.surrogateSet = true;
			d_attrs.surrogateEquals = (ISurrogateEquals<Object, Object>)(ISurrogateEquals<?, ?>)equals;
			return this;
		}

		/** The dependency of the value on other objects, made for the property. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrDependency(IPropDependency<? super PropT, O, T> dependency)
		{
			d_attrs.dependency = dependency == null ? null : prop -> dependency.get((PropT)prop);
			return this;
		}

		/** The dependencies of the value, made for the property and the object. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public PropDefBuilder<O, T, PropT> attrDependencyStream(
			Function<? super PropT, ? extends Function<? super O, ? extends Stream<? extends DepCallback<?, ? super O, T, ?>>>> dependencies)
		{
			d_attrs.dependencyStream = dependencies == null ? null : prop -> (Function)dependencies.apply((PropT)prop);
			return this;
		}

		public PropDefBuilder<O, T, PropT> attrOptions(EnumSet<Options> options)
		{
			d_attrs.options = options == null ? null : EnumSet.copyOf(options);
			return this;
		}

		/** Undo of a change restores the given properties, and this one too when includeSelf is set. */
		public PropDefBuilder<O, T, PropT> attrUndoPropRestore(boolean includeSelf, TypedProp<?>... props)
		{
			d_attrs.undoSelf = includeSelf;
			d_attrs.undoProps = List.of(props);
			return this;
		}

		/** Undo of a change restores the whole object. */
		public PropDefBuilder<O, T, PropT> attrUndoPropRestoreAll()
		{
			d_attrs.undoAll = true;
			return this;
		}

		/** How a change kept in the storage is reported, instead of a change of the property. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrFireEvents(BiConsumer<? super PropT, ? super O> fire)
		{
			d_attrs.fireEvents = (prop, obj) -> fire.accept((PropT)prop, (O)obj);
			return this;
		}

		/** Keeps only the markers of the property that the filter accepts. */
		public PropDefBuilder<O, T, PropT> attrMarkersOverride(Predicate<Object> filter)
		{
			d_attrs.markersOverride = filter;
			return this;
		}

		public PropDefBuilder<O, T, PropT> attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor)
		{
			d_attrs.comparisonEditor = editor;
			return this;
		}

		/** An editor the value type can't check, e.g. one of a parameterized supertype of a raw value type. */
		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrComparisonEditor(Object editor)
		{
			return attrComparisonEditor((IPropComparisonEditorSupplier<?, ?, ? super T>)editor);
		}

		@SuppressWarnings("unchecked")
		public PropDefBuilder<O, T, PropT> attrCustom(Function<? super PropT, ? extends CustomAttr<?>> custom)
		{
			CustomAttr<?> ca = custom.apply(d_prop);
			if (ca != null)
				d_attrs.custom.put(ca.attr(), ca.val());
			return this;
		}

		/** Adds the definition and returns the property. */
		public PropT attrFinish()
		{
			d_defs.register(d_prop, d_attrs);
			return d_prop;
		}
	}
}
