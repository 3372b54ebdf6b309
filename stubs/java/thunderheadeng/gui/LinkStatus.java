/*
 * Replacement of the maker's library class thunderheadeng.gui.LinkStatus, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/** Links the enabled state of components to a check box or radio button. */
public class LinkStatus {
	/** The targets are enabled while the source button is selected. */
	public static void link(Component source, Component... targets) {
		AbstractButton src = (AbstractButton)source;
		Runnable update = () -> {
			for (Component t : targets) {
				t.setEnabled(src.isSelected());
			}
		};
		src.addItemListener(e -> update.run());
		update.run();
	}

	/** The targets are enabled while the source button is both selected and enabled. */
	public static void link2(Component source, Component... targets) {
		AbstractButton src = (AbstractButton)source;
		Runnable update = () -> {
			for (Component t : targets) {
				t.setEnabled(src.isSelected() && src.isEnabled());
			}
		};
		src.addItemListener(e -> update.run());
		src.addPropertyChangeListener("enabled", e -> update.run());
		update.run();
	}
}
