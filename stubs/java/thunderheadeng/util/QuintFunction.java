/*
 * Replacement for the maker's library, written from the project's calls: a function of five values.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface QuintFunction<A, B, C, D, E, R>
{
	R apply(A a, B b, C c, D d, E e);
}
