package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Settings of the tools that draw a flat shape on the working plane point by point: a polygon, a
 * rectangle (two opposite corners), a thick wall (a polyline with a thickness) or a thin wall (the
 * polyline itself, its segments grouped). The shape is handed to an IGeomBuilder, which turns it
 * into model objects (for example a room, or an area subtracted from the rooms).
 */
public class PlanarGeomBuilder extends MerlinProps
{
	public static final Object POINTS_CHANGED = "PlanarGeomBuilder.POINTS_CHANGED";
	public static final Object THICKNESS_CHANGED = "PlanarGeomBuilder.THICKNESS_CHANGED";
	public static final Object BUILDER_CHANGED = "PlanarGeomBuilder.BUILDER_CHANGED";
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
	public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";

	/** Turns a drawn shape into model objects. */
	public interface IGeomBuilder
	{
		void build(MerlinData md, PlanarGeomBuilder builder, IGeom shape);
	}

	public enum Mode
	{
		POLYGON,
		RECTANGLE,
		THICK_WALL,
		THIN_WALL,
	}

	private final Mode d_mode;
	private IGeomBuilder d_builder;
	private final List<Point3d> d_points = new ArrayList<>();
	private UnitDouble d_thickness = new UnitDouble(0.2, SI.METER);

	public PlanarGeomBuilder(Mode mode, IGeomBuilder builder)
	{
		d_mode = mode;
		d_builder = builder;
	}

	public Mode getMode()
	{
		return d_mode;
	}

	public IGeomBuilder getGeomBuilder()
	{
		return d_builder;
	}

	public void setGeomBuilder(IGeomBuilder builder)
	{
		d_builder = builder;
		firePropChanged(BUILDER_CHANGED);
	}

	public UnitDouble getThickness()
	{
		return d_thickness;
	}

	public void setThickness(UnitDouble thickness)
	{
		d_thickness = thickness;
		firePropChanged(THICKNESS_CHANGED);
	}

	public List<Point3d> getPoints()
	{
		return d_points;
	}

	/** Adds a point; a rectangle is complete with its second corner. */
	public void addPoint(Point3d p)
	{
		d_points.add(new Point3d(p));
		firePropChanged(POINTS_CHANGED);
	}

	/** Whether the points given make a whole shape (a rectangle needs exactly two). */
	public boolean isComplete()
	{
		switch (d_mode)
		{
		case RECTANGLE:
			return d_points.size() >= 2;
		case THICK_WALL:
		case THIN_WALL:
			return d_points.size() >= 2;
		default:
			return d_points.size() >= 3;
		}
	}

	/** The shape of the points given, or null if they make none. */
	public IGeom getShape()
	{
		return toShape(d_points);
	}

	private IGeom toShape(List<Point3d> pts)
	{
		Point3d[] loop;
		switch (d_mode)
		{
		case RECTANGLE:
			if (pts.size() < 2)
				return null;
			Point3d a = pts.get(0), b = pts.get(pts.size() - 1);
			loop = new Point3d[] { new Point3d(a.x, a.y, a.z), new Point3d(b.x, a.y, a.z), new Point3d(b.x, b.y, a.z),
					new Point3d(a.x, b.y, a.z) };
			break;
		case THICK_WALL:
			loop = wallOutline(pts, d_thickness.getValue(Geometry.LENGTH_UNIT));
			break;
		case THIN_WALL:
			List<IGeom> segs = new ArrayList<>();
			for (int m = 1; m < pts.size(); m++)
				if (pts.get(m - 1).distance(pts.get(m)) > 1e-9)
					segs.add(new LineSeg(new Point3d(pts.get(m - 1)), new Point3d(pts.get(m))));
			return segs.isEmpty() ? null : GeomUtil.group(segs);
		default:
			if (pts.size() < 3)
				return null;
			loop = new Point3d[pts.size()];
			for (int m = 0; m < loop.length; m++)
				loop[m] = new Point3d(pts.get(m).x, pts.get(m).y, pts.get(0).z);
		}
		if (loop == null)
			return null;
		double area = signedArea(loop);
		if (Math.abs(area) < 1e-9)
			return null;
		if (area < 0)
			Collections.reverse(Arrays.asList(loop));
		return PolyUtil.newPoly(loop);
	}

	private static double signedArea(Point3d[] loop)
	{
		double a = 0;
		for (int m = 0; m < loop.length; m++)
		{
			Point3d p = loop[m], q = loop[(m + 1) % loop.length];
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	/**
	 * The outline of a polyline widened by the thickness, its joints mitred: the left side forwards
	 * and the right side backwards.
	 */
	private static Point3d[] wallOutline(List<Point3d> pts, double thickness)
	{
		List<Point3d> line = new ArrayList<>();
		for (Point3d p : pts)
			if (line.isEmpty() || line.get(line.size() - 1).distance(p) > 1e-9)
				line.add(p);
		int n = line.size();
		if (n < 2 || thickness <= 0)
			return null;
		double z = line.get(0).z, h = thickness / 2;
		Point3d[] loop = new Point3d[2 * n];
		for (int m = 0; m < n; m++)
		{
			Vector3d off = new Vector3d();
			Vector3d in = m > 0 ? leftNormal(line.get(m - 1), line.get(m)) : null;
			Vector3d out = m < n - 1 ? leftNormal(line.get(m), line.get(m + 1)) : null;
			if (in == null)
				off.set(out);
			else if (out == null)
				off.set(in);
			else
			{
				off.add(in, out);
				double len = off.length();
				if (len < 1e-9)
					off.set(in);
				else
					off.scale(2.0 / (len * len));
			}
			off.scale(h);
			Point3d p = line.get(m);
			loop[m] = new Point3d(p.x + off.x, p.y + off.y, z);
			loop[2 * n - 1 - m] = new Point3d(p.x - off.x, p.y - off.y, z);
		}
		return loop;
	}

	private static Vector3d leftNormal(Point3d a, Point3d b)
	{
		Vector3d d = new Vector3d(b.x - a.x, b.y - a.y, 0);
		d.normalize();
		return new Vector3d(-d.y, d.x, 0);
	}

	/** Clears the points. */
	public void cancel()
	{
		d_points.clear();
		firePropChanged(CANCELLED);
	}

	/**
	 * Hands the shape of the points given to the geometry builder (as an operation with undo),
	 * then starts over.
	 */
	public void finish(Component c)
	{
		IGeom shape = getShape();
		d_points.clear();
		if (shape != null)
		{
			IGeomBuilder builder = d_builder;
			UIHook.run(c, Intl.intl("Build Geometry"), new MerlinOpImpl((app, md) -> builder.build(md, this, shape)), 4);
		}
		firePropChanged(COMPLETED);
	}
}
