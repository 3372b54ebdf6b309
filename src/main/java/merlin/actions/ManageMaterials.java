package merlin.actions;

import java.awt.Dialog;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;

/**
 * Model, Materials: the material library dialog of the model (new, imported, edited and removed
 * materials).
 */
public class ManageMaterials extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Ma&terials...,-,Manage the materials of the model"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		MaterialDlg dlg = new MaterialDlg(app.getMainFrame(), md.materials, null, false);
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.pack();
		dlg.setLocationRelativeTo(app.getActiveFrame());
		dlg.setVisible(true);
	}
}
