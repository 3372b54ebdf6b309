package merlin.actions;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.importgeom.Import;

import thunderheadeng.io.KeyboardAcceleratorIO;

/**
 * The program's actions whose keyboard accelerators (hot keys) the user can set, by the names
 * under which they are kept in the hot key file.
 */
public class MerlinActionMap
{
	/** Where the program keeps its hot keys (the app-data folder), and the actions they are for. */
	public static class MerlinKeyboardAcceleratorIOHelper implements KeyboardAcceleratorIO.IHelper
	{
		private final MerlinApp d_app;

		public MerlinKeyboardAcceleratorIOHelper(MerlinApp app)
		{
			d_app = app;
		}

		@Override
		public File getHotKeyFile()
		{
			return new File(d_app.getAppDataDir(), "hotkeys.properties");
		}

		@Override
		public Map<String, Action> getActions()
		{
			Map<String, Action> actions = new LinkedHashMap<>();
			actions.put("New", New.UI_HOOK);
			actions.put("Open", Open.UI_HOOK);
			actions.put("Save", Save.UI_HOOK);
			actions.put("SaveAs", SaveAs.UI_HOOK);
			actions.put("Import", Import.UI_HOOK);
			actions.put("Screenshot", Screenshot.UI_HOOK);
			actions.put("Exit", Exit.UI_HOOK);
			actions.put("Undo", Undo.UI_HOOK_UNDO_MAJOR);
			actions.put("Redo", Undo.UI_HOOK_REDO_MAJOR);
			actions.put("Copy", Copy.UI_HOOK);
			actions.put("Paste", Paste.UI_HOOK);
			actions.put("Delete", Delete.UI_HOOK);
			actions.put("Find", FindAction.UI_HOOK);
			actions.put("Hide", Hide.UI_HOOK);
			actions.put("Show", Show.UI_HOOK);
			actions.put("ShowAll", ShowAll.UI_HOOK);
			actions.put("Rename", RenameAction.UI_HOOK);
			actions.put("Properties", EditProps.UI_HOOK);
			actions.put("Scenarios", EditObjects.UI_HOOK_SCENARIOS);
			actions.put("SimParams", EditSimParams.UI_HOOK);
			actions.put("RunSimulation", RunInferno.UI_HOOK_RUN);
			actions.put("ViewResults", Behemoth.UI_HOOK);
			return actions;
		}
	}
}
