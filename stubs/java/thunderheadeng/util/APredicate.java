/*
 * Replacement for the maker's library, written from the project's calls: a base for predicates.
 */
package thunderheadeng.util;

import java.util.function.Predicate;

public abstract class APredicate<T> implements Predicate<T>
{
}
