/*
 * Replacement for the maker's library, written from the project's calls: one reference found by a
 * snapshot: the source object, the referent and the callback of the dependency.
 */
package thunderheadeng.dependencies;

import java.util.function.Predicate;

public class Dependency<D, S, V, R>
{
	public final S source;
	public final R target;
	public final DLink link;
	private final D d_md;
	private final DepCallback<D, S, V, R> d_callback;

	Dependency(D md, S source, R target, DepCallback<D, S, V, R> callback)
	{
		this.source = source;
		this.target = target;
		this.link = callback.link();
		d_md = md;
		d_callback = callback;
	}

	/**
	 * Whether the referent can be dropped: the dependency is replaceable, not strong (the source
	 * needs its referent) and its filter accepts null.
	 */
	public boolean supportsNullReplacement()
	{
		if (d_callback.replDep() == null || link == DLink.STRONG)
			return false;
		if (d_callback.getReplFilter() == null)
			return true;
		try
		{
			Predicate<? super R> filter = d_callback.getReplFilter().getReplacementFilter(d_md, source);
			return filter == null || filter.test(null);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/** Replaces the referent old in the source's value (by null to drop it). */
	public void replaceDependency(D md, R old, R replacement)
	{
		d_callback.replDep().replaceDependency(md, source, old, replacement);
	}
}
