/*
 * Replacement of the maker's library class thunderheadeng.gui.TitleSeparator, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section title followed by a line. */
public class TitleSeparator extends JPanel {
	private static final long serialVersionUID = 1L;

	public TitleSeparator(String title) {
		super(new BorderLayout(6, 0));
		JLabel lbl = new JLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(java.awt.Font.BOLD));
		add(lbl, BorderLayout.WEST);
		JPanel line = new JPanel(new java.awt.GridBagLayout());
		line.setOpaque(false);
		line.add(new JSeparator(), new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		add(line, BorderLayout.CENTER);
	}
}
