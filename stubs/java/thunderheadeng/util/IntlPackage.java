/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts from the resource bundle the caller names. A key the bundle lacks, or any key
 * when there is no such bundle, is its own text.
 */
public class IntlPackage
{
	private final ResourceBundle d_bundle;

	public IntlPackage(String bundleName)
	{
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException e) {
			// no translations: keys are shown as they are
		}
		d_bundle = bundle;
	}

	public String getText(String key)
	{
		if (d_bundle != null && key != null && d_bundle.containsKey(key))
			return d_bundle.getString(key);
		return key;
	}

	/** The context only tells translators where the text appears; the key finds the text. */
	public String getText(String key, String context)
	{
		return getText(key);
	}
}
