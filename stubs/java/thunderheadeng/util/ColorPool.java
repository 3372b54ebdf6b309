/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** Shares one instance of each distinct colour, so models hold fewer equal Color objects. */
public final class ColorPool
{
	private static final Map<Color, Color> s_pool = new HashMap<>();

	private ColorPool() {}

	/** The pooled colour equal to c (c itself the first time it is seen). */
	public static synchronized Color get(Color c)
	{
		return c == null ? null : s_pool.computeIfAbsent(c, k -> k);
	}
}
