/*
 * Launches the suite runner in a separate JVM with this JVM's class path, configured through
 * environment variables to read test problems from the temp directory and store results under it.
 * The exit status is returned and the combined log is kept for the assertions. One test runs the
 * shipped two-room problem and expects every test to pass and the stored files to exist. The other
 * shortens the run so the final check fails, and expects failure messages and a non-zero exit.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the suite runner as the command line does, on a folder of test problems. */
class RunTest
{
	@TempDir
	Path d_dir;

	/**
	 * The combined log of the last run(), also passed as each assertion's failure message.
	 */
	private String d_out;

	private static Path shipped(String file) throws Exception
	{
		return Path.of(RunTest.class.getResource("/inferno/test/suite/" + file).toURI());
	}

	/** Runs the basic suite on the folder; gives the exit status, and keeps the output. */
	private int run() throws Exception
	{
		// Uses the same java executable, class path and native library path as this JVM, headless
		// so no window can open.
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.awt.headless=true", Run.class.getName());
		// The runner takes its settings from the environment; the three boolean options are all
		// switched on.
		pb.environment().put(TestPrefs.SOURCE_DIR.key, d_dir.toString());
		pb.environment().put(TestPrefs.TESTSUITE.key, "basic");
		pb.environment().put(TestPrefs.STORE_LOCATION.key, d_dir.resolve("store").toString());
		for (TestPrefs<Boolean> setting : List.of(TestPrefs.STORE_INCLUDE_VERSION, TestPrefs.COPY_INPUT_FILE, TestPrefs.MAKE_VIS_FILES))
			pb.environment().put(setting.key, "true");
		// Standard error is merged into standard output and both go to out.log, read once the
		// process has ended.
		pb.redirectErrorStream(true).redirectOutput(d_dir.resolve("out.log").toFile());
		Process p = pb.start();
		// waitFor with a timeout returns false if the runner is still going after 300 s, failing
		// the test instead of hanging it.
		assertTrue(p.waitFor(300, TimeUnit.SECONDS));
		d_out = Files.readString(d_dir.resolve("out.log"), StandardCharsets.UTF_8);
		return p.exitValue();
	}

	@Test
	void shippedSuitePassesAndLogsInTheRunnersFormat() throws Exception
	{
		for (String f : List.of("two_rooms.txt", "two_rooms.zip", "two_rooms.pth"))
			Files.copy(shipped(f), d_dir.resolve(f));
		assertEquals(0, run(), d_out);
		// A split limit of -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence, even one at the very end.
		assertEquals(4, d_out.split("##teamcity\\[testFinished ", -1).length - 1, d_out);
		assertFalse(d_out.contains("##teamcity[testFailed "), d_out);
		// A bracketed right-aligned number, then an INFO level padded with spaces, then the
		// summary.
		assertTrue(d_out.lines().anyMatch(l -> l.matches("\\[ *\\d+\\] \\[INFO +\\] 4/4 SUCCESSFUL tests\\. *")), d_out); // the runner's own log lines
		assertTrue(new File(d_dir.toFile(), "two_rooms_rooms.csv").isFile());
		for (String f : List.of("two_rooms.pth", "two_rooms_model_base.pfd", "two_rooms_model_base.geom")) // the model's input copied, its animation and geometry written, in the version's folder
			assertTrue(d_dir.resolve("store/2026.2.0715/" + f).toFile().isFile(), f);
	}

	@Test
	void failingFinalTestIsReportedAndExitsNonZero() throws Exception
	{
		// the two rooms, ending at 5 s: nobody is out yet
		Files.writeString(d_dir.resolve("two_rooms.txt"), Files.readString(shipped("two_rooms.txt")).replace("max_time\t0", "max_time\t5"));
		for (String f : List.of("two_rooms.zip", "two_rooms.pth"))
			Files.copy(shipped(f), d_dir.resolve(f));
		assertNotEquals(0, run(), d_out);
		// Exactly two failure messages are expected from the one shortened problem.
		assertEquals(2, d_out.split("##teamcity\\[testFailed ", -1).length - 1, d_out);
		assertTrue(d_out.contains("##teamcity[testFailed name='two_rooms_base' message='4 of 4 occupants did not exit"), d_out);
		// The suite-finished line must still appear as a whole line after the failures.
		assertTrue(d_out.trim().lines().anyMatch(l -> l.equals("##teamcity[testSuiteFinished name='Nightly Tests']")), d_out);
	}
}
