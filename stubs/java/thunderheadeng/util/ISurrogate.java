/*
 * Replacement for the maker's library, written from the project's calls: an object that can be
 * compared by content (its surrogate) where equals keeps identity.
 */
package thunderheadeng.util;

public interface ISurrogate
{
	boolean surrogateEquals(Object other);
}
