package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import common.io.FileUtil;

import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Export, Results Geometry: writes the model's geometry file that the 3D results viewer
 * shows with the results (the .geom file beside the results; Wavefront OBJ text, as ExportObj
 * writes it).
 */
public class WriteVis extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Results Geometry File...,-,Write the geometry file of the 3D results"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Path def = md.getNewFilePath("");
		File dir = (def.getParent() != null) ? def.getParent().toFile() : new File(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
		File init = FileUtil.getVisFn(dir, InfernoUtil.rootFn(def.getFileName().toString()), 1);
		guiJFXFileChooser chooser = new guiJFXFileChooser(init.getName(), init.getParent(), app.getActiveFrame(), false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("Results Geometry Files"), "*" + FileUtil.SUFFIX_GEOM) });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			ExportObj.writeObj(md, f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}
}
