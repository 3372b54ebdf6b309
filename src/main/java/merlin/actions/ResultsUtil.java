package merlin.actions;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.scenario.SimOutputDir;

import thunderheadeng.util.Nullable;

/**
 * Helpers of the results commands: choosing the scenario (or run) whose results to show, and
 * finding its results file.
 */
public class ResultsUtil
{
	/**
	 * Lets the user choose one of the keys (by their descriptions), def chosen at first; a single
	 * key is chosen without asking. Null when there are none or the user cancels.
	 */
	public static <K> K pickScenario(MerlinData md, Window parent, List<K> keys, Function<? super K, String> describe, K def, String message)
	{
		if (keys.size() <= 1)
			return keys.isEmpty() ? null : keys.get(0);
		String[] labels = keys.stream().map(describe).toArray(String[]::new);
		int init = Math.max(0, keys.indexOf(def));
		Object choice = JOptionPane.showInputDialog(parent, message, Intl.intl("Choose Results"), JOptionPane.QUESTION_MESSAGE, null, labels, labels[init]);
		if (choice == null)
			return null;
		return keys.get(List.of(labels).indexOf(choice));
	}

	/**
	 * The results file of the run that fileOf names in its output folder; empty (after telling
	 * the user) when it does not exist.
	 */
	public static Optional<Nullable<File>> promptLegacyFile(Window parent, SimOutputDir outDir, Function<SimOutputDir.Layout, File> fileOf)
	{
		File f = fileOf.apply(outDir.current);
		if (f != null && f.exists())
			return Optional.of(Nullable.of(f));
		JOptionPane.showMessageDialog(parent, String.format(Intl.intl("No results were found for %s:%n%s%nRun the simulation first."), outDir.scenarioName(), f),
				Intl.intl("No Results"), JOptionPane.INFORMATION_MESSAGE);
		return Optional.empty();
	}
}
