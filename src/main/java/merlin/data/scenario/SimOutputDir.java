package merlin.data.scenario;

import java.nio.file.Path;

import common.io.FileUtil;

/**
 * Where the results of one simulation run (a scenario and one of its Monte Carlo variations)
 * are written.
 */
public class SimOutputDir
{
	/**
	 * The file layout the program writes now.
	 */
	public final Layout current;

	private final String d_scenarioName;
	private final int d_variationIndex;
	private final int d_variationCount;

	public SimOutputDir(String scenarioName, int variationIndex, int variationCount, Layout current)
	{
		d_scenarioName = scenarioName;
		d_variationIndex = variationIndex;
		d_variationCount = variationCount;
		this.current = current;
	}

	public String scenarioName()
	{
		return d_scenarioName;
	}

	public int variationIndex()
	{
		return d_variationIndex;
	}

	public int variationCount()
	{
		return d_variationCount;
	}

	/**
	 * The output folder of a run, the base name of its files, and the base name of the files
	 * shared by all variations of its scenario (these lie in the parent folder when there are
	 * several variations).
	 */
	public record Layout(Path outputDir, Path outputFileBasename, Path sharedOutputFileBasename)
	{
		/**
		 * The output file with the given suffix, e.g. ".pth" or "_summary.txt".
		 */
		public Path getFilePath(Path suffix)
		{
			return outputDir.resolve(outputFileBasename + suffix.toString());
		}

		/**
		 * Where the prepared simulation data waits for its run, in a folder of its own.
		 */
		public Path getKBPath()
		{
			return outputDir.resolve("kb").resolve(outputFileBasename + ".kb");
		}

		/**
		 * The file the simulator appends its snapshots to: its snapshot base name with
		 * ".snapshots".
		 */
		public Path getSnapshotFile()
		{
			return Path.of(FileUtil.getSnapshotBase(outputDir.toFile(), outputFileBasename.toString()).getPath() + ".snapshots");
		}

		public Path getResultsFile()
		{
			return FileUtil.getResultsFn(outputDir.toFile(), outputFileBasename.toString()).toPath();
		}

		/**
		 * The geometry file of the results viewer, which the simulator writes once for all
		 * variations of a scenario (in the scenario's folder when there are several).
		 */
		public Path visualizationFile()
		{
			int variationCount = sharedOutputFileBasename.equals(outputFileBasename) ? 1 : 2;
			return FileUtil.getVisFn(outputDir.toFile(), sharedOutputFileBasename.toString(), variationCount).toPath();
		}

		/**
		 * The model file name whose results would be this folder's, as results tools expect.
		 */
		public Path getEquivalentPthFile()
		{
			return getFilePath(Path.of(".pth"));
		}
	}
}
