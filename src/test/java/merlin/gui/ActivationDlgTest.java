/*
 * Fills the licence dialog's three text fields with two sets of entries, calls activate after
 * each, and checks that the manager stays unauthorized while the preferences take the first two
 * fields.
 */
package merlin.gui;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.app;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;

/** The licence dialog stores the settings entered, and the licence stays refused whatever they are. */
class ActivationDlgTest
{
	@Test
	void licenceStaysRefusedWhateverIsEntered()
	{
		MerlinApp app = app();
		LicenseManager lm = new LicenseManager("Program", "<>", "2026.07", Optional.empty(), Set.of());
		ActivationDlg dlg = new ActivationDlg(null, lm);
		List<JTextComponent> flds = all(dlg.getContentPane(), JTextComponent.class);
		assertEquals(3, flds.size());
		// The first entry fills only the first field and the second only the last two, so each
		// preference key is seen both set and emptied.
		for (String[] entry : new String[][] { { "licences", "", "" }, { "", "licence-host:5053", "secret" } })
		{
			for (int i = 0; i < 3; i++)
				flds.get(i).setText(entry[i]);
			assertFalse(dlg.activate());
			assertFalse(lm.isAuthorized());
			assertEquals(entry[0], app.getPrefs().get(MerlinPrefs.KEY_LICENSEDIR_PROP));
			assertEquals(entry[1], app.getPrefs().get(MerlinPrefs.KEY_LICENSESERVER_PROP));
		}
		dlg.dispose();
	}
}
