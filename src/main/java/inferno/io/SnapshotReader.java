package inferno.io;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.profiling.TimeAccum;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import merlin.data.scenario.SimOutputDir;

/**
 * Lists and opens the snapshots of a run. The engine appends one record per snapshot to the
 * snapshot file: the time (double), the length (int) and that many bytes of Java serialization
 * holding the KB, with the writers that carry its output files.
 */
public class SnapshotReader
{
	/** One snapshot: the run it belongs to, its time and where its record starts. */
	public static class SnapshotInfo
	{
		public final SimOutputDir outDir;
		public final double t;
		private final long d_offset;

		public SnapshotInfo(SimOutputDir outDir, double t, long offset)
		{
			this.outDir = outDir;
			this.t = t;
			d_offset = offset;
		}

		@Override
		public String toString()
		{
			return String.format("%s t=%.2f", outDir.scenarioName(), t);
		}
	}

	/** The complete snapshots in the run's snapshot file, in the order they were taken. */
	public static List<SnapshotInfo> getSnapshots(SimOutputDir outDir) throws IOException
	{
		List<SnapshotInfo> result = new ArrayList<>();
		File file = outDir.current.getSnapshotFile().toFile();
		long size = file.length();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			long offset = 0;
			while (offset + 12 <= size)
			{
				double t = in.readDouble();
				int n = in.readInt();
				// A record cut short (the run ended while writing it) is not listed.
				if (n < 0 || offset + 12 + n > size)
					break;
				in.skipNBytes(n);
				result.add(new SnapshotInfo(outDir, t, offset));
				offset += 12 + n;
			}
		}
		catch (EOFException e)
		{
		}
		return result;
	}

	/**
	 * Reads the KB of the snapshot and gives an engine that goes on from its time. The snapshots
	 * taken after it are dropped from the file, since the run goes on from here. With
	 * adjustOutputPaths, the output files are written in the snapshot file's folder, wherever the
	 * run was first written.
	 */
	public static Engine openSnapshot(File file, SnapshotInfo snapshot, boolean adjustOutputPaths) throws IOException
	{
		byte[] data;
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			raf.seek(snapshot.d_offset);
			raf.readDouble();
			data = new byte[raf.readInt()];
			raf.readFully(data);
			raf.setLength(raf.getFilePointer());
		}
		KB kb;
		try (InfernoOIS ois = new InfernoOIS(new ByteArrayInputStream(data), adjustOutputPaths ? file.getAbsoluteFile().getParentFile() : null))
		{
			kb = (KB)ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
		return new Engine(kb, kb.getParams(), new TimeAccum());
	}
}
