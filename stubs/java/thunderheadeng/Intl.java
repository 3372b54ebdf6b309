/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng;

import thunderheadeng.util.IntlPackage;

/** The library's own localized texts. */
public final class Intl
{
	private static final IntlPackage s_package = new IntlPackage("thunderheadeng.LibraryIntl");

	private Intl() {}

	public static String intl(String key)
	{
		return s_package.getText(key);
	}
}
