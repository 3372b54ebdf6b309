package merlin.gui;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

/**
 * Shows (without waiting) what the check for a newer version of the program found: the version
 * its source gives, or that no update information is available; the user may turn the check at
 * start-up on or off and, when shown at start-up, skip the version offered.
 */
public class CheckForUpdatesDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final JLabel d_msg = new JLabel(Intl.intl("Checking for updates..."));
	private final guiCheckBox d_checkOnStartup = new guiCheckBox(Intl.intl("Check for updates on startup"));
	private final guiCheckBox d_skip = new guiCheckBox(Intl.intl("Skip this version"));
	private String d_version;

	public CheckForUpdatesDlg(MerlinApp app, boolean onStartup, CompletableFuture<Supplier<String>> versionSource) {
		super(app.getMainFrame(), Intl.intl("Check for Updates"), 0x10);
		d_checkOnStartup.setSelected(app.getPrefs().get(MerlinPrefs.CHECK_VERSION_STARTUP));
		d_skip.setVisible(false);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(d_msg, 0);
		gb.addRow(d_skip, 0);
		gb.addRow(d_checkOnStartup, 0);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, d_checkOnStartup.isSelected());
				if (d_skip.isSelected() && (d_version != null)) {
					app.getPrefs().set(MerlinPrefs.SKIP_UPDATE, true);
					app.getPrefs().set(MerlinPrefs.SKIP_UPDATE_VERSION, d_version);
				}
			}
		});
		versionSource.thenAccept(src -> {
			String version = src.get();
			SwingUtilities.invokeLater(() -> {
				d_version = version;
				d_msg.setText((version != null) ? String.format(Intl.intl("Version %s is available."), version)
						: Intl.intl("No update information is available."));
				d_skip.setVisible(onStartup && (version != null));
				pack();
			});
		});
		doModeless();
	}
}
