package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * The property model of the editor panels: a property read from and written to a selection of
 * objects. Writing records the undo steps (the caller opens the undo entry).
 */
public class CompElementActions
{
	/** A property of a collection of objects: their common value, and setting it on them. */
	public interface IObjectProp<O, V>
	{
		PropValue<V> get(MerlinData md, Collection<? extends O> objs);

		void set(MerlinData md, Collection<? extends O> objs, V newVal);

		/** The objects that actually hold the property. */
		Collection<? extends O> filterObjs(Collection<? extends O> objs);
	}

	/**
	 * The objects that hold the property themselves: the objects that define it, and in place of
	 * a group that does not, its members that do.
	 */
	public static List<IMerlinObj> flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs)
	{
		List<IMerlinObj> result = new ArrayList<>();
		for (IMerlinObj obj : objs)
		{
			if (obj.isSupportedLocallyCurrently(prop))
				result.add(obj);
			else if (obj.isComposite())
				result.addAll(flattenToLocallyDefined(prop, obj.getChildren()));
		}
		return result;
	}

	/**
	 * A typed property, held by the objects (or their members) that define it; with members set,
	 * by the objects themselves, groups standing for their members. Subclasses may read an
	 * object's value (get) and record the undo of a change (saveState) in their own way.
	 */
	public static class DefProp<V> implements IObjectProp<IMerlinObj, V>
	{
		private final TypedProp<V> d_prop;
		private final boolean d_members;

		public DefProp(TypedProp<V> prop)
		{
			this(prop, false);
		}

		public DefProp(TypedProp<V> prop, boolean members)
		{
			d_prop = prop;
			d_members = members;
		}

		@Override
		public PropValue<V> get(MerlinData md, Collection<? extends IMerlinObj> objs)
		{
			return CompositePropertyUtil.getValue(filterObjs(objs), obj -> get(md, d_prop, obj));
		}

		/** The value of one object. */
		protected PropValue<V> get(MerlinData md, TypedProp<V> prop, IMerlinObj obj)
		{
			return obj.getWithDetails(prop);
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, V newVal)
		{
			saveState(md, d_prop, objs, newVal);
			for (IMerlinObj obj : filterObjs(objs))
				obj.set(d_prop, newVal);
		}

		/** Records the undo of setting the value on the objects, before it is set. */
		protected void saveState(MerlinData md, TypedProp<V> prop, Collection<? extends IMerlinObj> objs, V newVal)
		{
			Undo.insertUndoEntry_propRestore(md, filterObjs(objs), prop);
		}

		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs)
		{
			return d_members ? members(objs) : flattenToLocallyDefined(d_prop, objs);
		}

		private static List<IMerlinObj> members(Collection<? extends IMerlinObj> objs)
		{
			List<IMerlinObj> result = new ArrayList<>();
			for (IMerlinObj obj : objs)
			{
				if (obj.isComposite())
					result.addAll(members(obj.getChildren()));
				else
					result.add(obj);
			}
			return result;
		}
	}

	/**
	 * A typed property of the objects of one type: the given objects of that type, and with
	 * deep set also the members of that type of the given groups.
	 */
	public static class TypedDefProp<O extends IMerlinObj, V> implements IObjectProp<O, V>
	{
		private final DefProp<V> d_prop;
		private final Class<O> d_type;
		private final boolean d_deep;

		public TypedDefProp(TypedProp<V> prop, Class<O> type, boolean deep)
		{
			d_prop = new DefProp<>(prop);
			d_type = type;
			d_deep = deep;
		}

		@Override
		public PropValue<V> get(MerlinData md, Collection<? extends O> objs)
		{
			return d_prop.get(md, filterObjs(objs));
		}

		@Override
		public void set(MerlinData md, Collection<? extends O> objs, V newVal)
		{
			d_prop.set(md, filterObjs(objs), newVal);
		}

		@Override
		public Collection<? extends O> filterObjs(Collection<? extends O> objs)
		{
			List<O> result = new ArrayList<>();
			collect(objs, result);
			return result;
		}

		private void collect(Collection<?> objs, List<O> result)
		{
			for (Object obj : objs)
			{
				if (d_type.isInstance(obj))
					result.add(d_type.cast(obj));
				else if (d_deep && obj instanceof IMerlinObj mobj && mobj.isComposite())
					collect(mobj.getChildren(), result);
			}
		}
	}

	/**
	 * A property shown as another value: toA reads the shown value from an object's stored value,
	 * toB makes the stored value of an object from a shown one.
	 */
	public static class MappedProp<O, A, B> implements IObjectProp<O, A>
	{
		private final IObjectProp<O, B> d_base;
		private final BiFunction<O, B, A> d_toA;
		private final BiFunction<O, A, B> d_toB;

		public MappedProp(IObjectProp<O, B> base, BiFunction<O, B, A> toA, BiFunction<O, A, B> toB)
		{
			d_base = base;
			d_toA = toA;
			d_toB = toB;
		}

		@Override
		public PropValue<A> get(MerlinData md, Collection<? extends O> objs)
		{
			PropValue<A> result = PropValue.unsupported();
			for (O obj : d_base.filterObjs(objs))
			{
				PropValue<A> val = d_base.get(md, List.of(obj)).map(b -> d_toA.apply(obj, b));
				if (val.isUnsupported())
					continue;
				if (val.isNonUniform())
					return val;
				if (result.isUnsupported())
					result = val;
				else if (!Objects.deepEquals(result.get(), val.get()))
					return PropValue.nonUniform();
			}
			return result;
		}

		@Override
		public void set(MerlinData md, Collection<? extends O> objs, A newVal)
		{
			for (O obj : d_base.filterObjs(objs))
				d_base.set(md, List.of(obj), d_toB.apply(obj, newVal));
		}

		@Override
		public Collection<? extends O> filterObjs(Collection<? extends O> objs)
		{
			return d_base.filterObjs(objs);
		}
	}
}
