package inferno.io.fdsout;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

/**
 * The fire simulator's results as the occupants meet them: reads the results index (.smv) for its
 * meshes (GRID, PDIM, TRNX/Y/Z) and 3D slice files (SLCF), and gives the value of each quantity at
 * points and times. Slice files are Fortran records: three 30-character names (quantity, short
 * name, unit), the six cell bounds, then per frame the time and the values, i fastest.
 */
public class KbLink
{
	/** A quantity: its name in the fire simulator and its unit. */
	public static class Quantity
	{
		public final String fdsName;
		public final String unit;

		Quantity(String fdsName, String unit)
		{
			this.fdsName = fdsName;
			this.unit = unit;
		}
	}

	/** A quantity the results hold, with its short label. */
	public static class SensorInfo
	{
		public final Quantity quantity;
		public final String label;

		SensorInfo(Quantity quantity, String label)
		{
			this.quantity = quantity;
			this.label = label;
		}
	}

	private static class GridMesh
	{
		double[][] coords = new double[3][];
	}

	private static class Slice
	{
		GridMesh mesh;
		int quantity;
		int[] bounds = new int[6];
		File file;
		List<Double> times = new ArrayList<>();
		List<Long> offsets = new ArrayList<>();
		int cachedFrame = -1;
		float[] cached;
	}

	private final List<SensorInfo> d_sensors = new ArrayList<>();
	private final List<Slice> d_slices = new ArrayList<>();
	private double d_endTime;

	public KbLink(Param params) throws IOException
	{
		File smv = new File(params.smvDataFilePath);
		if (!smv.isAbsolute())
			smv = new File(params.dir, params.smvDataFilePath);
		List<GridMesh> meshes = new ArrayList<>();
		List<String> lines = Files.readAllLines(smv.toPath(), StandardCharsets.ISO_8859_1);
		for (int i = 0; i < lines.size(); i++)
		{
			String[] w = lines.get(i).trim().split("\\s+");
			switch (w[0])
			{
				case "GRID":
					meshes.add(new GridMesh());
					break;
				case "TRNX", "TRNY", "TRNZ":
				{
					int n = Integer.parseInt(lines.get(i + 1).trim());
					String[] dims = lines.get(meshGridLine(lines, i) + 1).trim().split("\\s+");
					int count = Integer.parseInt(dims["XYZ".indexOf(w[0].charAt(3))]) + 1;
					double[] c = new double[count];
					for (int k = 0; k < count; k++)
						c[k] = Double.parseDouble(lines.get(i + 2 + n + k).trim().split("\\s+")[1]);
					meshes.get(meshes.size() - 1).coords["XYZ".indexOf(w[0].charAt(3))] = c;
					break;
				}
				case "SLCF":
				{
					int amp = lines.get(i).indexOf('&');
					String[] b = lines.get(i).substring(amp + 1).trim().split("\\s+");
					Slice s = new Slice();
					for (int k = 0; k < 6; k++)
						s.bounds[k] = Integer.parseInt(b[k]);
					if (s.bounds[0] == s.bounds[1] || s.bounds[2] == s.bounds[3] || s.bounds[4] == s.bounds[5])
						break; // only slices filling a volume give values at any point
					s.mesh = meshes.get(Integer.parseInt(w[1]) - 1);
					s.file = new File(smv.getAbsoluteFile().getParentFile(), lines.get(i + 1).trim());
					String name = lines.get(i + 2).trim().toUpperCase(Locale.ROOT);
					s.quantity = getSensor(name, lines.get(i + 3).trim(), lines.get(i + 4).trim());
					readFrames(s);
					d_slices.add(s);
					break;
				}
				default:
					break;
			}
		}
	}

	private static int meshGridLine(List<String> lines, int from)
	{
		for (int i = from; i >= 0; i--)
			if (lines.get(i).startsWith("GRID"))
				return i;
		throw new IllegalStateException("No GRID before line " + from);
	}

	private int getSensor(String name, String label, String unit)
	{
		for (int i = 0; i < d_sensors.size(); i++)
			if (d_sensors.get(i).quantity.fdsName.equals(name))
				return i;
		d_sensors.add(new SensorInfo(new Quantity(name, unit), label));
		return d_sensors.size() - 1;
	}

