/*
 * Checks the output folders and file paths that getOutputDir derives from a model path, a scenario
 * name and three counts.
 */
package merlin.data.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs write beside the model: one folder per scenario when there are several, one per variation, sharing the scenario's files. */
class ScenarioUtilTest
{
	@Test
	void outputFoldersOfScenariosAndVariations() throws Exception
	{
		Path model = Path.of("target", "office.pth").toAbsolutePath();
		// One scenario: output goes to a folder named after the model beside it, and file names
		// take the model's base name, as office_summary.txt.
		SimOutputDir single = ScenarioUtil.getOutputDir(model.toString(), "Default", 1, 0, 1);
		assertEquals(model.resolveSibling("office"), single.current.outputDir());
		assertEquals(model.resolveSibling("office").resolve("office_summary.txt"), single.current.getFilePath(Path.of("_summary.txt")));

		// Fire with arguments 2, 1, 3 nests as Fire/office_2 inside the model's folder;
		// formatScenarioAndVariation shows index 1 of 3 as 2/3, so that index counts from zero.
		SimOutputDir variation = ScenarioUtil.getOutputDir(model.toString(), "Fire", 2, 1, 3);
		assertEquals(model.resolveSibling("office").resolve("Fire").resolve("office_2"), variation.current.outputDir());
		assertEquals("office", variation.current.sharedOutputFileBasename().toString());
		assertEquals("Fire (2/3)", ScenarioUtil.formatScenarioAndVariation("Fire", 1, 3));
	}
}
