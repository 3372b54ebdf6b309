package merlin.actions;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

/**
 * Results, View 3D Results. Stand-in for the external 3D results viewer, which is a separate
 * program not part of this build: it names the results and geometry files the viewer would open
 * (and whether they exist) instead of starting it.
 */
public class Behemoth extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(Behemoth.class.getName());

	public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.intl("View &3D Results...,-,View the 3D results of the simulation"), guiUtil.loadMerlinIcon("results3D16.png"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (md.filename == null)
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("The model has no results: save it and run the simulation first."),
					Intl.intl("No Results"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> dirs = new LinkedHashMap<>();
		try
		{
			for (ScenarioUtil.ScenarioVariationKey key : ScenarioUtil.streamVariations(md).toList())
				dirs.put(key, ScenarioUtil.getOutputDir(md, key.scenario(), key.variationIndex()));
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
			return;
		}
		ScenarioUtil.ScenarioVariationKey def = dirs.keySet().stream().filter(k -> k.scenario() == md.scenarios.getActive()).findFirst().orElse(null);
		runScenarioPicker(app, app.getActiveFrame(), dirs.keySet(), group -> group.iterator().next().scenario().getName(), dirs::get, def);
	}

	/** Would open the results file with the model geometry file in the results viewer. */
	public static void runBehemoth(MerlinApp app, String results, String vis)
	{
		String msg = String.format(Intl.intl("The 3D results viewer is a separate program, not part of this build. It would open:%n%s (%s)%n%s (%s)"),
				results, state(results), vis, state(vis));
		if (app.getPrefs().get(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET))
			msg += "\n" + Intl.intl("(through its socket connection, when it is already running)");
		LOGGER.info(msg);
		if (app.getMainFrame() == null)
			return;
		String text = msg;
		Runnable show = () -> JOptionPane.showMessageDialog(app.getActiveFrame(), text, Intl.intl("View 3D Results"), JOptionPane.INFORMATION_MESSAGE);
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	private static String state(String path)
	{
		return new File(path).exists() ? Intl.intl("found") : Intl.intl("not found");
	}

	/**
	 * Lets the user choose a run (first its scenario, described by describe from the scenario's
	 * runs, then the variation) and shows its results; def is chosen at first.
	 */
	public static <K> void runScenarioPicker(MerlinApp app, Window parent, Collection<K> keys, Function<Collection<K>, String> describe,
			Function<K, SimOutputDir> outputDir, K def)
	{
		Map<String, List<K>> byScenario = new LinkedHashMap<>();
		for (K key : keys)
			byScenario.computeIfAbsent(outputDir.apply(key).scenarioName(), s -> new ArrayList<>()).add(key);
		List<List<K>> groups = new ArrayList<>(byScenario.values());
		List<K> group = ResultsUtil.pickScenario(app.getData(), parent, groups, describe,
				groups.stream().filter(g -> g.contains(def)).findFirst().orElse(null), Intl.intl("View results of scenario:"));
		if (group == null)
			return;
		K key = ResultsUtil.pickScenario(app.getData(), parent, group, k -> {
			SimOutputDir d = outputDir.apply(k);
			return ScenarioUtil.formatScenarioAndVariation(d.scenarioName(), d.variationIndex(), d.variationCount());
		}, def, Intl.intl("View results of variation:"));
		if (key == null)
			return;
		SimOutputDir.Layout dir = outputDir.apply(key).current;
		runBehemoth(app, dir.getResultsFile().toString(), dir.visualizationFile().toString());
	}
}
