package montecarlo;

import common.io.FileUtil;

import inferno.io.CSVWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.List;

import merlin.data.montecarlo.SimulationInputList;

/**
 * Gathers the results of the simulations of one run (the scenarios and their variations) into one
 * table in the run's root folder, "<root>_summary.csv": per simulation its folder, the number of
 * occupants, how many exited and their first, last and average exit times (from its occupants
 * CSV); then the minimum, average and maximum over the simulations of the last exit time.
 */
public class ProcessResults
{
	/** simPaths: per simulation, the model-like path whose base name its output files share. */
	public static void processResults(SimulationInputList simulations, Collection<Path> simPaths, Path rootDir) throws IOException
	{
		CSVWriter out = new CSVWriter();
		out.open(new PrintStream(rootDir.resolve(rootDir.getFileName() + "_summary.csv").toFile(), StandardCharsets.UTF_8));
		for (String h : new String[] { "simulation", "occupants", "exited", "first exit (s)", "last exit (s)", "average exit (s)" })
			out.add(h);
		out.nextRow();
		List<Double> lastExits = new ArrayList<>();
		for (SimulationInputList.Simulation sim : simulations.getSimulations()) // in scenario and variation order
		{
			Path pth = rootDir.resolve(sim.outputDir()).resolve(sim.basename() + ".pth");
			if (!simPaths.contains(pth))
				continue;
			String base = pth.getFileName().toString().replaceAll("(?i)\\.pth$", "");
			Path occs = FileUtil.getOccsFn(pth.getParent().toFile(), base).toPath();
			if (!Files.isRegularFile(occs))
				continue;
			int count = 0;
			List<Double> exits = new ArrayList<>();
			try (BufferedReader in = Files.newBufferedReader(occs, StandardCharsets.UTF_8))
			{
				in.readLine();
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					if (line.isEmpty())
						continue;
					count++;
					double t = Double.parseDouble(getCell(line, 2));
					if (Double.isFinite(t))
						exits.add(t);
				}
			}
			out.add(rootDir.relativize(pth.getParent()).toString());
			out.add(count);
			out.add(exits.size());
			if (!exits.isEmpty())
			{
				DoubleSummaryStatistics s = exits.stream().mapToDouble(d -> d).summaryStatistics();
				lastExits.add(s.getMax());
				out.add(s.getMin(), 2);
				out.add(s.getMax(), 2);
				out.add(s.getAverage(), 2);
			}
			out.nextRow();
		}
		if (!lastExits.isEmpty())
		{
			DoubleSummaryStatistics s = lastExits.stream().mapToDouble(d -> d).summaryStatistics();
			String[] names = { "min of last exit (s)", "average of last exit (s)", "max of last exit (s)" };
			double[] vals = { s.getMin(), s.getAverage(), s.getMax() };
			for (int i = 0; i < names.length; i++)
			{
				out.add(names[i]);
				out.add(vals[i], 2);
				out.nextRow();
			}
		}
		out.close();
	}

	/** The cell of a CSV line, where a quoted cell may hold commas and doubled quotes. */
	private static String getCell(String line, int index)
	{
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int col = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				if (col++ == index)
					return cell.toString();
				cell.setLength(0);
			}
			else
				cell.append(c);
		}
		return cell.toString();
	}
}
