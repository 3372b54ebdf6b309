/*
 * Replacement of the maker's library class thunderheadeng.gui.guiDialog, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import thunderheadeng.Intl;

/**
 * Dialog with a content pane (the dialog pane) above a row of buttons. The buttons are chosen by
 * flags: 0x1 OK, 0x2 Apply, 0x8 Cancel, 0x10 Close. OK and Apply first validate the entry. OK,
 * Cancel and Close close the dialog; the flag of the button that closed it is its status (0 when
 * the window was closed).
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	private static final int OK = 0x1;
	private static final int APPLY = 0x2;
	private static final int CANCEL = 0x8;
	private static final int CLOSE = 0x10;

	private final guiPanel d_pane = new guiPanel();
	private final JPanel d_actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private boolean d_modified;
	private int d_status;

	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		getContentPane().add(d_pane, BorderLayout.CENTER);
		getContentPane().add(d_actionPanel, BorderLayout.SOUTH);

		addButton(buttons, OK, Intl.intl("OK"), l -> l.okPressed(), true, true);
		addButton(buttons, APPLY, Intl.intl("Apply"), l -> l.applyPressed(), true, false);
		addButton(buttons, CANCEL, Intl.intl("Cancel"), l -> l.cancelPressed(), false, true);
		addButton(buttons, CLOSE, Intl.intl("Close"), l -> l.closePressed(), false, true);
		if (d_buttons.containsKey(OK)) {
			getRootPane().setDefaultButton(d_buttons.get(OK));
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				d_listeners.forEach(l -> l.closePressed());
			}
		});
	}

	private void addButton(int buttons, int flag, String text, Consumer<DlgListener> event, boolean validate, boolean close) {
		if ((buttons & flag) == 0) {
			return;
		}
		JButton btn = new JButton(text);
		btn.addActionListener(e -> {
			if (validate && !validateData(true, true)) {
				return;
			}
			d_listeners.forEach(event);
			if (close) {
				d_status = flag;
				dispose();
			}
		});
		d_buttons.put(flag, btn);
		d_actionPanel.add(btn);
	}

	public guiPanel getDialogPane() {
		return d_pane;
	}

	/** The panel that holds the buttons. */
	public JPanel getActionPanel() {
		return d_actionPanel;
	}

	/** The button of the flag, or null. */
	public JButton getButton(int flag) {
		return d_buttons.get(flag);
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	/** Shows the dialog and waits until it is closed; returns the status. */
	public int doModal() {
		d_status = 0;
		setModalityType(ModalityType.APPLICATION_MODAL);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return d_status;
	}

	/** Shows the dialog without waiting. */
	public void doModeless() {
		d_status = 0;
		setModalityType(ModalityType.MODELESS);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** The flag of the button that closed the dialog; 0 when the window was closed. */
	public int getStatus() {
		return d_status;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (!modified) {
			guiPanel.clearModified(getContentPane());
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return guiPanel.validateAll(getContentPane(), showWarn, allowModify);
	}

	public void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/** Gives the focus back to the field that had it, once the events in hand are done. */
	public void requestFocusHack() {
		Component c = getMostRecentFocusOwner();
		if (c != null) {
			SwingUtilities.invokeLater(() -> c.requestFocusInWindow());
		}
	}
}
