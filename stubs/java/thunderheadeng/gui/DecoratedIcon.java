/*
 * Replacement of the maker's library class thunderheadeng.gui.DecoratedIcon, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * An icon with a small decoration drawn over its right side: at the top for SwingConstants.TOP,
 * else at the bottom.
 */
public class DecoratedIcon implements Icon {
	private final Icon d_icon;
	private final Icon d_decoration;
	private final int d_position;

	public DecoratedIcon(Icon icon, Icon decoration, int position) {
		d_icon = icon;
		d_decoration = decoration;
		d_position = position;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		d_icon.paintIcon(c, g, x, y);
		if (d_decoration != null) {
			int dx = x + getIconWidth() - d_decoration.getIconWidth();
			int dy = (d_position == SwingConstants.TOP) ? y : y + getIconHeight() - d_decoration.getIconHeight();
			d_decoration.paintIcon(c, g, dx, dy);
		}
	}

	@Override
	public int getIconWidth() {
		return d_icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return d_icon.getIconHeight();
	}
}
