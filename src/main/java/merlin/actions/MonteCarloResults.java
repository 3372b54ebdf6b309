/*
 * Lists, for one chosen scenario with more than one variation, a value per variation read from
 * that variation's occupants CSV file, followed by minimum, average and maximum rows, in a
 * modeless table. In completion-time mode each variation's value is its largest exit time; in
 * distance mode a row shows the average and largest travel distance, and the average feeds the
 * summary. Variations without a file show "no results" and stay out of the summary; a missing
 * column or read failure ends in an error dialog.
 */
package merlin.actions;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import common.io.FileUtil;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiDialog;

/**
 * Results, Monte Carlo completion times and travel distances: for a scenario with several
 * variations, a table of each variation's value (from its occupants file: the last exit time, or
 * the occupants' average and largest travel distance) and their minimum, average and maximum.
 */
public class MonteCarloResults extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK_COMPLETION_TIMES = new UIHook(new MonteCarloResults(true),
			Intl.intl("Monte Carlo &Completion Times...,-,Show the completion time of each Monte Carlo variation"));
	public static final UIHook UI_HOOK_TRAVEL_DISTANCES = new UIHook(new MonteCarloResults(false),
			Intl.intl("Monte Carlo &Travel Distances...,-,Show the travel distances of each Monte Carlo variation"));

	private final boolean d_times;

	public MonteCarloResults(boolean completionTimes)
	{
		d_times = completionTimes;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Only scenarios with more than one variation are offered, in the scenario sort order.
		List<Scenario> scenarios = md.scenarios.flatten(Scenario.class).stream().filter(s -> ScenarioUtil.getVariationCount(md, s) > 1)
				.sorted(ScenarioUtil.SCENARIO_SORTER).toList();
		if (md.filename == null || scenarios.isEmpty())
		{
			app.error(Intl.intl("No Monte Carlo Results"), Intl.intl("No scenario of the saved model has several Monte Carlo variations."));
			return;
		}
		// A null pick ends the command with no message.
		Scenario scenario = ResultsUtil.pickScenario(md, app.getActiveFrame(), scenarios, Scenario::getName, md.scenarios.getActive(), Intl.intl("Show results of scenario:"));
		if (scenario == null)
			return;
		try
		{
			List<Object[]> rows = new ArrayList<>();
			List<Double> values = new ArrayList<>();
			int count = ScenarioUtil.getVariationCount(md, scenario);
			for (int i = 0; i < count; i++)
			{
				SimOutputDir.Layout dir = ScenarioUtil.getOutputDir(md, scenario, i).current;
				File occs = FileUtil.getOccsFn(dir.outputDir().toFile(), dir.outputFileBasename().toString());
				// A variation with no occupants file gets a placeholder row of the same width as
				// the others and is not counted.
				if (!occs.isFile())
				{
					rows.add(d_times ? new Object[] { i + 1, Intl.intl("no results") } : new Object[] { i + 1, Intl.intl("no results"), "" });
					continue;
				}
				DoubleSummaryStatistics s = column(occs, d_times ? "exit time(s)" : "distance (m)");
				// The value fed into the summary: the largest exit time, or the average distance;
				// e.g. distances 10, 20 and 30 give 20, while exit times 40.5 and 62.1 give 62.1.
				// A file with no numeric values adds nothing.
				double v = (d_times || s.getCount() == 0) ? s.getMax() : s.getAverage();
				if (s.getCount() > 0)
					values.add(v);
				rows.add(d_times ? new Object[] { i + 1, fmt(s.getMax()) } : new Object[] { i + 1, fmt(s.getAverage()), fmt(s.getMax()) });
			}
			DoubleSummaryStatistics all = values.stream().mapToDouble(d -> d).summaryStatistics();
			// Summary rows appear only if some variation had values; distance mode pads them with
			// an empty third cell.
			if (all.getCount() > 0)
				for (String[] stat : new String[][] { { Intl.intl("Minimum"), fmt(all.getMin()) }, { Intl.intl("Average"), fmt(all.getAverage()) },
						{ Intl.intl("Maximum"), fmt(all.getMax()) } })
					rows.add(d_times ? stat : new String[] { stat[0], stat[1], "" });
			String[] cols = d_times ? new String[] { Intl.intl("Variation"), Intl.intl("Completion Time (s)") }
					: new String[] { Intl.intl("Variation"), Intl.intl("Average Distance (m)"), Intl.intl("Maximum Distance (m)") };
			JScrollPane scroll = new JScrollPane(new JTable(rows.toArray(new Object[0][]), cols));
			scroll.setPreferredSize(new Dimension(460, 320));
			guiDialog dlg = new guiDialog(app.getActiveFrame(), scenario.getName(), 0x10);
			dlg.getDialogPane().add(scroll);
			// The message box is modal, so it is dismissed before the empty table opens.
			if (values.isEmpty())
				JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No variation of the scenario has results yet."), Intl.intl("No Results"),
						JOptionPane.INFORMATION_MESSAGE);
			dlg.doModeless();
		}
		catch (IOException | RuntimeException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Could not read the results files."), e);
		}
	}

	private static String fmt(double v)
	{
		return String.format("%.2f", v);
	}

	/** The finite values of the named column of a CSV file whose first line holds the column names. */
	private static DoubleSummaryStatistics column(File csv, String name) throws IOException
	{
		DoubleSummaryStatistics s = new DoubleSummaryStatistics();
		try (BufferedReader in = Files.newBufferedReader(csv.toPath(), StandardCharsets.UTF_8))
		{
			String header = in.readLine();
			// Header cells are compared after stripping quotes and trimming, so a quoted column
			// name still matches; an empty file or a missing name gives -1.
			int col = (header == null) ? -1 : List.of(header.split(",")).stream().map(h -> h.replace("\"", "").trim()).toList().indexOf(name);
			if (col < 0)
				throw new IOException(String.format(Intl.intl("%s has no column \"%s\""), csv, name));
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				String[] cells = line.split(",");
				// Lines too short to reach the column are skipped.
				if (col < cells.length)
				{
					try
					{
						double v = Double.parseDouble(cells[col].replace("\"", "").trim());
						// Parsed NaN or infinite values are dropped, as well as unparsable cells.
						if (Double.isFinite(v))
							s.accept(v);
					}
					catch (NumberFormatException e)
					{
						// an empty cell: the occupant has no value
					}
				}
			}
		}
		return s;
	}
}
