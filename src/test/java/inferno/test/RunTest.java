package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Runs the shipped suite as the command line does: its one failing final test fails the run. */
class RunTest
{
	@TempDir
	Path d_dir;

	@Test
	void shippedSuiteReportsItsFailingFinalTestAndExitsNonZero() throws Exception
	{
		for (String f : List.of("two_rooms.txt", "two_rooms.zip"))
			Files.copy(Path.of(RunTest.class.getResource("/inferno/test/suite/" + f).toURI()), d_dir.resolve(f));
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.awt.headless=true", Run.class.getName());
		pb.environment().put(TestPrefs.SOURCE_DIR.key, d_dir.toString());
		pb.environment().put(TestPrefs.TESTSUITE.key, "basic");
		pb.redirectErrorStream(true).redirectOutput(d_dir.resolve("out.log").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(300, TimeUnit.SECONDS));
		String out = Files.readString(d_dir.resolve("out.log"), StandardCharsets.UTF_8);

		assertNotEquals(0, p.exitValue(), out);
		assertEquals(4, out.split("##teamcity\\[testFinished ", -1).length - 1, out);
		assertEquals(1, out.split("##teamcity\\[testFailed ", -1).length - 1, out);
		assertTrue(out.contains("##teamcity[testFailed name='two_rooms_too_fast_base' message='last exit at"), out);
		assertTrue(out.trim().lines().anyMatch(l -> l.equals("##teamcity[testSuiteFinished name='Nightly Tests']")), out);
		assertTrue(new File(d_dir.toFile(), "two_rooms_rooms.csv").isFile());
	}
}
