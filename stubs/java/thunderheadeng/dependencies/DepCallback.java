/*
 * Replacement for the maker's library, written from the project's calls: how a value V of a
 * source object S (in model D) depends on referents R: the link strength, the type of referent,
 * how the references are found in the value, which objects may replace a referent, and how a
 * referent is replaced.
 */
package thunderheadeng.dependencies;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.util.TriConsumer;

public final class DepCallback<D, S, V, R>
{
	/** The references held in a value. */
	@FunctionalInterface
	public interface StreamRefs<D, S, V, R>
	{
		Stream<? extends R> stream(D md, S src, V val);
	}

	/** Which objects may replace a referent of the source. */
	@FunctionalInterface
	public interface GetReplacementFilter<D, S, R>
	{
		Predicate<? super R> getReplacementFilter(D md, S src);
	}

	/** The value with one referent replaced (by null to drop it). */
	@FunctionalInterface
	public interface ReplaceDependencyVal<D, S, V, R>
	{
		V replace(D md, S src, V val, R old, R replacement);
	}

	/** Replaces a referent in the value of a source, with undo. */
	public interface IReplaceDep<D, S, V, R>
	{
		V get(D md, S src);

		void set(D md, S src, V val);

		void insertUndoEntry(D md, S src, R ref);

		V replace(D md, S src, V val, R old, R replacement);

		/** Replaces the referent; a changed value is set after an undo entry is inserted. */
		default void replaceDependency(D md, S src, R old, R replacement)
		{
			V val = get(md, src);
			V nval = replace(md, src, val, old, replacement);
			if (nval != val)
			{
				insertUndoEntry(md, src, old);
				set(md, src, nval);
			}
		}
	}

	/** A replacement made of functions: read the value, record undo (given the value), write the value, replace in the value. */
	public static class ReplaceDep<D, S, V, R> implements IReplaceDep<D, S, V, R>
	{
		private final BiFunction<D, S, V> d_get;
		private final TriConsumer<D, S, V> d_insertUndo;
		private final TriConsumer<D, S, V> d_set;
		private final ReplaceDependencyVal<D, S, V, R> d_replace;

		public ReplaceDep(BiFunction<D, S, V> get, TriConsumer<D, S, V> insertUndo, TriConsumer<D, S, V> set,
			ReplaceDependencyVal<D, S, V, R> replace)
		{
			d_get = get;
			d_insertUndo = insertUndo;
			d_set = set;
			d_replace = replace;
		}

		@Override
		public V get(D md, S src)
		{
			return d_get.apply(md, src);
		}

		@Override
		public void set(D md, S src, V val)
		{
			d_set.accept(md, src, val);
		}

		@Override
		public void insertUndoEntry(D md, S src, R ref)
		{
			d_insertUndo.accept(md, src, get(md, src));
		}

		@Override
		public V replace(D md, S src, V val, R old, R replacement)
		{
			return d_replace.replace(md, src, val, old, replacement);
		}
	}

	private final DLink d_link;
	private final Class<R> d_refType;
	private final StreamRefs<D, S, V, R> d_streamRefs;
	private final GetReplacementFilter<D, S, R> d_replFilter;
	private final IReplaceDep<D, S, V, R> d_replDep;

	public DepCallback(DLink link, Class<R> refType, StreamRefs<D, S, V, R> streamRefs,
		GetReplacementFilter<D, S, R> replFilter, IReplaceDep<D, S, V, R> replDep)
	{
		d_link = link;
		d_refType = refType;
		d_streamRefs = streamRefs;
		d_replFilter = replFilter;
		d_replDep = replDep;
	}

	/** A callback whose replacement filter is the same for every source. */
	public DepCallback(DLink link, Class<R> refType, StreamRefs<D, S, V, R> streamRefs,
		Predicate<? super R> replFilter, ReplaceDep<D, S, V, R> replDep)
	{
		this(link, refType, streamRefs, replFilter == null ? null : (md, src) -> replFilter, (IReplaceDep<D, S, V, R>)replDep);
	}

	public DLink link()
	{
		return d_link;
	}

	public Class<R> refType()
	{
		return d_refType;
	}

	public StreamRefs<D, S, V, R> streamRefs()
	{
		return d_streamRefs;
	}

	/** The replacement filter; null when any object may replace a referent. */
	public GetReplacementFilter<D, S, R> getReplFilter()
	{
		return d_replFilter;
	}

	/** The replacement; null when referents cannot be replaced. */
	public IReplaceDep<D, S, V, R> replDep()
	{
		return d_replDep;
	}
}
