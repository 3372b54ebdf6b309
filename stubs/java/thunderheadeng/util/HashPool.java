/*
 * Replacement for the maker's library, written from the project's calls: a pool of one shared
 * instance for each group of equal values (the project only creates it and hands it on).
 */
package thunderheadeng.util;

public class HashPool<T>
{
}
