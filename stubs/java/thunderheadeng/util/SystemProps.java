/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

/**
 * Settings given to the whole run as Java system properties (-Dkey=value), read through a typed
 * property: its key names the system property and its default gives the value's type.
 */
public final class SystemProps
{
	private SystemProps() {}

	/** The system property named by the key, parsed as the default's type; else the default. */
	@SuppressWarnings("unchecked")
	public static <T> T get(IPropertySet.Prop<T> prop)
	{
		String text = System.getProperty(String.valueOf(prop.key));
		if (text == null) return prop.defVal;
		text = text.trim();
		Object def = prop.defVal;
		if (def instanceof Boolean) return (T)Boolean.valueOf(text);
		if (def instanceof Integer) return (T)Integer.valueOf(text);
		if (def instanceof Long) return (T)Long.valueOf(text);
		if (def instanceof Double) return (T)Double.valueOf(text);
		return (T)text;
	}
}
