/*
 * Runs the two-room input to completion and keeps the room-usage text it wrote. It then reopens
 * the first snapshot that run left and runs the engine on from there. The test passes only if the
 * resumed run leaves the room file with exactly the same text and the snapshot list still has one
 * entry.
 */
package inferno.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import merlin.data.scenario.SimOutputDir;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.EmptyTaskProgress;

/** A run resumed from its snapshot goes on writing its outputs where the snapshot was taken. */
class SnapshotReaderTest
{
	/**
	 * JUnit gives each test a fresh directory; the input is copied here so the parser and both
	 * engines write their outputs beside it.
	 */
	@TempDir
	Path d_dir;

	@Test
	void resumedRunContinuesItsOutputsFromTheSnapshot() throws Exception
	{
		Path input = d_dir.resolve("two_rooms.txt");
		Files.copy(Path.of(SnapshotReaderTest.class.getResource("/inferno/test/suite/two_rooms.txt").toURI()), input);
		KB kb;
		try (InputStream in = Files.newInputStream(input))
		{
			// The parser is given the temp directory, and the KB's params (output paths included)
			// come from this parse.
			ParseTxt parser = new ParseTxt(in, d_dir.toFile(), "two_rooms.txt", Tweaks.NONE);
			parser.run();
			kb = parser.getKB();
		}
		Engine engine = new Engine(kb, kb.getParams(), new TimeAccum());
		engine.run(null);
		// Blocks until the first run ends, so the room file is complete before it is read.
		engine.waitUntilFinished(20);
		// The same path is read again after the resumed run, so both runs must write to this file.
		Path rooms = Path.of(kb.getParams().out_room_usage);
		String full = Files.readString(rooms);

		// Describes the output folders under the temp directory that getSnapshots searches and
		// that supply the snapshot file to reopen.
		SimOutputDir outDir = new SimOutputDir("Basic", 0, 1, new SimOutputDir.Layout(d_dir, Path.of("two_rooms"), Path.of("two_rooms")));
		List<SnapshotInfo> snapshots = SnapshotReader.getSnapshots(outDir);
		assertEquals(10.0, snapshots.get(0).t, 0.05); // the file's dt_snapshot
		Engine resumed = SnapshotReader.openSnapshot(outDir.current.getSnapshotFile().toFile(), snapshots.get(0), true);
		resumed.run(null);
		resumed.waitUntilFinished(20);
		// Matching the whole text needs the rows before the snapshot time kept, and the rows after
		// it identical to the uninterrupted run.
		assertEquals(full, Files.readString(rooms));
		assertEquals(1, SnapshotReader.getSnapshots(outDir).size());
	}
}
