/*
 * A dialog for the model's occupant profiles, titled Edit Profiles, whose editing is done by a
 * ProfilesPanel built from this dialog and its labels.
 */
package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.UnitSystem;

/** The dialog that edits the model's occupant profiles. */
public class ProfilesDlg extends ObjectsDlg<OccProfile> {
	private static final long serialVersionUID = 1L;

	public ProfilesDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Profiles"));
		setEditor(new ProfilesPanel(this, getLabels()));
	}
}
