package merlin.builders;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;
import thunderheadeng.units.UnitDouble;

/**
 * Settings of the stair and ramp tools: the points picked so far and the width, and the stair or
 * ramp they make.
 * <p>
 * One-point form: point 0 is the middle of the start edge, on a room's boundary; the edge runs
 * along that boundary, |width| long. The stair or ramp leaves the room at right angles to it,
 * ending level with point 1 if given; otherwise (stairs only) it reaches the nearest floor below
 * (or, if none, above) at the default step rise and run.
 * <p>
 * Two-point form: points 0 and 1 are the ends of the start edge, point 2 lies on the end edge,
 * which is parallel to the start edge. Before point 1 is set, the start edge runs from point 0
 * along the room boundary by the width (its sign chooses the direction).
 */
public class CorridorBuilder extends MerlinProps
{
	public static final Object COMPLETED = "CorridorBuilder.COMPLETED";
	public static final Object CANCELLED = "CorridorBuilder.CANCELLED";
	public static final Object WIDTH_CHANGED = "CorridorBuilder.WIDTH_CHANGED";
	public static final Object POINT_SET = "CorridorBuilder.POINT_SET";

	private static final double EPS = 1e-6;

	private final MerlinData d_data;
	private final boolean d_stair;
	private final boolean d_onePoint;
	private final Point3d[] d_points = new Point3d[3];
	private int d_step = 0;
	private UnitDouble d_width = EgressCorridor.WIDTH.defVal;

	/**
	 * @param stair true for stairs, false for ramps
	 * @param onePoint true for the one-point form
	 */
	public CorridorBuilder(MerlinData md, boolean stair, boolean onePoint)
	{
		d_data = md;
		d_stair = stair;
		d_onePoint = onePoint;
	}

	/**
	 * Sets a point (null clears it). Committing a point makes it the last one given, so the next
	 * step asks for the point after it; committing a cleared point goes back to its step.
	 */
	public void setPoint(int ix, Point3d p, boolean commit)
	{
		d_points[ix] = p == null ? null : new Point3d(p);
		if (commit)
		{
			if (p != null && ix >= d_step)
				d_step = ix + 1;
			else if (p == null && ix < d_step)
				d_step = ix;
		}
		firePropChanged(POINT_SET);
	}

	public Point3d getPoint(int ix)
	{
		return d_points[ix];
	}

	/** Commits the point of the current step, if it is set. */
	public void commitLastPoint()
	{
		if (d_step < d_points.length && d_points[d_step] != null)
		{
			d_step++;
			firePropChanged(POINT_SET);
		}
	}

	/** The number of points committed. */
	public int getCurrentStep()
	{
		return d_step;
	}

	public UnitDouble getWidth()
	{
		return d_width;
	}

	public void setWidth(UnitDouble width)
	{
		d_width = width;
		firePropChanged(WIDTH_CHANGED);
	}

	private double width()
	{
		return d_width.getValue(Geometry.LENGTH_UNIT);
	}

	/** The start edge given by point 0 alone (see the class comment), or null. */
	public Point3d[] getStartPoints2()
	{
		Point3d p0 = d_points[0];
		if (p0 == null)
			return null;
		Vector3d dir = boundaryDir(p0)[0];
		if (d_onePoint)
		{
			double h = Math.abs(width()) / 2;
			return new Point3d[] { offset(p0, dir, -h), offset(p0, dir, h) };
		}
		return new Point3d[] { new Point3d(p0), offset(p0, dir, width()) };
	}

	/** The start edge from point 0 to point 1, or null. */
	public Point3d[] getStartPoints3()
	{
		if (d_points[0] == null || d_points[1] == null)
			return null;
		return new Point3d[] { new Point3d(d_points[0]), new Point3d(d_points[1]) };
	}

	/** Whether points 0 and 1 make a start edge: apart and level. */
	public boolean areStartPointsValid3()
	{
		Point3d[] pts = getStartPoints3();
		return pts != null && pts[0].distance(pts[1]) > EPS && Math.abs(pts[0].z - pts[1].z) < EPS;
	}

	public boolean isValid()
	{
		return build() != null;
	}

	private static Point3d offset(Point3d p, Vector3d dir, double dist)
	{
		return new Point3d(p.x + dir.x * dist, p.y + dir.y * dist, p.z);
	}

	/**
	 * The direction of the room boundary nearest p (or x) and the horizontal normal pointing out
	 * of that room (or the left normal).
	 */
	private Vector3d[] boundaryDir(Point3d p)
	{
		Vector3d dir = new Vector3d(1, 0, 0);
		Vector3d out = new Vector3d(0, 1, 0);
		GeomUtil.FindResult found = GeomUtil.findRoom(d_data, p, 0);
		IEgressOccupiable room = found != null ? found.room : null;
		if (room != null)
		{
			double best = Double.MAX_VALUE;
			for (Edge edge : room.getModel().getEdges())
			{
				Point3d a = edge.v1.loc, b = edge.v2.loc;
				double d = distToSeg(p, a, b);
				if (d < best && Math.hypot(b.x - a.x, b.y - a.y) > EPS)
				{
					best = d;
					dir.set(b.x - a.x, b.y - a.y, 0);
				}
			}
			dir.normalize();
			out.set(dir.y, -dir.x, 0);
			if (room.getModel().contains(offset(p, out, 0.01)))
				out.negate();
		}
		return new Vector3d[] { dir, out };
	}