	/** Lists the frames of a slice file: skips the header records, then notes each time. */
	private void readFrames(Slice s) throws IOException
	{
		try (RandomAccessFile f = new RandomAccessFile(s.file, "r"))
		{
			for (int r = 0; r < 4; r++)
				skipRecord(f);
			while (f.getFilePointer() < f.length())
			{
				byte[] t = readRecord(f);
				s.times.add((double)ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN).getFloat());
				s.offsets.add(f.getFilePointer());
				skipRecord(f);
			}
		}
		if (!s.times.isEmpty())
			d_endTime = Math.max(d_endTime, s.times.get(s.times.size() - 1));
	}

	private static int recordLength(RandomAccessFile f) throws IOException
	{
		return Integer.reverseBytes(f.readInt());
	}

	private static void skipRecord(RandomAccessFile f) throws IOException
	{
		int n = recordLength(f);
		f.seek(f.getFilePointer() + n + 4);
	}

	private static byte[] readRecord(RandomAccessFile f) throws IOException
	{
		byte[] b = new byte[recordLength(f)];
		f.readFully(b);
		f.readInt();
		return b;
	}

	public List<SensorInfo> getSensors()
	{
		return d_sensors;
	}

	/** The column of the quantity in the rows query gives. */
	public int getQuanityIndex(Quantity quantity)
	{
		for (int i = 0; i < d_sensors.size(); i++)
			if (d_sensors.get(i).quantity == quantity)
				return i;
		return -1;
	}

	public double getEndTime()
	{
		return d_endTime;
	}

	/**
	 * Per point, the value of each quantity at the last frame at or before t, then 1.0 when some
	 * slice holds the point (0.0 outside every mesh or slice: the point is obstructed).
	 */
	public double[][] query(double t, List<Point3d> points)
	{
		double[][] result = new double[points.size()][d_sensors.size() + 1];
		for (int p = 0; p < points.size(); p++)
			for (Slice s : d_slices)
			{
				int[] ix = locate(s, points.get(p));
				if (ix == null)
					continue;
				result[p][s.quantity] = value(s, t, ix);
				result[p][d_sensors.size()] = 1.0;
			}
		return result;
	}

	/** The grid node of the slice nearest the point, or null when the slice does not hold it. */
	private static int[] locate(Slice s, Point3d p)
	{
		double[] xyz = { p.x, p.y, p.z };
		int[] ix = new int[3];
		for (int a = 0; a < 3; a++)
		{
			double[] c = s.mesh.coords[a];
			int lo = s.bounds[2 * a], hi = s.bounds[2 * a + 1];
			if (xyz[a] < c[lo] || xyz[a] > c[hi])
				return null;
			int best = lo;
			for (int k = lo; k <= hi; k++)
				if (Math.abs(c[k] - xyz[a]) < Math.abs(c[best] - xyz[a]))
					best = k;
			ix[a] = best - lo;
		}
		return ix;
	}

	private static double value(Slice s, double t, int[] ix)
	{
		int frame = -1;
		for (int i = 0; i < s.times.size() && s.times.get(i) <= t + 1e-9; i++)
			frame = i;
		if (frame < 0)
			return 0;
		synchronized (s)
		{
			if (s.cachedFrame != frame)
			{
				try (RandomAccessFile f = new RandomAccessFile(s.file, "r"))
				{
					f.seek(s.offsets.get(frame));
					ByteBuffer b = ByteBuffer.wrap(readRecord(f)).order(ByteOrder.LITTLE_ENDIAN);
					s.cached = new float[b.remaining() / 4];
					b.asFloatBuffer().get(s.cached);
					s.cachedFrame = frame;
				}
				catch (IOException e)
				{
					throw new java.io.UncheckedIOException(e);
				}
			}
			int ni = s.bounds[1] - s.bounds[0] + 1, nj = s.bounds[3] - s.bounds[2] + 1;
			return s.cached[ix[0] + ni * (ix[1] + nj * ix[2])];
		}
	}
}
