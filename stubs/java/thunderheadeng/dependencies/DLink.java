/*
 * Replacement for the maker's library, written from the project's calls: the strength of a
 * dependency of one model object on another.
 */
package thunderheadeng.dependencies;

public enum DLink
{
	/** The dependent can do without the referent (the reference may be replaced or dropped). */
	WEAK,
	/** The dependent needs the referent. */
	STRONG,
	/** The dependent lies inside the referent. */
	CONTAINED_BY
}
