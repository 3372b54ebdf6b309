/*
 * Replacement of the maker's library class thunderheadeng.gui.GridBagHelper, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

import thunderheadeng.gui.value.IValEditor;

/**
 * Lays out a panel in rows with a GridBagLayout. The items of a row are placed left to right:
 * a Component as it is, a String as a label, an IValEditor through its own add. The items that
 * follow a component change its cell: a Double its horizontal weight, a double[] its horizontal
 * and vertical weights, an Integer its width in columns (0 = the rest of the row), an int[] its
 * width and height, a Fill its fill. A component with weight fills its cell in that direction.
 */
public class GridBagHelper {

	public enum Fill {
		HORIZONTAL
	}

	/** Width of a cell that takes the rest of its row. */
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	/** Space above each row but the first, in pixels. */
	public int rowSpace = 4;

	/** Space left of each column but the first, in pixels. */
	public int colSpace = 6;

	private static final int INDENT = 16;

	private final Container d_panel;
	private final GridBagLayout d_layout;
	private int d_row;
	private int d_col;
	private int d_indent;
	private final Deque<int[]> d_spacings = new ArrayDeque<>();
	private Component d_last;
	private GridBagConstraints d_lastGbc;

	public GridBagHelper(Container panel) {
		this(panel, false);
	}

	/** With border, the panel gets an empty border around its rows. */
	public GridBagHelper(Container panel, boolean border) {
		d_panel = panel;
		if (panel.getLayout() instanceof GridBagLayout) {
			d_layout = (GridBagLayout)panel.getLayout();
		}
		else {
			d_layout = new GridBagLayout();
			panel.setLayout(d_layout);
		}
		if (border) {
			addBorder(6, 6, 6, 6);
		}
	}

	public Container getPanel() {
		return d_panel;
	}

	public int getCurrentRow() {
		return d_row;
	}

	public void addBorder(int top, int left, int bottom, int right) {
		((JComponent)d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	public void indent() {
		d_indent++;
	}

	public void unindent() {
		d_indent = Math.max(0, d_indent - 1);
	}

	/** Sets the spacings for the rows that follow, until popSpacing. */
	public void pushSpacing(int colSpace, int rowSpace) {
		d_spacings.push(new int[] {this.colSpace, this.rowSpace});
		this.colSpace = colSpace;
		this.rowSpace = rowSpace;
	}

	public void popSpacing() {
		int[] s = d_spacings.pop();
		colSpace = s[0];
		rowSpace = s[1];
	}

	/** Adds the items to the current row. */
	public void add(Object... items) {
		for (Object item : items) {
			if (item instanceof Component) {
				place((Component)item);
			}
			else if (item instanceof String) {
				place(new guiLabel((String)item));
			}
			else if (item instanceof IValEditor) {
				((IValEditor<?>)item).add(this);
			}
			else if (item instanceof Double) {
				d_lastGbc.weightx = (Double)item;
				update();
			}
			else if (item instanceof double[]) {
				d_lastGbc.weightx = ((double[])item)[0];
				d_lastGbc.weighty = ((double[])item)[1];
				update();
			}
			else if (item instanceof Integer) {
				d_lastGbc.gridwidth = (Integer)item;
				update();
			}
			else if (item instanceof int[]) {
				d_lastGbc.gridwidth = ((int[])item)[0];
				d_lastGbc.gridheight = ((int[])item)[1];
				update();
			}
			else if (item == Fill.HORIZONTAL) {
				d_lastGbc.fill = GridBagConstraints.HORIZONTAL;
				d_layout.setConstraints(d_last, d_lastGbc);
			}
		}
	}

	/** Adds the items as a row of their own. */
	public void addRow(Object... items) {
		add(items);
		nextRow();
	}

	/** Adds a row one step further indented than the current rows. */
	public void addIdentRow(Object... items) {
		indent();
		addRow(items);
		unindent();
	}

	/** Adds the item as a row of its own that takes the whole width. */
	public void addFilledRow(Object item) {
		add(item, 1.0, REMAINING);
		nextRow();
	}

	public void nextRow() {
		if (d_col > 0) {
			d_row++;
		}
		d_col = 0;
	}

	/** Ends the layout: the space left over goes below and right of the rows. */
	public void finalizeRows() {
		nextRow();
		add(Box.createGlue(), new double[] {1.0, 1.0}, REMAINING);
		nextRow();
	}

	private void place(Component comp) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = d_col++;
		gbc.gridy = d_row;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets((d_row > 0) ? rowSpace : 0, (gbc.gridx == 0) ? d_indent * INDENT : colSpace, 0, 0);
		d_panel.add(comp, gbc);
		d_last = comp;
		d_lastGbc = gbc;
	}

	/** Gives the last component the fill its weights imply. */
	private void update() {
		if ((d_lastGbc.weightx > 0) && (d_lastGbc.weighty > 0)) {
			d_lastGbc.fill = GridBagConstraints.BOTH;
		}
		else if (d_lastGbc.weighty > 0) {
			d_lastGbc.fill = GridBagConstraints.VERTICAL;
		}
		else if (d_lastGbc.weightx > 0) {
			d_lastGbc.fill = GridBagConstraints.HORIZONTAL;
		}
		d_layout.setConstraints(d_last, d_lastGbc);
	}
}
