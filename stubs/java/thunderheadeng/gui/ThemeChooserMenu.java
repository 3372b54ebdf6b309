/*
 * Replacement of the maker's library class thunderheadeng.gui.ThemeChooserMenu, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Switches the look and feel (the FlatLaf themes among them). */
public class ThemeChooserMenu {
	private static final Logger LOGGER = Logger.getLogger(ThemeChooserMenu.class.getName());

	/** Makes the named look and feel the current one, if it isn't already, and updates the windows. */
	public static void updateUIKeys(String lafClassName) {
		LookAndFeel current = UIManager.getLookAndFeel();
		if ((current != null) && current.getClass().getName().equals(lafClassName)) {
			return;
		}
		try {
			UIManager.setLookAndFeel(lafClassName);
			for (Window w : Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(w);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Look and feel not available: " + lafClassName, e);
		}
	}
}
