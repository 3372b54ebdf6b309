/*
 * Replacement for the maker's library, written from the project's calls: a test of four values.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface QuadPredicate<A, B, C, D>
{
	boolean test(A a, B b, C c, D d);
}
