/*
 * Replacement of the maker's library class thunderheadeng.gui.HTMLBtn, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

/** Button whose text is HTML; it wraps unless wrapping is turned off. */
public class HTMLBtn extends JButton {
	private static final long serialVersionUID = 1L;

	private boolean d_wrap = true;
	private int d_prefWidth = -1;
	private String d_text;

	public HTMLBtn(String text) {
		setText(text);
	}

	@Override
	public void setText(String text) {
		d_text = text;
		if (text == null) {
			super.setText(null);
			return;
		}
		super.setText(d_wrap ? "<html>" + text + "</html>" : "<html><nobr>" + text + "</nobr></html>");
	}

	public void setWrapEnabled(boolean wrap) {
		d_wrap = wrap;
		setText(d_text);
	}

	/** Fixes the preferred width; the height still follows the text. */
	public void setPreferredWidth(int width) {
		d_prefWidth = width;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d_prefWidth > 0) {
			d.width = d_prefWidth;
		}
		return d;
	}
}
