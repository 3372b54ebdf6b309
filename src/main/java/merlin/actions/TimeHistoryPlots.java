/*
 * Two menu actions that open a 2D plot window of door flow rates or room usage from simulation
 * output. Both are Results2DOp instances, set up with a CSV suffix, a map from a base file to the
 * data file, and a plot-mode chooser. run builds the window, asks which scenario and variation to
 * plot, resolves a default file through that output directory, and shows the window at two thirds
 * of the main frame's size. CharsetMap tells the window which charset to read a CSV with, based on
 * the version of the matching results file.
 */
package merlin.actions;

import common.io.FileUtil;
import common.io.pfr.PFRFile;
import common.io.pfr.PFRReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;

import thunderheadeng.util.Nullable;
import thunderheadeng.util.TeciProps;

public class TimeHistoryPlots
{

	public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(), Intl.intl("View Door &Flow Rates...") + ",-," + Intl.intl("View Door Flow Rates..."),
			guiUtil.loadMerlinIcon("results2D16.gif"));
	public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(), Intl.intl("View Room &Usage...") + ",-," + Intl.intl("View Room Usage..."),
			guiUtil.loadMerlinIcon("results2D16.gif"));

	private static class Results2DOp extends AMerlinOp
	{
		private final String d_fnSuffix;
		private final Function<File, File> d_fnMap;
		private final Function<Plot2dDlg, Plot2dDlg.IMode> d_modeMap;

		public Results2DOp(String fnSuffix, Function<File, File> fnMap, Function<Plot2dDlg, Plot2dDlg.IMode> modeMap)
		{
			d_fnSuffix = fnSuffix;
			d_fnMap = fnMap;
			d_modeMap = modeMap;
		}

		/**
		 * Reduces the path to its root name with InfernoUtil.rootFn and applies the data-file
		 * mapping in the same directory; a null path gives null.
		 */
		private File getDefaultFile(String pthFilename)
		{
			if (pthFilename != null)
			{
				File f = new File(pthFilename);
				String rootFn = InfernoUtil.rootFn(f.getPath());
				return d_fnMap.apply(new File(f.getParentFile(), rootFn));
			}
			return null;
		}

		private File pickScenarioDefaultFile(MerlinApp app, MerlinData md)
		{
			try
			{
				// An unsaved model has no output directory, so the window opens with no default
				// file.
				if (md.filename == null) return null;

				List<ScenarioUtil.ScenarioVariationKey> keys = ScenarioUtil.streamVariations(md).toList();
				// The active scenario's first variation, index 0 of 1, is offered as the default
				// choice.
				ScenarioUtil.ScenarioVariationKey choice = ResultsUtil.pickScenario(md, app.getMainFrame(), keys, ScenarioUtil.ScenarioVariationKey::toString,
						new ScenarioUtil.ScenarioVariationKey(md.scenarios.getActive(), 0, 1), Intl.intl("Plot results for scenario:"));
				if (choice == null) return null;

				SimOutputDir outDir = ScenarioUtil.getOutputDir(md, choice.scenario(), choice.variationIndex());
				// Both an empty Optional and a Nullable holding null end up as null.
				Optional<Nullable<File>> result = ResultsUtil.promptLegacyFile(app.getMainFrame(), outDir, (dir) -> getDefaultFile(dir.getFilePath(Path.of(".pth")).toString()));
				return result.map(fileNullable -> fileNullable.val).orElse(null);
			}
			catch (IOException e)
			{
				guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
				return null;
			}
		}

		@Override
		public void run(MerlinApp app, MerlinData md)
		{
			Plot2dDlg plotPanel = new Plot2dDlg(new CharsetMap(d_fnSuffix));
			app.addFrame(plotPanel);
			// The mode is taken from the window's own modes, so it is set after construction and
			// before open.
			plotPanel.setMode(d_modeMap.apply(plotPanel));
			// pickScenarioDefaultFile returns null for an unsaved model, a cancelled choice or an
			// IO error, and that null is passed to open unchanged.
			plotPanel.open(app, md, pickScenarioDefaultFile(app, md));
			showDlg(app, plotPanel);
		}
	}

	private static class RoomUsage extends Results2DOp
	{
		public RoomUsage()
		{
			super("_rooms.csv", (f) -> FileUtil.getNodesFn(f.getParentFile(), f.getName()), (dlg) -> dlg.getCountMode());
		}
	}

	private static class DoorFlow extends Results2DOp
	{
		public DoorFlow()
		{
			super("_doors.csv", (f) -> FileUtil.getDoorsFn(f.getParentFile(), f.getName()), (dlg) -> dlg.getFlowRateMode());
		}
	}

	private static class CharsetMap implements Function<File, Optional<Charset>>
	{
		private final String d_suffix;

		public CharsetMap(String inputSuffix)
		{
			d_suffix = inputSuffix;
		}

		@Override
		public Optional<Charset> apply(File t)
		{
			String name = t.getName();
			if (name.endsWith(d_suffix))
			{
				String modelName = (name.substring(0, name.length() - d_suffix.length()));
				File pfrFile = FileUtil.getResultsFn(t.getParentFile(), modelName);
				if (pfrFile.exists())
				{
					try
					{
						TeciProps pfr = PFRReader.read(pfrFile);
						PFRFile.Version ver = PFRReader.getVersion(pfr);
						if (ver.compareTo(PFRFile.Version.V01) < 0)
						{
							return Optional.empty();
						}
					}
					catch (Throwable e)
					{
					}
				}
			}
			return Optional.of(StandardCharsets.UTF_8);
		}
	}

	private static void showDlg(MerlinApp app, Plot2dDlg plotPanel)
	{
		JFrame mainFrame = app.getMainFrame();
		// Integer division: a 1200x900 main frame gives an 800x600 plot window.
		plotPanel.setSize(mainFrame.getWidth() * 2 / 3, mainFrame.getHeight() * 2 / 3);
		plotPanel.setLocationRelativeTo(app.getMainFrame());
		plotPanel.setVisible(true);
	}
}
