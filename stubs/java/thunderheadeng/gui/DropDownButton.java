/*
 * Replacement of the maker's library class thunderheadeng.gui.DropDownButton, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Tool bar button that runs its first action when clicked, and offers all its actions in a menu
 * when its arrow is clicked (or on the popup trigger).
 */
public class DropDownButton extends JButton {
	private static final long serialVersionUID = 1L;

	private boolean d_onArrow;

	public DropDownButton(Action[] actions) {
		super(actions[0]);
		JPopupMenu menu = new JPopupMenu();
		for (Action a : actions) {
			menu.add(a);
		}
		// The popup trigger opens the menu as a component popup does.
		setComponentPopupMenu(menu);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				d_onArrow = (e.getX() > getWidth() - 12);
				if (d_onArrow) {
					menu.show(DropDownButton.this, 0, getHeight());
				}
			}
		});
		setIcon(new javax.swing.Icon() {
			private final javax.swing.Icon d_base = (javax.swing.Icon)actions[0].getValue(Action.SMALL_ICON);

			@Override
			public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
				if (d_base != null) {
					d_base.paintIcon(c, g, x, y);
				}
				int ax = x + getIconWidth() - 7, ay = y + getIconHeight() / 2 - 1;
				g.setColor(c.isEnabled() ? c.getForeground() : java.awt.Color.GRAY);
				g.fillPolygon(new int[] {ax, ax + 6, ax + 3}, new int[] {ay, ay, ay + 3}, 3);
			}

			@Override
			public int getIconWidth() {
				return ((d_base != null) ? d_base.getIconWidth() : 0) + 9;
			}

			@Override
			public int getIconHeight() {
				return Math.max((d_base != null) ? d_base.getIconHeight() : 0, 16);
			}
		});
	}

	/** A click on the arrow only opens the menu. */
	@Override
	protected void fireActionPerformed(ActionEvent e) {
		if (!d_onArrow) {
			super.fireActionPerformed(e);
		}
	}
}
