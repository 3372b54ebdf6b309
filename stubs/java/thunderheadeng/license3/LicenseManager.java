/*
 * Stand-in for the maker's licence manager, written from the project's calls. There is no
 * licence service here: it ALWAYS refuses. No key, setting, server, date or environment makes
 * startFromPrefs or isAuthorized answer true.
 */
package thunderheadeng.license3;

import java.util.Optional;
import java.util.Set;

import thunderheadeng.Intl;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** The licence of a product version: never authorized in this stand-in. */
public class LicenseManager
{
	private final String d_product;
	private final String d_version;

	/**
	 * @param product the product licensed
	 * @param hostId the machine identity the licence is bound to ("&lt;&gt;": any)
	 * @param version the licensed version, "yyyy.mm"
	 * @param server a fixed licence server, if any
	 * @param features the optional features asked for
	 */
	public LicenseManager(String product, String hostId, String version, Optional<String> server, Set<String> features)
	{
		d_product = product;
		d_version = version;
	}

	/**
	 * Would start the licence from the licence folder, server and server password settings.
	 * @return false: nothing is licensed
	 */
	public boolean startFromPrefs(TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> serverProp, TypedProp<String> serverPwdProp)
	{
		return false;
	}

	/** Always false. */
	public boolean isAuthorized()
	{
		return false;
	}

	/** A description of the licence state. */
	public String getDescription()
	{
		return String.format(Intl.intl("%s %s: not licensed (no licence service is available)."), d_product, d_version);
	}

	/** Releases the licence: nothing is held. */
	public void closeLM()
	{
	}
}
