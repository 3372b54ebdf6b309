package inferno.sim.output;

import inferno.data2.Occupant;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.io.nativexfer.INativeStream;

/**
 * Writes the occupant animation file (big-endian binary). It starts with the int 0x50464431 and
 * the version 1, then holds records, each led by a byte: 'A' when an occupant first appears (id,
 * name, body shape as writeShape writes it, vis flags, color as three floats), and 'F' for a frame
 * (time as a double, the number of occupants shown, then per occupant its id, position as three
 * floats and heading in radians from OCC_ROT_REF counter-clockwise).
 */
public class OccVisWriter implements Serializable, Closeable
{
	static final long serialVersionUID = 1L;

	/** The direction an occupant's model faces before it is turned to its heading. */
	public static final Vector3d OCC_ROT_REF = new Vector3d(0, 1, 0);

	public static final int VIS_HUMAN = 1, VIS_HUMAN_AVATAR = 2, VIS_VEHICLE_AVATAR = 4;

	private final KB d_kb;
	private final SerializedOutputStream d_stream;
	private final Set<Integer> d_written = new HashSet<>();
	private transient DataOutputStream d_out;

	public OccVisWriter(KB kb)
	{
		d_kb = kb;
		d_stream = new SerializedOutputStream(kb.getParams().out_occ_time_history);
	}

	/** Opens the file; a writer read back from a snapshot goes on after its last frame. */
	public void open(Param params) throws IOException
	{
		d_out = new DataOutputStream(d_stream);
		if (d_written.isEmpty())
		{
			d_out.writeInt(0x50464431);
			d_out.writeInt(1);
			d_out.flush();
		}
	}

	public static int getVisFlags(boolean human, boolean hasHumanAvatar, boolean hasVehicleAvatar)
	{
		return (human ? VIS_HUMAN : 0) | (hasHumanAvatar ? VIS_HUMAN_AVATAR : 0) | (hasVehicleAvatar ? VIS_VEHICLE_AVATAR : 0);
	}

	/**
	 * A shape: an int kind (0 cylinder: radius and height; 1 prism: height, the number of points
	 * and their x, y, z; 2 model: its path, offset x, y, z and whether it is an upright occupant),
	 * lengths as floats.
	 */
	public static void writeShape(INativeStream out, OccTracker.ITrackerShape shape) throws IOException
	{
		if (shape instanceof OccTracker.CylShape cyl)
		{
			out.writeInt(0);
			out.writeFloats(new float[] { (float)cyl.radius, (float)cyl.height });
		}
		else if (shape instanceof OccTracker.PolyShape poly)
		{
			out.writeInt(1);
			out.writeFloat((float)poly.height);
			out.writeInt(poly.points.length);
			for (Point3d p : poly.points)
				out.writeFloats(new float[] { (float)p.x, (float)p.y, (float)p.z });
		}
		else if (shape instanceof OccTracker.RealisticShape model)
		{
			out.writeInt(2);
			out.writeString(model.path);
			out.writeFloats(new float[] { (float)model.offset.x, (float)model.offset.y, (float)model.offset.z });
			out.writeBoolean(model.occupant);
		}
		else
			throw new IOException("Unknown shape: " + shape);
	}

	/** The native stream interface over the file, so the shapes are written as the displays write them. */
	private INativeStream nativeStream()
	{
		DataOutputStream out = d_out;
		return new INativeStream()
		{
			private void check(IORunnable r)
			{
				try { r.run(); }
				catch (IOException e) { throw new UncheckedIOException(e); }
			}
			@Override public void writeBoolean(boolean v) { check(() -> out.writeBoolean(v)); }
			@Override public void writeBooleans(boolean[] v) { for (boolean b : v) writeBoolean(b); }
			@Override public void writeInt(int v) { check(() -> out.writeInt(v)); }
			@Override public void writeLong(long v) { check(() -> out.writeLong(v)); }
			@Override public void writeFloat(float v) { check(() -> out.writeFloat(v)); }
			@Override public void writeFloats(float[] v) { for (float f : v) writeFloat(f); }
			@Override public void writeString(String v) { check(() -> out.writeUTF(v)); }
		};
	}

	private interface IORunnable
	{
		void run() throws IOException;
	}

	public void writeFrame(double t) throws IOException
	{
		try
		{
			for (OccAgent oa : d_kb.getActiveAgents())
			{
				if (!d_written.add(oa.getId()))
					continue;
				Occupant occ = oa.getOcc();
				d_out.writeByte('A');
				d_out.writeInt(oa.getId());
				d_out.writeUTF(occ.name != null ? occ.name : "");
				writeShape(nativeStream(), new OccTracker.CylShape(occ.bodyShape.getGeomRadius(), occ.bodyShape.getHeight()));
				d_out.writeInt(getVisFlags(true, false, false));
				d_out.writeFloat(occ.color != null ? occ.color.x : 0f);
				d_out.writeFloat(occ.color != null ? occ.color.y : 0f);
				d_out.writeFloat(occ.color != null ? occ.color.z : 0f);
			}
			d_out.writeByte('F');
			d_out.writeDouble(t);
			d_out.writeInt(d_kb.getActiveAgents().size());
			for (OccAgent oa : d_kb.getActiveAgents())
			{
				Point3d p = oa.getPos();
				Vector3d dir = oa.getDirFacing();
				d_out.writeInt(oa.getId());
				d_out.writeFloat((float)p.x);
				d_out.writeFloat((float)p.y);
				d_out.writeFloat((float)p.z);
				d_out.writeFloat((float)(Math.atan2(dir.y, dir.x) - Math.atan2(OCC_ROT_REF.y, OCC_ROT_REF.x)));
			}
			d_out.flush();
		}
		catch (UncheckedIOException e)
		{
			throw e.getCause();
		}
	}

	@Override
	public void close() throws IOException
	{
		if (d_out != null)
			d_out.close();
	}
}
