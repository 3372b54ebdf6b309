/*
 * Replacement for the maker's library, written from the project's calls: a consumer of three values.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A, B, C>
{
	void accept(A a, B b, C c);
}
