package merlin.builders;

import java.awt.Component;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Settings of the Extract tool, which turns the walkable faces of imported geometry into rooms.
 * From the face under the pick point, it gathers the faces joined to it by edges that are no
 * steeper than the maximum slope. On each plane of those faces, their area less the footprint of
 * what stands on it below the maximum head height (gaps between footprints narrower than the gap
 * tolerance closed) becomes rooms, one for each separate piece.
 */
public class FloorExtractor3D extends MerlinProps
{
	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";

	private static final double EPS = 1e-6;

	private UnitPoint3D d_pickPoint = null;
	private ImportedGeom d_pickGeom = null;
	private UnitDouble d_maxHeadHeight = new UnitDouble(2.0, SI.METER);
	private UnitDouble d_maxSlope = new UnitDouble(45.0, NonSI.DEGREE_ANGLE);
	private UnitDouble d_gapTolerance = new UnitDouble(0.1, SI.METER);

	public UnitPoint3D getPickPoint()
	{
		return d_pickPoint;
	}

	/** Sets the point to extract from and the imported geometry it lies on (or null). */
	public void setPickPoint(UnitPoint3D p, ImportedGeom geom)
	{
		d_pickPoint = p;
		d_pickGeom = geom;
		firePropChanged(PICK_POINT_CHANGED);
	}

	public UnitDouble getMaxHeadHeight()
	{
		return d_maxHeadHeight;
	}

	public void setMaxHeadHeight(UnitDouble height)
	{
		d_maxHeadHeight = height;
		firePropChanged(HEAD_HEIGHT_CHANGED);
	}

	public UnitDouble getMaxSlope()
	{
		return d_maxSlope;
	}

	public void setMaxSlope(UnitDouble slope)
	{
		d_maxSlope = slope;
		firePropChanged(SLOPE_CHANGED);
	}

	public UnitDouble getGapTolerance()
	{
		return d_gapTolerance;
	}

	public void setGapTolerance(UnitDouble tol)
	{
		d_gapTolerance = tol;
		firePropChanged(GAP_TOLERANCE);
	}

	public boolean canExtractFloor()
	{
		return d_pickPoint != null && d_pickGeom != null;
	}

	/** Adds the rooms extracted from the pick point to the model (as an operation with undo). */
	public void extractFloor(Component c)
	{
		if (!canExtractFloor())
			return;
		UIHook.run(c, Intl.intl("Extract Rooms"), new MerlinOpImpl((app, md) -> extract(md)), 4);
	}

