package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

/**
 * Accepts all objects, none, or those of a list (or all but those of a list when rejected).
 * Immutable, so it can be shared as a property value.
 */
public class ObjsFilter<T> implements Predicate<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Mode
	{
		NONE,
		ALL,
		FROM_LIST
	}

	public final Mode mode;
	/**
	 * With FROM_LIST: true if the listed objects are the rejected ones.
	 */
	public final boolean rejected;
	public final Set<T> objects;

	public ObjsFilter(Mode mode, boolean rejected, Set<T> objects)
	{
		this.mode = mode;
		this.rejected = rejected;
		this.objects = Collections.unmodifiableSet(new LinkedHashSet<>(objects));
	}

	public static <T> ObjsFilter<T> acceptAll()
	{
		return new ObjsFilter<>(Mode.ALL, false, Collections.emptySet());
	}

	public static <T> ObjsFilter<T> acceptAll(Class<T> type)
	{
		return acceptAll();
	}

	public static <T> ObjsFilter<T> rejectAll(Class<T> type)
	{
		return new ObjsFilter<>(Mode.NONE, false, Collections.emptySet());
	}

	/**
	 * The dependency of a filter property on the listed objects: weak, so a deleted object is
	 * taken off the list (or replaced by its replacement).
	 */
	public static <SrcT extends IMerlinObj, T> DepCallback<MerlinData, SrcT, ObjsFilter<T>, T> newDepCallback(TypedProp<ObjsFilter<T>> prop, Class<T> type)
	{
		return Dependencies.newDependency(prop, DLink.WEAK, type,
			(md, src, filter) -> filter.objects.stream(),
			Predicates.alwaysTrue(),
			(md, src, filter, old, repl) -> new ObjsFilter<>(filter.mode, filter.rejected, Dependencies.replaceSetValue(filter.objects, old, repl)));
	}

	@Override
	public boolean test(T obj)
	{
		switch (mode)
		{
		case ALL: return true;
		case NONE: return false;
		default: return objects.contains(obj) != rejected;
		}
	}

	/**
	 * The same filter over the objects the given function maps the listed ones to; objects
	 * mapped to null are dropped.
	 */
	public <U> ObjsFilter<U> mapTo(Function<? super T, ? extends U> map)
	{
		Set<U> mapped = objects.stream().map(map).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
		return new ObjsFilter<>(mode, rejected, mapped);
	}

	public Predicate<T> getFilter()
	{
		return this;
	}

	/**
	 * A short description, at most maxLength characters (longer ones end in "...").
	 */
	public String format(int maxLength)
	{
		String text;
		switch (mode)
		{
		case ALL: text = Intl.intl("All"); break;
		case NONE: text = Intl.intl("None"); break;
		default:
			String names = objects.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
			text = String.format(rejected ? Intl.intl("All except: %s") : Intl.intl("Only: %s"), names);
		}
		return text.length() <= maxLength ? text : text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	@Override
	public String toString()
	{
		return format(Integer.MAX_VALUE);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ObjsFilter<?> f && f.mode == mode && f.rejected == rejected && f.objects.equals(objects);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mode, rejected, objects);
	}
}
