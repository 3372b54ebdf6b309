/*
 * Replacement for the maker's library, written from the project's calls: a consumer of four values.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface QuadConsumer<A, B, C, D>
{
	void accept(A a, B b, C c, D d);
}
