/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import org.json.simple.JSONObject;

/** Typed reads of JSON object members. */
public final class JsonUtil
{
	private JsonUtil() {}

	/** The enum constant named by the member's text. */
	public static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> type)
	{
		return Enum.valueOf(type, (String)require(json, key));
	}

	public static int getInt(JSONObject json, String key)
	{
		return ((Number)require(json, key)).intValue();
	}

	private static Object require(JSONObject json, String key)
	{
		Object val = json.get(key);
		if (val == null) throw new IllegalArgumentException("Missing JSON member \"" + key + "\"");
		return val;
	}
}
