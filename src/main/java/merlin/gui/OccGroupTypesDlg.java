package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

/** The dialog that edits the model's movement group templates. */
public class OccGroupTypesDlg extends ObjectsDlg<OccGroupTypeObj> {
	private static final long serialVersionUID = 1L;

	public OccGroupTypesDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Movement Group Templates"));
		setEditor(new OccGroupsPanel());
	}
}
