package merlin;

import thunderheadeng.util.IntlPackage;

/**
 * <p>Constant Strings and Messages.</p>
 * <p>Turns the generic internationalisation interface into something more explicitly called.</p>
 */
public class Intl{
	
	/**
	 * Created once when the class loads. All lookups share this one package.
	 */
	private static final IntlPackage localBndl = new IntlPackage("merlin.MerlinIntl");
	
	public static String intl(final String bundleKey){
		return localBndl.getText(bundleKey);
	}		

	public static String intl(final String intlkey, final String context){
		return localBndl.getText(intlkey, context);
	}

}
