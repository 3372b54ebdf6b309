package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/**
 * File, Open: asks to save a modified model, then loads a model file (.pth) in its place. A file
 * that cannot be read is reported and the current model is kept.
 */
public class Open extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(Open.class.getName());

	public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,ctrl O,Open a model"), UIHook.loadIcon("merlin/icons/open16.png"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (!app.promptSaveIfModified())
			return;
		File f = Save.chooseModelFile(app);
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getAbsoluteFile().getParent());
		open(app, md, f.getPath());
	}

	/** Loads the model file into md; a failure is reported to the user and leaves md as it was. */
	public static void open(MerlinApp app, MerlinData md, String path)
	{
		File file = new File(path).getAbsoluteFile();
		MerlinIO io = new MerlinIO();
		MerlinIO.OpenResult result;
		try
		{
			result = io.openModel(app.getActiveFrame(), file.getPath(), (progress, task) -> task.run(), MerlinOIS.DM_DEFAULT);
		}
		catch (CancelledException e)
		{
			return;
		}
		catch (IOException | MerlinIO.BadVersionException e)
		{
			LOGGER.log(Level.WARNING, e.toString(), e);
			app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not open file: %s%n%s"), file, e.getLocalizedMessage()));
			return;
		}
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			md.loadFrom(result.data);
			md.filename = file.getPath();
			md.modified = false;
			if (io.isTopologyResetNeeded())
				for (IEgressObj obj : md.floors.flatten(IEgressObj.class))
					md.topology.changed(obj);
		}
		if (!result.warnings.getWarnings().isEmpty() && app.getMainFrame() != null)
			showWarnings(app, result.warnings);
	}

	private static <W extends IWarning> void showWarnings(MerlinApp app, WarningReport<W> warnings)
	{
		new WarningDlg<>(app.getActiveFrame(), Intl.intl("Open Warnings"), Intl.intl("The model was opened with the following warnings:"),
				warnings, 0x10, WarningDlg.Severity.WARNING).doModal();
	}
}
