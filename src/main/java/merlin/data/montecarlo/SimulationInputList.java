package merlin.data.montecarlo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;

/**
 * The simulations of one run of a model: each scenario and Monte Carlo variation of the model,
 * where its files go (relative to the run's root folder), and whether this run simulates it.
 */
public class SimulationInputList
{
	/**
	 * One simulation: its scenario and variation, its output folder relative to the root and
	 * the base name of its files.
	 */
	public record Simulation(String scenario, int variationIndex, int variationCount, Path outputDir, String basename, boolean run) {}

	private final List<Simulation> d_simulations = new ArrayList<>();

	/**
	 * @param scenarios the scenarios this run simulates
	 * @param outputDirs the output folder of every simulation of the model
	 */
	public SimulationInputList(MerlinData md, Collection<Scenario> scenarios, Path rootDir, Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> outputDirs)
	{
		outputDirs.entrySet().stream()
			.sorted((a, b) -> {
				int c = ScenarioUtil.SCENARIO_SORTER.compare(a.getKey().scenario(), b.getKey().scenario());
				return c != 0 ? c : Integer.compare(a.getKey().variationIndex(), b.getKey().variationIndex());
			})
			.forEach(e -> d_simulations.add(new Simulation(e.getKey().scenario().getName(), e.getKey().variationIndex(),
				e.getKey().variationCount(), rootDir.relativize(e.getValue().current.outputDir()),
				e.getValue().current.outputFileBasename().toString(), scenarios.contains(e.getKey().scenario()))));
	}

	public List<Simulation> getSimulations()
	{
		return d_simulations;
	}
}
