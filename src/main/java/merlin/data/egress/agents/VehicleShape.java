package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.util.StringTagsUtil;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertySet;

/**
 * The body of an occupant that is not a cylinder: a polygon in the floor plan (a wheelchair, a
 * bed...), in coordinates local to the occupant's location, with a height, the pivot it turns
 * about, the places where assistants attach, and its 3D model.
 */
public class VehicleShape extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	/** The body types of occupants. */
	public enum ShapeType
	{
		CYLINDER(Intl.intl("Cylinder")),
		POLYGON(Intl.intl("Polygon"));

		public final String name;

		private ShapeType(String name) { this.name = name; }
		@Override public String toString() { return name; }
	}

	/** The vehicle shape of occupants that have none (they are cylinders). */
	public static final VehicleShape NONE = null;

	public static final PropertyDefs<VehicleShape> PROP_TYPES = PropertyDefs.defsRoot(VehicleShape.class,
			PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()));

	public static final DisplayProp<String> PROP_NAME = DisplayProps.build("VehicleShape.NAME", "", Intl.intl("Name"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<String> SEARCH_NAME = PROP_TYPES.storeDirectWrapper(NamedMerlinObj.NAME, PROP_NAME).attrFinish();

	/** The body outline in the floor plan (local coordinates). */
	public static final DisplayProp<IPolygon> PROP_POINTS = DisplayProps.build("VehicleShape.POINTS", IPolygon.class,
			PolyUtil.newPoly(new Point3d[] { new Point3d(-0.55, -0.35, 0), new Point3d(0.55, -0.35, 0), new Point3d(0.55, 0.35, 0), new Point3d(-0.55, 0.35, 0) }),
			Intl.intl("Shape"), Intl.intl("The outline of the vehicle."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<UnitDouble> PROP_HEIGHT = DisplayProps.build("VehicleShape.HEIGHT", new UnitDouble(1.2, SI.METER),
			Intl.intl("Height"), Intl.intl("The height of the vehicle."), 0)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/** The point the vehicle turns about (local coordinates). */
	public static final DisplayProp<Point3d> PROP_PIVOT = DisplayProps.build("VehicleShape.PIVOT", Point3d.class, new Point3d(),
			Intl.intl("Pivot"), Intl.intl("The point the vehicle turns about."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<IAvatar> PROP_MODEL = DisplayProps.build("VehicleShape.MODEL", IAvatar.class, ShapeAvatar.INSTANCE,
			Intl.intl("3D Model"), Intl.intl("The model that shows the vehicle in the results."))
			.attrFormatValue(a -> a == null ? IAvatar.HIDDEN_NAME : a.getName())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<Set<String>> PROP_ANIM_TAGS = DisplayProps.<Set<String>>buildGeneric("VehicleShape.ANIM_TAGS", Set.class,
			DisplayProps.emptySet(String.class), Intl.intl("Animation Tags"), Intl.intl("The tags of the animations used for occupants on the vehicle."))
			.attrFormatValue(tags -> StringTagsUtil.format(tags))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Where the model of an occupant riding the vehicle is placed. */
	public static final DisplayProp<UnitPoint3D> PROP_OCCAVATAR_OFFSET = DisplayProps.build("VehicleShape.OCCAVATAR_OFFSET", UnitPoint3D.class,
			new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT), Intl.intl("Occupant Model Offset"), Intl.intl("Where the occupant's model sits on the vehicle."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The places (local coordinates) where assistants attach to the vehicle to move it. */
	public static final DisplayProp<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = DisplayProps.build("VehicleShape.ATTACHED_AGENTS_POSITIONS", Point3d[].class,
			new Point3d[0], Intl.intl("Attached Occupant Positions"), Intl.intl("Where assistants stand to move the vehicle."))
			.attrFormatValue(pts -> Integer.toString(pts.length))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<Boolean> PROP_ALLOW_LATERAL = DisplayProps.build("VehicleShape.ALLOW_LATERAL", false,
			Intl.intl("Lateral Movement"), Intl.intl("Whether the vehicle may move sideways."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public VehicleShape()
	{
	}

	@Override
	public String getName()
	{
		return get(PROP_NAME);
	}

	@Override
	public void setName(String name)
	{
		set(PROP_NAME, name);
	}

	@Override
	public boolean isSetNameSupported()
	{
		return true;
	}

	/** The body outline in local coordinates. */
	public Point3d[] getBodyPoints()
	{
		return PolyUtil.getLoop(get(PROP_POINTS), 0, false);
	}

	/** The body outline placed at loc and turned by angle (radians, counter-clockwise). */
	public Point3d[] getBodyPoints(Point3d loc, double angle)
	{
		return place(getBodyPoints(), loc, angle);
	}

	/**
	 * The outline of the body together with the assistants' positions (their convex hull), placed
	 * at loc and turned by angle.
	 */
	public Point3d[] getOuterPoints(Point3d loc, double angle)
	{
		List<Point3d> points = new ArrayList<>(Arrays.asList(getBodyPoints()));
		Collections.addAll(points, get(PROP_ATTACHED_AGENTS_POSITIONS));
		return place(convexHull(points), loc, angle);
	}

	private static Point3d[] place(Point3d[] points, Point3d loc, double angle)
	{
		double c = Math.cos(angle), s = Math.sin(angle);
		Point3d[] result = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			Point3d p = points[i];
			result[i] = new Point3d(loc.x + c * p.x - s * p.y, loc.y + s * p.x + c * p.y, loc.z + p.z);
		}
		return result;
	}

	/** The convex hull in the floor plan, counter-clockwise (Andrew's monotone chain). */
	static Point3d[] convexHull(List<Point3d> points)
	{
		List<Point3d> pts = new ArrayList<>(points);
		pts.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
		if (pts.size() < 3) return pts.toArray(new Point3d[0]);
		Point3d[] hull = new Point3d[2 * pts.size()];
		int k = 0;
		for (Point3d p : pts) {
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) k--;
			hull[k++] = p;
		}
		for (int i = pts.size() - 2, t = k + 1; i >= 0; i--) {
			Point3d p = pts.get(i);
			while (k >= t && cross(hull[k - 2], hull[k - 1], p) <= 0) k--;
			hull[k++] = p;
		}
		return Arrays.copyOf(hull, k - 1);
	}

	private static double cross(Point3d o, Point3d a, Point3d b)
	{
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
