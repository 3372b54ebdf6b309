/*
 * Exports the simulator input files for scenarios and their Monte Carlo variations, plus a JSON
 * list of the simulations. `run` makes sure the model has a file name, sorts the scenarios and
 * calls `writeScenarios`. `writeScenarios` maps every variation to its output folder and writes
 * each input file inside a long task. Only after every input file is written does it write the
 * list. `writeCleanScript` reads such a list back and writes a batch file that deletes the listed
 * folders.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.montecarlo.SimulationInputList;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import inferno.sim.Param;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TaskProgress;

/**
 * File, Export, Simulation Input Files: writes the simulator's input file of every scenario (and
 * each of its Monte Carlo variations) into the folders a run would use, and the list of the
 * simulations (_simulations.json) in the model's output folder.
 */
public class WriteScenarios extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(WriteScenarios.class.getName());

	public static final UIHook UI_HOOK = new UIHook(new WriteScenarios(),
			Intl.intl("Simulation Input Files...,-,Write the simulator's input files of all scenarios and the list of simulations"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Every output path comes from `md.filename`, so an unsaved model is saved first, and
		// nothing is written when that save is cancelled or fails.
		if (md.filename == null && !Save.saveToFile(app, md, false))
			return;
		// The scenarios are copied into a new list because the flattened collection is only read
		// here, while `sort` needs a list it can reorder.
		List<Scenario> scenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
		scenarios.sort(ScenarioUtil.SCENARIO_SORTER);
		try
		{
			Path list = writeScenarios(app, md, scenarios);
			LOGGER.info("Wrote " + list);
			// The confirmation is shown only when a main frame exists, so a run without a window
			// just logs the path.
			if (app.getMainFrame() != null)
				JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("The simulation input files were written beside:%n%s"), list),
						Intl.intl("Export Simulation Input Files"), JOptionPane.INFORMATION_MESSAGE);
		}
		catch (CancellationException e)
		{
			// cancelled by the user
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Could not write the simulation input files."), e);
		}
	}

	/** Writes the input files of the scenarios and the simulation list; returns the list's path. */
	public static Path writeScenarios(MerlinApp app, MerlinData md, Collection<Scenario> scenarios) throws IOException
	{
		// The keys cover every scenario in the model, not only the ones passed in, and the
		// `LinkedHashMap` keeps them in scenario order, then variation index.
		Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> outputDirs = new LinkedHashMap<>();
		for (Scenario scenario : md.scenarios.flatten(Scenario.class))
		{
			int count = ScenarioUtil.getVariationCount(md, scenario);
			for (int i = 0; i < count; i++)
				outputDirs.put(new ScenarioUtil.ScenarioVariationKey(scenario, i, count), ScenarioUtil.getOutputDir(md, scenario, i));
		}
		// If `rootFn` gives "house" for `/work/house.m`, then `root` is `/work/house` and the list
		// is `/work/house/house_simulations.json`.
		Path base = Path.of(InfernoUtil.rootFn(md.filename));
		Path root = Path.of(md.filename).toAbsolutePath().getParent().resolve(base);
		Path listFile = root.resolve(base + "_simulations.json");
		// A lambda cannot assign a local variable, so the first `IOException` is kept in this
		// one-element array and rethrown once the long task has ended.
		IOException[] failure = { null };
		MerlinUtil.execLongTaskNoThrow(app.getActiveFrame(), Intl.intl("Writing Simulation Input Files"), new TaskProgress(), () -> {
			ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, index, count, prevActive) -> {
				MonteCarloVariationGenerator.generateVariations(md, (variation, variations, errors) -> {
					// The key must match the one built above, so `variations` must equal the count
					// `getVariationCount` gave for this scenario.
					SimOutputDir.Layout dir = outputDirs.get(new ScenarioUtil.ScenarioVariationKey(scenario, variation, variations)).current;
					try
					{
						File outDir = dir.outputDir().toFile();
						Files.createDirectories(outDir.toPath());
						Param p = InfernoUtil.mkInfernoParam(app, md, outDir, dir.outputFileBasename().toString(), dir.sharedOutputFileBasename().toString(),
								listFile.toFile(), variations, false);
						InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, errors, EmptyTaskProgress.INSTANCE);
						WriteMesh.writeInputFile(md, outDir, dir.outputFileBasename().toString(), kb, p, variation == 0, EmptyTaskProgress.INSTANCE);
						return true;
					}
					catch (IOException e)
					{
						failure[0] = e;
						return false;
					}
				});
				// Once a failure is recorded, the scenario callback returns false instead of true.
				return failure[0] == null;
			});
			return null;
		});
		if (failure[0] != null)
			throw failure[0];
		// The list is written only after every input file was written without error.
		writeSimulationList(new SimulationInputList(md, scenarios, root, outputDirs), listFile);
		return listFile;
	}

	/**
	 * Writes the list of simulations: for each its scenario, variation, output folder (relative to
	 * the list's folder), file base name and whether the run simulates it.
	 */
	@SuppressWarnings("unchecked")
	public static void writeSimulationList(SimulationInputList list, Path file) throws IOException
	{
		JSONArray sims = new JSONArray();
		for (SimulationInputList.Simulation s : list.getSimulations())
		{
			JSONObject o = new JSONObject();
			o.put("scenario", s.scenario());
			o.put("variationIndex", s.variationIndex());
			o.put("variationCount", s.variationCount());
			// Separators become '/', so the list reads the same on every platform;
			// `writeCleanScript` turns them back into '\'.
			o.put("outputDir", s.outputDir().toString().replace(File.separatorChar, '/'));
			o.put("basename", s.basename());
			o.put("run", s.run());
			sims.add(o);
		}
		JSONObject root = new JSONObject();
		root.put("simulations", sims);
		// Creates the list's folder if needed, then writes the list over any earlier one.
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.writeString(file, root.toJSONString(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a Windows batch file that deletes the output folders of the simulations in the list
	 * (a file in the script's folder) and the list itself.
	 */
	public static void writeCleanScript(Path script, String simulationListFile, String installDir) throws IOException
	{
		JSONArray sims;
		try (Reader in = Files.newBufferedReader(script.resolveSibling(simulationListFile), StandardCharsets.UTF_8))
		{
			sims = (JSONArray)((JSONObject)new JSONParser().parse(in)).get("simulations");
		}
		catch (ParseException e)
		{
			// The parse error is wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
		try (PrintWriter out = new PrintWriter(script.toFile(), StandardCharsets.UTF_8))
		{
			// The lines end in CRLF. `chcp 65001` makes the console read the UTF-8 file correctly,
			// and `cd /d "%~dp0"` makes the relative folder paths resolve from the script's
			// folder.
			out.print("@echo off\r\nchcp 65001 >nul\r\nrem Deletes the simulation results listed in " + simulationListFile + "\r\ncd /d \"%~dp0\"\r\n");
			for (Object sim : sims)
			{
				// Every '%' is doubled because batch files expand it, so a folder "run%1" is
				// written as "run%%1".
				String dir = ((String)((JSONObject)sim).get("outputDir")).replace('/', '\\').replace("%", "%%");
				// An entry with an empty `outputDir` produces no delete line.
				if (!dir.isEmpty())
					out.print("if exist \"" + dir + "\" rmdir /s /q \"" + dir + "\"\r\n");
			}
			out.print("del /q \"" + simulationListFile.replace("%", "%%") + "\"\r\n");
			// `PrintWriter` does not throw on write errors, so `checkError` is the only way a
			// failed write is reported.
			if (out.checkError())
				throw new IOException("Could not write file: " + script);
		}
	}
}
