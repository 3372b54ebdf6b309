package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Save: writes the model to its file, asking for a file name when it has none.
 */
public class Save extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(Save.class.getName());

	static final FileChooser.ExtensionFilter PTH_FILTER = new FileChooser.ExtensionFilter(Intl.intl("Model Files"), "*.pth");

	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,ctrl S,Save the model"), UIHook.loadIcon("merlin/icons/save16.png"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		saveToFile(app, md, false);
	}

	/**
	 * Saves the model, to a newly chosen file when saveAs is set or the model has none. Returns
	 * false when the user cancels or the file cannot be written (which is reported).
	 */
	public static boolean saveToFile(MerlinApp app, MerlinData md, boolean saveAs)
	{
		String path = md.filename;
		if (saveAs || path == null)
		{
			File dir = (path != null) ? new File(path).getAbsoluteFile().getParentFile() : null;
			guiJFXFileChooser chooser = new guiJFXFileChooser((path != null) ? new File(path).getName() : null,
					(dir != null) ? dir.getPath() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, false, false,
					new FileChooser.ExtensionFilter[] { PTH_FILTER });
			File f = chooser.showSaveDialog();
			if (f == null)
				return false;
			if (f.exists() && JOptionPane.showConfirmDialog(app.getActiveFrame(), String.format(Intl.intl("%s already exists.\nDo you want to replace it?"), f.getName()),
					Intl.intl("Save As"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
			path = f.getAbsolutePath();
		}
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			MerlinIO.writeModel(path, md);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, e.toString(), e);
			app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s%n%s"), path, e.getLocalizedMessage()));
			return false;
		}
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			md.filename = path;
			md.modified = false;
			md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
			md.getEvents().changed(md, MerlinData.MODEL_SAVED);
		}
		return true;
	}

	/** The file the user picks to open, or null. */
	static File chooseModelFile(MerlinApp app)
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, true, false,
				new FileChooser.ExtensionFilter[] { PTH_FILTER });
		List<File> files = chooser.showOpenMultipleDialog();
		return (files == null || files.isEmpty()) ? null : files.get(0);
	}
}
