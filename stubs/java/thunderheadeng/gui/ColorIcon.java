/*
 * Replacement of the maker's library class thunderheadeng.gui.ColorIcon, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Icon of one colour, with an outline of the given width. */
public class ColorIcon implements Icon {
	private final Color d_color;
	private final int d_width;
	private final int d_height;
	private final int d_border;

	public ColorIcon(Color color, int width, int height, int border) {
		d_color = color;
		d_width = width;
		d_height = height;
		d_border = border;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(d_color);
		g.fillRect(x, y, d_width, d_height);
		if (d_border > 0) {
			g.setColor(Color.DARK_GRAY);
			for (int i = 0; i < d_border; i++) {
				g.drawRect(x + i, y + i, d_width - 1 - 2 * i, d_height - 1 - 2 * i);
			}
		}
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
