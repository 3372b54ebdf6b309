package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import thunderheadeng.dependencies.SkipDep;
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
public abstract class AQueuePoint extends NamedMerlinObj implements IEgressObj, IQueueElement
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<AQueuePoint> PROPS = PropertyDefs.defsInheritPropsOnly(AQueuePoint.class,
			PropertyDefs.serializedOnly(obj -> ((AQueuePoint) obj).d_props, obj -> ((AQueuePoint) obj).d_props = new PropertySet()),
			NamedMerlinObj.PROPS);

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
	/** The room the point lies in; saved with the topology. */
	@SkipDep
	private transient IEgressOccupiable d_room;

	protected AQueuePoint(String name, Point3d location)
	{
		super(name);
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

	public IEgressOccupiable getRoom()
	{
		return d_room;
	}

	/** The color the point is drawn in. */
	protected abstract Color getDrawColor();

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}

	@Override
	public void connectTo(IEgressObj obj)
	{
		// the room is found by updateTopo
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		if (obj == d_room) {
			d_room = null;
			changedEvt(MerlinData.CONNECTION);
		}
	}

	/** Finds the room under the point. */
	@Override
	public boolean updateTopo()
	{
		if (getDomain() == null) return true;
		Point3d loc = getLocation();
		GeomUtil.FindResult found = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(loc.x, loc.y, loc.z + 1e-6),
				new Point3d(loc.x, loc.y, loc.z - 1e-6), 1);
		IEgressOccupiable room = found != null ? found.room : null;
		if (room != d_room) {
			d_room = room;
			changedEvt(MerlinData.CONNECTION);
		}
		return true;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		return d_room == null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		return getLocation();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		return getLocation();
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_room = (IEgressOccupiable) ois.readObject();
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new Point(getLocation()));
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof Point) setLocation(new Point3d(((Point) geom).loc));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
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
		if (visible == d_visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
}
