/*
 * Stand-in for the maker's update-check service, written from the project's calls. There is no
 * update server: the version source never has information, so no update is ever offered and
 * nothing goes over the network.
 */
package thunderheadeng.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import thunderheadeng.license3.LicenseManager;

/** The check for a newer release of the program. */
public final class VersionUtil
{
	private static final Logger LOGGER = Logger.getLogger(VersionUtil.class.getName());

	private VersionUtil() {}

	/**
	 * The source of the newest released version for the licensed product: it gives the version
	 * text, or null when no update information is available (always, in this stand-in).
	 */
	public static Supplier<String> getVersionSupplier(LicenseManager lm)
	{
		return () -> null;
	}

	/**
	 * Would check for an update at start-up when the checkPref setting asks for it, and offer a
	 * newer version (unless skipped) with the dialog that showUpdate makes. The version source of
	 * this stand-in never has information, so it only says so.
	 */
	public static void checkForUpdatesOnStartup(String product, TeciProps prefs, TypedProp<Boolean> checkPref,
	                                            TypedProp<Boolean> skipPref, TypedProp<String> skipVersionPref,
	                                            Supplier<String> versionSource, Function<Supplier<String>, ?> showUpdate,
	                                            Consumer<Boolean> setCheckOnStartup)
	{
		if (prefs.get(checkPref))
			LOGGER.info(product + ": no update information is available.");
	}
}