	/** Extracts the rooms and adds them to the model with undo; returns them. */
	public List<EgressRoom> extract(MerlinData md)
	{
		List<EgressRoom> rooms;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			rooms = findRooms(md);
		}
		if (rooms.isEmpty())
			return rooms;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(md, Intl.intl("Extract Rooms"));
			Undo.insertUndoEntry_restoreSelection(md);
			for (EgressRoom room : rooms)
				room.setColor(theUtil.newRandomColor());
			NewCompUtil.addEgressComps(md, true, rooms);
			Undo.end(md);
		}
		return rooms;
	}

	private List<EgressRoom> findRooms(MerlinData md)
	{
		List<EgressRoom> rooms = new ArrayList<>();
		Model model = GeomUtil.toNmtModel(md, d_pickGeom.getGeom(), 0);
		Face seed = model.findFace(d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT));
		double minNz = Math.cos(d_maxSlope.getValue(SI.RADIAN));
		if (seed == null || !isWalkable(seed, minNz))
			return rooms;
		Set<Face> region = GeomUtil.findTouchingFaces(seed, e -> false, f -> !isWalkable(f, minNz));
		List<Face> todo = new ArrayList<>(region);
		while (!todo.isEmpty())
		{
			Plane3d plane = upPlane(todo.get(0));
			List<Face> onPlane = new ArrayList<>();
			for (Face f : todo)
				if (samePlane(upPlane(f), plane))
					onPlane.add(f);
			todo.removeAll(onPlane);
			Area area = new Area();
			AABox bounds = new AABox();
			for (Face f : onPlane)
			{
				area.add(GeomUtil.toArea(f, plane));
				bounds.add(f.getBounds());
			}
			area.subtract(obstructions(model, region, plane, bounds));
			for (List<double[]> loops : pieces(area))
				rooms.add(toRoom(md, plane, loops));
		}
		return rooms;
	}

	private static boolean isWalkable(Face f, double minNz)
	{
		if (f.plane == null)
			return false;
		double n = Math.sqrt(f.plane.x * f.plane.x + f.plane.y * f.plane.y + f.plane.z * f.plane.z);
		return n > 0 && Math.abs(f.plane.z) / n >= minNz - EPS;
	}

	/** The face's plane, its normal made unit length and pointing up. */
	private static Plane3d upPlane(Face f)
	{
		double n = Math.sqrt(f.plane.x * f.plane.x + f.plane.y * f.plane.y + f.plane.z * f.plane.z);
		double s = f.plane.z < 0 ? -1 / n : 1 / n;
		return new Plane3d(f.plane.x * s, f.plane.y * s, f.plane.z * s, f.plane.w * s);
	}

	private static boolean samePlane(Plane3d a, Plane3d b)
	{
		return Math.abs(a.x - b.x) < 1e-6 && Math.abs(a.y - b.y) < 1e-6 && Math.abs(a.z - b.z) < 1e-6 && Math.abs(a.w - b.w) < 1e-4;
	}

	private static double heightAbove(Plane3d plane, Point3d p)
	{
		return plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w;
	}

	/**
	 * The footprint (on the plane) of the objects (edge-joined faces outside the region) that
	 * reach into the space between the plane and the head height above the bounds, with narrow
	 * gaps between them closed.
	 */
	private Area obstructions(Model model, Set<Face> region, Plane3d plane, AABox bounds)
	{
		double head = d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT);
		Area result = new Area();
		List<Face> rest = new ArrayList<>(model.getFaces());
		rest.removeAll(region);
		while (!rest.isEmpty())
		{
			Set<Face> object = GeomUtil.findTouchingFaces(rest.get(0), e -> false, region::contains);
			rest.removeAll(object);
			boolean obstructs = false;
			Area footprint = new Area();
			for (Face f : object)
			{
				AABox fb = f.getBounds();
				if (fb.getMaxX() < bounds.getMinX() || fb.getMinX() > bounds.getMaxX() || fb.getMaxY() < bounds.getMinY()
						|| fb.getMinY() > bounds.getMaxY())
					continue;
				double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
				Point3d mn = fb.getMin(), mx = fb.getMax();
				for (int k = 0; k < 8; k++)
				{
					Point3d corner = new Point3d((k & 1) == 0 ? mn.x : mx.x, (k & 2) == 0 ? mn.y : mx.y, (k & 4) == 0 ? mn.z : mx.z);
					lo = Math.min(lo, heightAbove(plane, corner));
					hi = Math.max(hi, heightAbove(plane, corner));
				}
				obstructs |= hi > EPS && lo < head;
				if (f.plane != null && Math.abs(f.plane.z) > EPS && lo < head)
					footprint.add(GeomUtil.toArea(f, plane));
			}
			if (obstructs)
				result.add(footprint);
		}
		return close(result, d_gapTolerance.getValue(Geometry.LENGTH_UNIT) / 2);
	}

	/** The area grown by r in eight directions. */
	private static Area grow(Area a, double r)
	{
		Area result = new Area(a);
		for (int m = 0; m < 8; m++)
		{
			double ang = m * Math.PI / 4;
			result.add(a.createTransformedArea(AffineTransform.getTranslateInstance(r * Math.cos(ang), r * Math.sin(ang))));
		}
		return result;
	}

	/** Closes gaps narrower than 2r: grows the area by r, then shrinks it by r. */
	private static Area close(Area a, double r)
	{
		if (a.isEmpty() || r <= 0)
			return a;
		Area grown = grow(a, r);
		Rectangle2D b = grown.getBounds2D();
		Area outside = new Area(new Rectangle2D.Double(b.getX() - 2 * r, b.getY() - 2 * r, b.getWidth() + 4 * r, b.getHeight() + 4 * r));
		outside.subtract(grown);
		Area result = new Area(grown);
		result.subtract(grow(outside, r));
		return result;
	}

	/**
	 * The separate pieces of an area, each as its outer loop followed by its holes. A loop inside
	 * an odd number of others is a hole of the smallest loop around it.
	 */
	private static List<List<double[]>> pieces(Area area)
	{
		List<double[]> loops = new ArrayList<>();
		List<Double> loop = new ArrayList<>();
		double[] c = new double[6];
		for (PathIterator it = area.getPathIterator(null, 1e-3); !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
				loop.clear();
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
			{
				loop.add(c[0]);
				loop.add(c[1]);
			}
			else if (type == PathIterator.SEG_CLOSE && loop.size() >= 6)
			{
				double[] l = loop.stream().mapToDouble(Double::doubleValue).toArray();
				if (Math.abs(signedArea(l)) > EPS)
					loops.add(l);
			}
		}
		List<List<double[]>> result = new ArrayList<>();
		List<double[]> outers = new ArrayList<>();
		for (double[] l : loops)
			if (containing(loops, l).size() % 2 == 0)
			{
				outers.add(l);
				result.add(new ArrayList<>(List.of(l)));
			}
		for (double[] l : loops)
		{
			List<double[]> around = containing(loops, l);
			if (around.size() % 2 == 1)
			{
				around.retainAll(outers);
				around.sort((a, b) -> Double.compare(Math.abs(signedArea(a)), Math.abs(signedArea(b))));
				if (!around.isEmpty())
					result.get(outers.indexOf(around.get(0))).add(l);
			}
		}
		return result;
	}

	/** The loops other than l that contain it. */
	private static List<double[]> containing(List<double[]> loops, double[] l)
	{
		List<double[]> result = new ArrayList<>();
		for (double[] o : loops)
			if (o != l && contains(o, l[0], l[1]))
				result.add(o);
		return result;
	}

	private static double signedArea(double[] l)
	{
		double a = 0;
		for (int m = 0; m < l.length; m += 2)
		{
			int n = (m + 2) % l.length;
			a += l[m] * l[n + 1] - l[n] * l[m + 1];
		}
		return a / 2;
	}

	private static boolean contains(double[] l, double x, double y)
	{
		boolean in = false;
		for (int m = 0, k = l.length - 2; m < l.length; k = m, m += 2)
			if ((l[m + 1] > y) != (l[k + 1] > y) && x < (l[k] - l[m]) * (y - l[m + 1]) / (l[k + 1] - l[m + 1]) + l[m])
				in = !in;
		return in;
	}

	/** A room on the plane bounded by the loops (in the plane's local frame). */
	private static EgressRoom toRoom(MerlinData md, Plane3d plane, List<double[]> loops)
	{
		Matrix4d toWorld = Util.getLocalToWorldXform(plane);
		List<IParametric3D> boundary = new ArrayList<>();
		for (double[] l : loops)
		{
			for (int m = 0; m < l.length; m += 2)
			{
				int n = (m + 2) % l.length;
				Point3d p = new Point3d(l[m], l[m + 1], 0), q = new Point3d(l[n], l[n + 1], 0);
				toWorld.transform(p);
				toWorld.transform(q);
				boundary.add(new LineSeg3D(p, q));
			}
		}
		Model model = new Model();
		GeomUtil.addFaceToModel(model, 0, plane, boundary);
		int[] boundaryid = { 1 };
		for (Edge edge : model.getEdges())
			edge.groups = boundaryid;
		String name = md.roomNameGen.getCurrentName();
		md.roomNameGen.nextName();
		return new EgressRoom(name, model);
	}
}
