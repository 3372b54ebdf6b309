/*
 * Replacement for the maker's library, written from the project's calls: a function of three values.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R>
{
	R apply(A a, B b, C c);
}
