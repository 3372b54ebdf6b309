/*
 * Stand-in for the maker's licence renewal prompt, written from the project's calls. Nothing is
 * licensed, so there is never a licence to renew and it shows nothing.
 */
package thunderheadeng.license3;

import java.awt.Window;

import javax.swing.Action;

/** The reminder to renew a licence that expires soon. */
public final class LicensePrompt
{
	private LicensePrompt() {}

	/**
	 * Would remind the user, daysBefore days ahead of the licence's expiry, to renew it at
	 * purchaseUrl (or with the licence action). Does nothing: no licence is ever held.
	 */
	public static void checkRenewPrompt(Window parent, LicenseManager lm, String product, String purchaseUrl, String message,
	                                    Action licenseAction, int daysBefore, Runnable onClose)
	{
	}
}
