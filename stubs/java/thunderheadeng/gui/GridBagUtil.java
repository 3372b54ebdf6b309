/*
 * Replacement of the maker's library class thunderheadeng.gui.GridBagUtil, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** Adds components to a GridBagLayout container with all their constraints given. */
public class GridBagUtil {
	public static void add(Container cont, Component comp, int gridx, int gridy, int gridwidth, int gridheight,
			int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		cont.add(comp, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0));
	}

	/** Adds a glue to the right of the container's columns that takes the spare width. */
	public static void addHorizontalGlue(Container cont) {
		int maxCol = 0;
		GridBagLayout layout = (GridBagLayout)cont.getLayout();
		for (Component c : cont.getComponents()) {
			GridBagConstraints gbc = layout.getConstraints(c);
			maxCol = Math.max(maxCol, gbc.gridx + Math.max(gbc.gridwidth, 1));
		}
		add(cont, Box.createHorizontalGlue(), maxCol, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
	}
}
