/*
 * Models a target placed in a room, with location, orientation, priority and drawing radius stored
 * in a property set, and enabled and visible flags kept in plain fields. The property definitions
 * route reads and writes through PROPS, and changes fire events; a location change is also
 * reported as a topology change. getGeom builds a disk with an optional facing line from the
 * stored values, setGeom reads a new location back from edited geometry, and getDisplayGeom styles
 * that same geometry for drawing.
 */
package merlin.data.egress.agents;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.ARoomPlacedObj;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A place in a room that one occupant at a time can go to and hold (a seat, a workstation),
 * with a priority and an optional orientation the occupant takes there.
 */
public class OccTarget extends ARoomPlacedObj implements IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	private static final Color BASE_COLOR = new Color(0.1f, 0.6f, 0.9f);

	/**
	 * Property values live in d_props; the second lambda replaces it with a new empty set.
	 */
	public static final PropertyDefs<OccTarget> PROPS = PropertyDefs.defsInheritPropsOnly(OccTarget.class,
			PropertyDefs.serializedOnly(obj -> ((OccTarget) obj).d_props, obj -> ((OccTarget) obj).d_props = new PropertySet()),
			NamedMerlinObj.PROPS);

	/**
	 * Reads and writes go through isEnabled and setEnabled, so the value lives in d_enabled rather
	 * than in d_props.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROPS.storeAsPlainOldData(MerlinData.ENABLED)
			.attrGetter(OccTarget::isEnabled, Stream.empty())
			.attrSetter(OccTarget::setEnabled, null)
			.attrFinish();

	/**
	 * The visibility as the user set it, read straight from d_visible without regard to the
	 * enabled flag; undo of VISIBILITY restores this value.
	 */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("OccTarget.STORED_VISIBILITY", true)
			.attrAddMarkers(MerlinData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrGetter(obj -> obj.d_visible, Stream.empty())
			.attrSetter(OccTarget::setVisible, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * The shown visibility, which depends on STORED_VISIBILITY and ENABLED: a disabled target
	 * reads as hidden even when d_visible is true.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROPS.storeAsWrapper(MerlinData.VISIBILITY)
			.attrGetter(OccTarget::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
			.attrSetter(OccTarget::setVisible, null)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Changing the location fires a topology event besides the property's own; comparisons show it
	 * as a point in the length unit.
	 */
	public static final DisplayProp<Point3d> LOCATION = DisplayProps.build("OccTarget.LOCATION", Point3d.class, new Point3d(),
			Intl.intl("Location"), "")
			.attrStoreAsPlainOldData(PROPS)
			.attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
			.attrComparisonEditor(PropComparisons.factory().convert((Point3d p) -> new UnitPoint3D(p, Geometry.LENGTH_UNIT), PropComparisons.factory().unitPoint3D(0)))
			.attrFinish();

	/** The direction the occupant faces at the target (angle from +X), or null for any direction. */
	public static final DisplayProp<UnitDouble> ORIENT = DisplayProps.build("OccTarget.ORIENT", UnitDouble.class, null,
			Intl.intl("Orientation"), Intl.intl("The direction the occupant faces at the target."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(a -> a == null ? Intl.intl("<any>") : a.toString())
			.attrStoreAsPlainOldData(PROPS)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(7))
			.attrFinish();

	public static final DisplayProp<Double> PRIORITY = DisplayProps.build("OccTarget.PRIORITY", 0.0,
			Intl.intl("Priority"), Intl.intl("Occupants that prefer priorities choose targets by this value."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrComparisonEditor(PropComparisons.factory().dbl())
			.attrFinish();

	/** The radius the target is drawn with. */
	public static final DisplayProp<UnitDouble> RADIUS = DisplayProps.build("OccTarget.RADIUS", new UnitDouble(0.25, SI.METER),
			Intl.intl("Radius"), Intl.intl("The size of the target."), 0)
			.attrStoreAsPlainOldData(PROPS)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * Holds the values of the PROPS-stored properties, including LOCATION, ORIENT, PRIORITY and
	 * RADIUS.
	 */
	private PropertySet d_props = new PropertySet();
	private boolean d_enabled = true;
	private boolean d_visible = true;

	public OccTarget(String name, Point3d location)
	{
		super(name);
		d_props.set(LOCATION, location);
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		// Returns early when nothing changes, so no event fires for a repeated set.
		if (enabled == d_enabled) return;
		d_enabled = enabled;
		// Enabling or disabling is also reported as a topology change.
		changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
	}

	@Override
	public boolean isVisible()
	{
		// A disabled target is never reported visible, whatever d_visible holds.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible == d_visible) return;
		d_visible = visible;
		// The event names both the stored and the shown visibility, since the shown one is derived
		// from the stored one.
		changedEvt(STORED_VISIBILITY, MerlinData.VISIBILITY);
	}

	public Point3d getLocation()
	{
		return get(LOCATION);
	}

	@Override
	protected Point3d getPlacement()
	{
		// The room placement comes from the stored location.
		return getLocation();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROPS;
	}

	/** A disk of the target's radius, with a line in the facing direction when one is set. */
	@Override
	public IGeomNode getGeom()
	{
		Point3d loc = getLocation();
		double r = get(RADIUS).getValue(Geometry.LENGTH_UNIT);
		List<IGeom> geoms = new ArrayList<>();
		// The disk is centred on the location with normal +Z and radius r, and carries the
		// target's room.
		geoms.add(new RoomLocationGeometry(getRoom(), GeomConstants.VEC3D_ZPOS, loc, r));
		UnitDouble orient = get(ORIENT);
		if (orient != null) {
			// The facing direction is +X rotated about +Z by the orientation angle; the tip is loc
			// + r·dir, so the line runs from the centre out a distance r, e.g. 0.25 for the
			// default radius.
			Vector3d dir = Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, orient.getValue(Geometry.ANGLE_UNIT));
			Point3d tip = new Point3d(loc);
			tip.scaleAdd(r, dir, tip);
			geoms.add(new LineSeg(loc, tip));
		}
		return GeomNodeUtil.newNode(new GeomGroup(geoms));
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// The node is flattened to a single local geometry before the location is read from it.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof GeomGroup) {
			// In a group, the first Point part sets the location and the rest are skipped; a group
			// with no Point part leaves the location unchanged.
			for (IGeom part : ((GeomGroup) geom).explode(new ArrayList<>())) {
				if (part instanceof Point) {
					set(LOCATION, new Point3d(((Point) part).loc));
					return;
				}
			}
		}
		else if (geom instanceof RoomLocationGeometry) set(LOCATION, new Point3d(((RoomLocationGeometry) geom).location));
		else if (geom instanceof Point) set(LOCATION, new Point3d(((Point) geom).loc));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		PropsBuilder gprops = new PropsBuilder();
		// Black edges of width 2, faces in BASE_COLOR and black vertices of size 6.
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 6));
		return new DisplayGeom(getGeom(), gprops);
	}
}
