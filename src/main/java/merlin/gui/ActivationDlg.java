package merlin.gui;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import merlin.Intl;
import merlin.MerlinPrefs;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

/**
 * The licence dialog: says that the program is not licensed and offers the licence settings
 * (the licence folder, or a licence server and its password). Activate stores the settings and
 * starts the licence from them again; the dialog shows what the licence manager answers.
 */
public class ActivationDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final LicenseManager d_lm;
	private final guiTextField d_dir = new guiTextField();
	private final guiTextField d_server = new guiTextField();
	private final JPasswordField d_pwd = new JPasswordField(20);
	private final JLabel d_status = new JLabel();

	public ActivationDlg(JFrame owner, LicenseManager lm) {
		super(owner, Intl.intl("Activate License"), 0x10);
		d_lm = lm;
		TeciProps prefs = Application.getApp().getPrefs();
		d_dir.setText(prefs.get(MerlinPrefs.KEY_LICENSEDIR_PROP));
		d_server.setText(prefs.get(MerlinPrefs.KEY_LICENSESERVER_PROP));
		d_pwd.setText(prefs.get(MerlinPrefs.KEY_LICENSESERVERPWD_PROP));
		d_dir.setColumns(30);
		d_status.setText("<html>" + guiUtil.escapeHTML(lm.getDescription()) + "</html>");
		JButton activate = new JButton(Intl.intl("Activate"));
		activate.addActionListener(e -> activate());
		getActionPanel().add(activate, 0);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(new JLabel(Intl.intl("This copy of the program is not licensed.")), 0);
		gb.addRow(Intl.intl("License folder:"), d_dir, 1.0);
		gb.addRow(Intl.intl("License server:"), d_server, 1.0);
		gb.addRow(Intl.intl("Server password:"), d_pwd, 1.0);
		gb.addRow(d_status, 0);
	}

	/** Stores the settings entered and starts the licence from them; true when it is authorized. */
	boolean activate() {
		TeciProps prefs = Application.getApp().getPrefs();
		prefs.set(MerlinPrefs.KEY_LICENSEDIR_PROP, d_dir.getText().trim());
		prefs.set(MerlinPrefs.KEY_LICENSESERVER_PROP, d_server.getText().trim());
		prefs.set(MerlinPrefs.KEY_LICENSESERVERPWD_PROP, new String(d_pwd.getPassword()));
		boolean ok = d_lm.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSESERVER_PROP,
				MerlinPrefs.KEY_LICENSESERVERPWD_PROP) && d_lm.isAuthorized();
		d_status.setText("<html>" + guiUtil.escapeHTML(ok ? Intl.intl("The program is licensed.") : d_lm.getDescription()) + "</html>");
		if (ok) {
			dispose();
		}
		return ok;
	}
}
