package merlin.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.data.IMerlinObj.SupportMode;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * A property over several objects at once (a multi-selection, a group's members): the value they
 * share, non-uniform when they differ; setting it sets it on each object that has it.
 */
public class CompositePropertyUtil
{
	public static <T> PropValue<T> getValue(TypedProp<T> prop, Collection<? extends IMerlinObj> objs)
	{
		return getValue(objs, obj -> obj.getWithDetails(prop));
	}

	/**
	 * Combines the values read from each object: unsupported if no object has one, the value if
	 * all that have one agree, non-uniform otherwise.
	 */
	public static <T> PropValue<T> getValue(Collection<? extends IMerlinObj> objs, Function<? super IMerlinObj, PropValue<T>> getter)
	{
		PropValue<T> result = PropValue.unsupported();
		for (IMerlinObj obj : objs)
		{
			PropValue<T> val = getter.apply(obj);
			if (val.isUnsupported()) continue;
			if (val.isNonUniform()) return val;
			if (result.isUnsupported()) result = val;
			else if (!Objects.deepEquals(result.get(), val.get())) return PropValue.nonUniform();
		}
		return result;
	}

	/**
	 * Sets the value on each object that has the property.
	 */
	public static <T> void setValue(TypedProp<T> prop, T val, Collection<? extends IMerlinObj> objs)
	{
		for (IMerlinObj obj : objs)
		{
			if (obj.getWithDetails(prop).isSupported()) obj.set(prop, val);
		}
	}

	/**
	 * The properties the objects have: those any of them has (UNION) or those all of them have
	 * (INTERSECTION); a group counts with its members' properties.
	 */
	public static Set<TypedProp<?>> getSupportedProps(SupportMode mode, Collection<? extends IMerlinObj> objs)
	{
		Iterator<? extends IMerlinObj> it = objs.iterator();
		if (!it.hasNext()) return new LinkedHashSet<>();
		Set<TypedProp<?>> result = new LinkedHashSet<>(it.next().getSupportedProps(mode));
		while (it.hasNext())
		{
			Set<TypedProp<?>> props = it.next().getSupportedProps(mode);
			if (mode == SupportMode.INTERSECTION) result.retainAll(props);
			else result.addAll(props);
		}
		return result;
	}
}