	private static double distToSeg(Point3d p, Point3d a, Point3d b)
	{
		double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
		return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy)) + Math.abs(p.z - a.z);
	}

	/** The height of the floor nearest z, below it if there is one, else above; NaN for none. */
	private double otherFloorZ(double z)
	{
		double below = Double.NaN, above = Double.NaN;
		for (Floor floor : d_data.floors.getMembers(Floor.class))
		{
			double fz = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			if (fz < z - EPS && (Double.isNaN(below) || fz > below))
				below = fz;
			if (fz > z + EPS && (Double.isNaN(above) || fz < above))
				above = fz;
		}
		return Double.isNaN(below) ? above : below;
	}

	/** The stair or ramp the points make, or null if they make none. */
	public EgressCorridor build()
	{
		Point3d[] start;
		Point3d end;
		Vector3d out;
		Point3d p0 = d_points[0];
		if (p0 == null)
			return null;
		if (d_onePoint)
		{
			start = getStartPoints2();
			out = boundaryDir(p0)[1];
			Point3d p1 = d_points[1];
			if (p1 != null)
				end = p1;
			else
			{
				double z = otherFloorZ(p0.z);
				if (!d_stair || Double.isNaN(z))
					return null;
				double run = Math.abs(z - p0.z) * EgressStair.TREAD_RUN.defVal.getValue(Geometry.LENGTH_UNIT)
						/ EgressStair.TREAD_RISE.defVal.getValue(Geometry.LENGTH_UNIT);
				end = offset(p0, out, run);
				end.z = z;
			}
		}
		else
		{
			if (!areStartPointsValid3() || d_points[2] == null)
				return null;
			start = getStartPoints3();
			end = d_points[2];
			Vector3d dir = new Vector3d(start[1].x - start[0].x, start[1].y - start[0].y, 0);
			dir.normalize();
			out = new Vector3d(dir.y, -dir.x, 0);
		}
		double run = (end.x - p0.x) * out.x + (end.y - p0.y) * out.y;
		double dz = end.z - start[0].z;
		if (Math.abs(run) < EPS || (d_stair && Math.abs(dz) < EPS))
			return null;
		Point3d[] other = new Point3d[2];
		for (int m = 0; m < 2; m++)
		{
			other[m] = offset(start[m], out, run);
			other[m].z = end.z;
		}
		LineSeg3D startSeg = new LineSeg3D(start[0], start[1]), endSeg = new LineSeg3D(other[0], other[1]);
		boolean startIsBottom = dz >= 0;
		LineSeg3D bottom = startIsBottom ? startSeg : endSeg, top = startIsBottom ? endSeg : startSeg;
		EgressCorridor corr = d_stair ? new EgressStair(d_data.stairNameGen.getCurrentName(), bottom, top)
				: new EgressCorridor(d_data.rampNameGen.getCurrentName(), bottom, top);
		return corr.getCorridorGeom().isValid() ? corr : null;
	}

	/** Clears the points. */
	public void cancel()
	{
		clear();
		firePropChanged(CANCELLED);
	}

	private void clear()
	{
		d_points[0] = d_points[1] = d_points[2] = null;
		d_step = 0;
	}

	/**
	 * Adds the stair or ramp the points make to the model (as an operation with undo) and starts
	 * over. Nothing happens if the points make none.
	 */
	public void finish(Component c)
	{
		EgressCorridor corr = build();
		if (corr == null)
			return;
		clear();
		String name = d_stair ? Intl.intl("New Stair") : Intl.intl("New Ramp");
		UIHook.run(c, name, new MerlinOpImpl((app, md) -> add(md, corr)), 4);
		firePropChanged(COMPLETED);
	}

	/** Adds a stair or ramp made by build() to the model, with undo. */
	public static void add(MerlinData md, EgressCorridor corr)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			(corr instanceof EgressStair ? md.stairNameGen : md.rampNameGen).nextName();
			Undo.begin(md, corr instanceof EgressStair ? Intl.intl("New Stair") : Intl.intl("New Ramp"));
			Undo.insertUndoEntry_restoreSelection(md);
			NewCompUtil.addEgressComp(md, corr);
			Undo.end(md);
		}
	}

	/** A label giving the width and length of the stair or ramp the points make. */
	public IDisplayableTextSrc getLabelTextSrc(Unit lengthUnit, Color color)
	{
		EgressCorridor corr = build();
		return new IDisplayableTextSrc()
		{
			@Override
			public List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay)
			{
				if (corr == null)
					return List.of();
				EgressCorridor.CorridorGeom geom = corr.getCorridorGeom();
				String text = String.format(Intl.intl("Width: %s, Length: %s"),
						new UnitDouble(geom.getWidth(), Geometry.LENGTH_UNIT).convert(lengthUnit),
						new UnitDouble(geom.getLength(), Geometry.LENGTH_UNIT).convert(lengthUnit));
				return List.of(new RenderString(text, color, Util.translateMat(geom.top.p1), RenderString.Justification.LEFT,
						GeomConstants.PNT3D_ORIGIN, new int[] { 2, 2, 2, 2 }, null, null));
			}

			@Override
			public TextAttrs getTextDisplayAttrs()
			{
				return null;
			}
		};
	}
}
