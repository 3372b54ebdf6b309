/*
 * Runs a round trip through WriteMesh: a bundled suite input file is copied into the test's
 * temporary folder and parsed into a KB. That KB is written out again as "copy.txt" in the same
 * folder, and the written file is parsed into a second KB. Both KBs must agree on the scenario
 * and, after a full simulation of each, on every occupant's exit time.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inferno.data2.PredefTag;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.EmptyTaskProgress;

/** The input file WriteMesh writes from a simulation is read back by ParseTxt into the same simulation. */
class WriteMeshTest
{
	@TempDir
	Path d_dir;

	/**
	 * Parses the file with no tweaks, passing its parent folder as the base folder and its name as
	 * the source name; the stream is closed even if parsing fails.
	 */
	private static KB parse(File f) throws Exception
	{
		try (InputStream in = new FileInputStream(f))
		{
			ParseTxt parser = new ParseTxt(in, f.getParentFile(), f.getName(), Tweaks.NONE);
			parser.run();
			return parser.getKB();
		}
	}

	/**
	 * Initializes and runs the KB's simulation, then reads each agent's last EXITED tag time, in
	 * the order getAllAgentsEver gives them, so both runs must list agents in the same order for
	 * the lists to compare equal.
	 */
	private static List<Double> exitTimes(KB kb) throws Exception
	{
		kb.init(EmptyTaskProgress.INSTANCE);
		Engine e = new Engine(kb, kb.getParams(), new TimeAccum());
		e.run(null);
		e.waitUntilFinished(20);
		List<Double> times = new ArrayList<>();
		for (OccAgent oa : kb.getAllAgentsEver())
			times.add(kb.getPredefTag(PredefTag.EXITED).getInfo(oa).tLastTagged);
		return times;
	}

	@Test
	void writtenInputFileRunsAsTheOriginal() throws Exception
	{
		Path orig = d_dir.resolve("two_rooms.txt");
		// The resource is copied so the source and the written file share one folder.
		Files.copy(Path.of(WriteMeshTest.class.getResource("/inferno/test/suite/two_rooms.txt").toURI()), orig);
		KB kb = parse(orig.toFile());
		// The name "copy" yields copy.txt in d_dir, which is read back below.
		WriteMesh.writeInputFile(null, d_dir.toFile(), "copy", new InfernoUtil.KBInfo(kb, null, null, null, null), kb.getParams(), true,
				EmptyTaskProgress.INSTANCE);
		KB copy = parse(d_dir.resolve("copy.txt").toFile());
		assertEquals(kb.getParams().scenario, copy.getParams().scenario);
		assertEquals(exitTimes(kb), exitTimes(copy));
	}
}
