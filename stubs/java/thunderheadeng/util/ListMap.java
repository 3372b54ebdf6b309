/*
 * Replacement for the maker's library, written from the project's calls: a map that keeps its
 * entries in the order they were put.
 */
package thunderheadeng.util;

import java.util.LinkedHashMap;

public class ListMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
