/*
 * Replacement of the maker's library class thunderheadeng.gui.colorscheme.ColorButton, written
 * from the project's calls.
 */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.Intl;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiPanel;

/**
 * Button that shows a colour and lets the user choose another. Without a colour (e.g. for a
 * selection of several colours) it shows its text. A colour the user chooses is reported to the
 * observers.
 */
@SuppressWarnings("deprecation")
public class ColorButton extends JButton implements Modifiable {
	private static final long serialVersionUID = 1L;

	private final Observable d_observable = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private final int d_border;
	private Color d_color;
	private String d_text = "";
	private boolean d_modified;

	public ColorButton() {
		this(1);
	}

	/** The swatch is outlined with a line of the given width. */
	public ColorButton(int border) {
		d_border = border;
		addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
			if (c != null) {
				setColor(c);
				setModified(true);
				d_observable.notifyObservers(c);
			}
		});
		setColor(Color.WHITE);
	}

	public Color getColor() {
		return d_color;
	}

	/** Shows the colour; null shows the button's text instead. */
	public void setColor(Color color) {
		d_color = color;
		setIcon((color != null) ? new ColorIcon(color, 32, 12, d_border) : null);
		super.setText((color != null) ? "" : d_text);
	}

	@Override
	public void setText(String text) {
		d_text = (text != null) ? text : "";
		if (d_color == null) {
			super.setText(text);
		}
	}

	public void addObserver(Observer o) {
		d_observable.addObserver(o);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified) {
			guiPanel.setAncestorModified(this);
		}
	}
}
