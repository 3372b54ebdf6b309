/*
 * Supplies the shared state and drawing of queue points placed in rooms: a location kept in the
 * object's property set and a visibility flag kept in a field. The location doubles as the
 * placement point and as a single-point geometry. Editing that geometry moves the location, and
 * each location change is reported as a topology change. Subclasses choose the color of the drawn
 * vertex.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.ARoomPlacedObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertySet;

/**
 * A point of a queue placed on the floor of a room (a path node or a service point).
 */
public abstract class AQueuePoint extends ARoomPlacedObj implements IQueueElement
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<AQueuePoint> PROPS = PropertyDefs.defsInheritPropsOnly(AQueuePoint.class,
			PropertyDefs.serializedOnly(obj -> ((AQueuePoint) obj).d_props, obj -> ((AQueuePoint) obj).d_props = new PropertySet()),
			NamedMerlinObj.PROPS);

	/**
	 * A move is also reported as a topology change, since the point's placement follows its
	 * location. The comparison editor shows the location as a point in the geometry length unit.
	 */
	public static final DisplayProp<Point3d> LOCATION = DisplayProps.build("AQueuePoint.LOCATION", Point3d.class, new Point3d(),
			Intl.intl("Location"), "")
			.attrStoreAsPlainOldData(PROPS)
			.attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
			.attrComparisonEditor(PropComparisons.factory().convert((Point3d p) -> new UnitPoint3D(p, Geometry.LENGTH_UNIT), PropComparisons.factory().unitPoint3D(0)))
			.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROPS.storeAsPlainOldData(MerlinData.VISIBILITY)
			.attrGetter(AQueuePoint::isVisible, Stream.empty())
			.attrSetter(AQueuePoint::setVisible, null)
			.attrFinish();

	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;

	protected AQueuePoint(String name, Point3d location)
	{
		super(name);
		// Stores the location straight into the property set rather than going through set.
		d_props.set(LOCATION, location);
	}

	public Point3d getLocation()
	{
		return get(LOCATION);
	}

	public void setLocation(Point3d loc)
	{
		set(LOCATION, loc);
	}

	@Override
	protected Point3d getPlacement()
	{
		return getLocation();
	}

	/** The color the point is drawn in. */
	protected abstract Color getDrawColor();

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new Point(getLocation()));
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// Flattens the node to one local geometry. Only a Point moves the location; any other
		// shape is ignored, and the Point's coordinates are copied into a new Point3d.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof Point) setLocation(new Point3d(((Point) geom).loc));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Drawn as a vertex of size 10 in the subclass's color.
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(getDrawColor(), 10));
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Unchanged values return early, so no visibility event fires.
		if (visible == d_visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
}
