/*
 * Replacement for the maker's library, written from the project's calls: a source of the objects
 * a chooser offers, with how each is named and shown. The objects are read each time they are
 * asked for.
 */
package thunderheadeng.gui.framework;

import java.util.Comparator;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

public class ObjSource<T>
{
	/** Names an object, with its path of parents (breadcrumbs) or without. */
	@FunctionalInterface
	public interface IFormat<T>
	{
		String apply(T obj, boolean breadcrumbs);
	}

	public final Class<T> type;
	public final IFormat<T> format;
	public final ToIntFunction<? super T> fontStyle;
	private final Supplier<? extends Stream<? extends T>> d_objs;

	public ObjSource(Class<T> type, IFormat<T> format, ToIntFunction<? super T> fontStyle,
		Supplier<? extends Stream<? extends T>> objs, boolean live)
	{
		this.type = type;
		this.format = format;
		this.fontStyle = fontStyle;
		d_objs = objs;
	}

	/** The supplier of the objects. */
	@SuppressWarnings("unchecked")
	public Supplier<Stream<? extends T>> getObjs()
	{
		return (Supplier<Stream<? extends T>>)d_objs;
	}

	/**
	 * A source whose objects are led by null (named nullName) when nullName is given, followed by
	 * the other objects, sorted with the comparator when sort is set.
	 */
	public static <T> ObjSource<T> includeNull(Class<T> type, String nullName, IFormat<T> nonNullFormat,
		ToIntFunction<? super T> fontStyle, Comparator<? super T> sorter, Supplier<? extends Stream<? extends T>> nonNullObjs,
		boolean sort)
	{
		IFormat<T> format = (obj, bc) -> obj == null ? nullName : nonNullFormat.apply(obj, bc);
		Supplier<Stream<? extends T>> objs = () -> {
			Stream<? extends T> others = sort ? nonNullObjs.get().sorted(sorter) : nonNullObjs.get();
			return nullName == null ? others : Stream.concat(Stream.of((T)null), others);
		};
		return new ObjSource<>(type, format, obj -> obj == null ? 0 : fontStyle.applyAsInt(obj), objs, true);
	}
}
