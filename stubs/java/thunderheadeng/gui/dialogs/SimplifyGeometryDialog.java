/*
 * Replacement of the maker's library class thunderheadeng.gui.dialogs.SimplifyGeometryDialog,
 * written from the project's calls.
 */
package thunderheadeng.gui.dialogs;

import javax.swing.JFrame;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;

/** Asks for the settings of the simplification of imported geometry. */
public class SimplifyGeometryDialog extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final guiDoubleField d_tolerance;

	public SimplifyGeometryDialog(JFrame owner, SharedGeomSimplifier.Params params) {
		// buttons OK (1) and Cancel (8)
		super(owner, Intl.intl("Simplify Geometry"), 9);
		d_tolerance = new guiDoubleField(params.vertexTolerance());
		d_tolerance.setColumns(8);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Merge vertices closer than:"), d_tolerance, 1.0);
		gb.finalizeRows();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (d_tolerance.getValue() < 0) {
			if (showWarn) {
				showMessageBox(Intl.intl("The tolerance can't be negative."));
			}
			return false;
		}
		return true;
	}

	/** The settings entered. */
	public SharedGeomSimplifier.Params getParams() {
		return new SharedGeomSimplifier.Params(d_tolerance.getValue());
	}
}
