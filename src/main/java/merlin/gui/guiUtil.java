package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.treeview.TVEntryPoint;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.image.IImage;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

/**
 * Static helpers of the program's windows: its icons, labels, combo boxes, error messages and
 * HTML texts.
 */
public class guiUtil {

	/** Folder (in the resources) of the program's icons. */
	private static final String ICON_DIR = "/merlin/icons/";

	private static final Map<String, ImageIcon> s_icons = new ConcurrentHashMap<>();

	/** The program's icon of the name, 16 pixels wide when its art is missing. */
	public static ImageIcon loadMerlinIcon(String name) {
		return loadMerlinIcon(name, 0);
	}

	/**
	 * The program's icon of the name, scaled to size pixels (0: its own size). An icon whose art
	 * is missing is a blank (transparent) image of that size, made once.
	 */
	public static ImageIcon loadMerlinIcon(String name, int size) {
		return s_icons.computeIfAbsent(name + "@" + size, k -> {
			URL url = guiUtil.class.getResource(ICON_DIR + name);
			int px = (size > 0) ? size : 16;
			if (url == null) {
				return new ImageIcon(new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB));
			}
			ImageIcon icon = new ImageIcon(url);
			return (size > 0) ? new ImageIcon(icon.getImage().getScaledInstance(px, px, Image.SCALE_SMOOTH)) : icon;
		});
	}

	/** The material's icons (its first texture image at w x h pixels, blank without one). */
	public static Icon[] getIconsAsync(Consumer<Icon[]> whenReady, Material mat, int w, int h, int options, thunderheadeng.gui.guiUtil.ImageFilter filter) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		List<IImage> images = mat.getImages();
		if ((images != null) && !images.isEmpty() && (images.get(0).getPixels() != null)) {
			img.getGraphics().drawImage(images.get(0).getPixels().getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		}
		return new Icon[] { new ImageIcon(img) };
	}

	/** A label with a tooltip. */
	public static guiLabel lbl(String text, String tooltip) {
		guiLabel lbl = new guiLabel(text);
		lbl.setToolTipText(tooltip);
		return lbl;
	}

	/** Sets a tooltip of several lines: the new lines of the text become line breaks. */
	public static void setLongTooltip(JComponent comp, String text) {
		comp.setToolTipText(encodeToHtmlLabel(text));
	}

	/** The text as an HTML label: its new lines become line breaks. */
	public static String encodeToHtmlLabel(String text) {
		if (text == null) {
			return null;
		}
		String body = text.startsWith("<html>") ? text.substring(6) : text;
		return "<html>" + body.replace("\n", "<br>");
	}

	/** The name and, as HTML tooltip, the description of a choice. */
	public static Pair<String, String> encodeToHtmlLabel(String name, String desc) {
		return new Pair<>(name, encodeToHtmlLabel(desc));
	}

	/** The name and the description of a choice, both as HTML labels. */
	public static Pair<String, String> encodeToHtmlLabels(String name, String desc) {
		return new Pair<>(encodeToHtmlLabel(name), encodeToHtmlLabel(desc));
	}

	/** Escapes the characters that HTML gives a meaning to. */
	public static String escapeHTML(Object text) {
		return (text == null) ? null : thunderheadeng.gui.guiUtil.escapeHTML(text.toString());
	}

	/** A combo box of the values, each shown with the label and tooltip (v1, v2) it is given. */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> labels, T... values) {
		return thunderheadeng.gui.guiUtil.newCombo(labels, values);
	}

	/** A combo box of the values, each shown with the label and tooltip (v1, v2) it is given. */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> labels, Collection<? extends T> values) {
		return newCombo(labels, (T[])values.toArray());
	}

	/** A combo box of two values, each shown with its label. */
	public static <T> guiComboBox<T> newCombo(T value1, String label1, T value2, String label2) {
		return newCombo(v -> new Pair<>(v.equals(value1) ? label1 : label2, null), value1, value2);
	}

	/**
	 * A combo box of the constants of the enum, shown by name and description when they are
	 * labeled, else by their toString; null shows as mixed.
	 */
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> type) {
		return newCombo(v -> (v == null) ? new Pair<>(Intl.intl("<mixed>"), null)
				: (v instanceof ILabeled l) ? new Pair<>(l.getName(), l.getDescription()) : new Pair<>(v.toString(), null),
				type.getEnumConstants());
	}

	/** Takes the action and item listeners off the combo box until restore puts them back. */
	public static IListenerStripper stripListeners(JComboBox<?> comp) {
		ActionListener[] actions = comp.getActionListeners();
		ItemListener[] items = comp.getItemListeners();
		for (ActionListener l : actions) {
			comp.removeActionListener(l);
		}
		for (ItemListener l : items) {
			comp.removeItemListener(l);
		}
		return () -> {
			for (ActionListener l : actions) {
				comp.addActionListener(l);
			}
			for (ItemListener l : items) {
				comp.addItemListener(l);
			}
		};
	}

	/** The targets are enabled while the source check box is selected. */
	public static void link(Component source, Component[] targets) {
		LinkStatus.link(source, targets);
	}

	/**
	 * Adds the actions to the tool bar as toggle buttons of which one is selected (the one whose
	 * action is selected).
	 */
	public static void addMEToolbarItems(JToolBar toolbar, Action... actions) {
		ButtonGroup group = new ButtonGroup();
		for (Action a : actions) {
			JToggleButton btn = new JToggleButton(a);
			if (btn.getIcon() != null) {
				btn.setHideActionText(true);
			}
			btn.setFocusable(false);
			group.add(btn);
			toolbar.add(btn);
		}
	}

	/**
	 * Shows a model object in a list or table cell as the model tree shows it: its name, icon (the
	 * cell is repainted when an icon loading later is ready) and font, grayed when it is hidden
	 * (with showHidden) or disabled (with showDisabled, also struck through). Other values are
	 * left as the renderer shows them.
	 */
	@SuppressWarnings("unchecked")
	public static <T, N extends IMerlinObj> void decorateCellRenderer(MerlinData md, Runnable repaint, Function<? super N, String> getName, T value,
			JLabel r, boolean isSelected, boolean cellHasFocus, boolean showHidden, boolean showDisabled) {
		if (!(value instanceof IMerlinObj)) {
			return;
		}
		N obj = (N)value;
		TVEntryPoint<N> tv = EntryPointFactory.get(obj).tvEntryPoint;
		r.setText(getName.apply(obj));
		r.setIcon(tv.getIcon(md, obj, icon -> repaint.run()));
		Font font = showDisabled ? tv.getFont(md, obj) : tv.getBaseFont(md, obj);
		if (font != null) {
			r.setFont(font);
		}
		if (!isSelected && ((showHidden && !tv.isVisible(md, obj)) || (showDisabled && !tv.isEnabled(md, obj)))) {
			r.setForeground(Color.GRAY);
		}
	}

	/** The value in the display unit of the unit type. */
	public static String format(UnitDouble value, int unitType) {
		return Global.format(value, UnitSystem.current().getUnit(unitType));
	}

	/** The file name without its extension (and with its folder). */
	public static String getFileNameNoExt(String filename) {
		int dot = filename.lastIndexOf('.');
		return (dot > filename.lastIndexOf(File.separatorChar) && dot > filename.lastIndexOf('/')) ? filename.substring(0, dot) : filename;
	}

	/**
	 * Shows an error message, with the exception's message, in front of the owner (a window or
	 * component, or the program, or null).
	 */
	public static void showError(Object owner, String title, String msg, Throwable t) {
		if (owner instanceof Component) {
			if (t != null) {
				t.printStackTrace();
			}
			javax.swing.JOptionPane.showMessageDialog((Component)owner, (t != null) ? msg + "\n" + t : msg, title, javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		else {
			thunderheadeng.gui.guiUtil.showError((Application)owner, title, msg, t);
		}
	}
}
