/*
 * Wraps the license manager as a lazily created singleton: getInstance builds one PathfinderLM on
 * its first call, synchronized so concurrent callers get the same object. startFromPrefs starts
 * any given manager with the three preference keys MerlinPrefs defines for the license directory,
 * server and server password.
 */
package common;

import java.util.Collections;
import java.util.Optional;

import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class PathfinderLM extends LicenseManager {
    private static PathfinderLM d_instance = null;

    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs) {
        return instance.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSESERVER_PROP, MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
    }

    public PathfinderLM() {
        super("Pathfinder", "<>", "2026.07", Optional.empty(), Collections.emptySet());
    }

    public static synchronized PathfinderLM getInstance() {
        if (d_instance == null)
            d_instance = new PathfinderLM();
        return d_instance;
    }
}
