package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.value.IVariant;

/**
 * A door between two rooms, or from a room to the outside (an exit). A thin door is a segment on
 * the shared edge of two touching rooms; a thick door is a quad bridging the gap between the edges
 * of two rooms (a wall's thickness). Occupants pass it at a limited flow rate.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** How far from a door edge the rooms on its sides are looked for. */
	private static final double PROBE_DIST = 0.01;

	/**
	 * The shape of a door and the rooms it joins. The boundary is the segment of a thin door
	 * (2 points) or the quad of a thick one (4 points: the first two on the first room's edge, the
	 * other two on the second room's edge, in order around the quad).
	 */
	public static class DoorGeom implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final IEgressOccupiable d_room1;
		public final IEgressOccupiable d_room2;
		/** The door's edge on the first room's boundary. */
		public final LineSeg3D d_attachedEdge1;
		/** The door's edge on the second room's boundary (the same as the first for a thin door). */
		public final LineSeg3D d_attachedEdge2;
		public final Point3d[] d_boundary;
		/** Horizontal unit vector pointing from the first room to the second. */
		public final Vector3d d_dirVec;
		/** Whether the user may move and resize the door. */
		public final boolean d_allowManip;

		public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2,
				Point3d[] boundary, Vector3d dirVec, boolean allowManip)
		{
			d_room1 = room1;
			d_room2 = room2;
			d_attachedEdge1 = attachedEdge1;
			d_attachedEdge2 = attachedEdge2;
			d_boundary = boundary;
			d_dirVec = dirVec;
			d_allowManip = allowManip;
		}

		/** A thin door along the segment p1-p2; the rooms are found by the topology. */
		public DoorGeom(Point3d p1, Point3d p2)
		{
			this(null, null, new LineSeg3D(p1, p2), new LineSeg3D(p1, p2), new Point3d[] { p1, p2 }, horizontalNormal(p1, p2), true);
		}

		public Point3d[] getBoundary()
		{
			return d_boundary;
		}

		public boolean isThin()
		{
			return d_boundary != null && d_boundary.length == 2;
		}

		/** A usable shape: 2 or 4 distinct points, and for a thick door two edges of equal length. */
		public boolean isValid()
		{
			if (d_boundary == null || (d_boundary.length != 2 && d_boundary.length != 4)) return false;
			for (Point3d p : d_boundary)
				if (p == null || Double.isNaN(p.x + p.y + p.z)) return false;
			if (d_boundary[0].distance(d_boundary[1]) < 1e-6) return false;
			if (d_boundary.length == 4) {
				double w1 = d_boundary[0].distance(d_boundary[1]);
				double w2 = d_boundary[2].distance(d_boundary[3]);
				if (Math.abs(w1 - w2) > 1e-3 * Math.max(1.0, w1)) return false;
			}
			return true;
		}

		/** The width of the opening. */
		public double getWidth()
		{
			return d_boundary == null ? 0.0 : d_boundary[0].distance(d_boundary[1]);
		}

		/** The door as a model: the quad face of a thick door, or the edge of a thin one. */
		public Model asModel()
		{
			Model model = new Model();
			if (isThin()) {
				model.addEdge(0, new LineSeg3D(d_boundary[0], d_boundary[1]));
			} else {
				model.addPolygonFace(0, new Plane3d(true, d_boundary), d_boundary);
			}
			return model;
		}

		/** The segment occupants cross: a thin door itself, or the middle line of a thick one. */
		public LineSeg3D getCrossing()
		{
			if (isThin()) return new LineSeg3D(d_boundary[0], d_boundary[1]);
			return new LineSeg3D(Util3D.getMidPoint(d_boundary[0], d_boundary[3]), Util3D.getMidPoint(d_boundary[1], d_boundary[2]));
		}

		/** The same shape joining other rooms. */
		DoorGeom withRooms(IEgressOccupiable room1, IEgressOccupiable room2, Vector3d dirVec)
		{
			return new DoorGeom(room1, room2, d_attachedEdge1, d_attachedEdge2, d_boundary, dirVec, d_allowManip);
		}

		/** The shape moved by the matrix, joining no rooms. */
		DoorGeom transform(Matrix4d m)
		{
			Point3d[] b = new Point3d[d_boundary.length];
			for (int i = 0; i < b.length; i++)
				b[i] = Util3D.xform(m, new Point3d(d_boundary[i]));
			Vector3d dir = d_dirVec == null ? null : new Vector3d(d_dirVec);
			if (dir != null) m.transform(dir);
			return new DoorGeom(null, null, d_attachedEdge1.transform(m), d_attachedEdge2.transform(m), b, dir, d_allowManip);
		}

		/** The same shape with an opening of the given width, kept centred on each edge. */
		DoorGeom withWidth(double width)
		{
			Point3d[] b = d_boundary.clone();
			resize(b, 0, 1, width);
			LineSeg3D e1 = new LineSeg3D(b[0], b[1]), e2 = e1;
			if (b.length == 4) {
				resize(b, 3, 2, width);
				e2 = new LineSeg3D(b[3], b[2]);
			}
			return new DoorGeom(d_room1, d_room2, e1, e2, b, d_dirVec, d_allowManip);
		}

		private static void resize(Point3d[] b, int i1, int i2, double width)
		{
			Point3d c = Util3D.getMidPoint(b[i1], b[i2]);
			Vector3d u = Util3D.vector(b[i1], b[i2]);
			if (u.lengthSquared() == 0) u = new Vector3d(1, 0, 0);
			u.normalize();
			Point3d p1 = new Point3d(c), p2 = new Point3d(c);
			p1.scaleAdd(-width / 2, u, p1);
			p2.scaleAdd(width / 2, u, p2);
			b[i1] = p1;
			b[i2] = p2;
		}
	}

	/** A horizontal unit vector across the segment p1-p2. */
	static Vector3d horizontalNormal(Point3d p1, Point3d p2)
	{
		Vector3d d = Util3D.vector(p1, p2);
		Vector3d n = new Vector3d(d.y, -d.x, 0);
		if (n.lengthSquared() == 0) return new Vector3d(1, 0, 0);
		n.normalize();
		return n;
	}

	public static final PropertyDefs<EgressDoor> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(EgressDoor.class, null, AEgressComp.PROP_TYPES);

	/** The shape, so that restore objects (undo) take it back; the restore path assigns the field without events. */
	static final TypedProp<DoorGeom> GEOM = TypedProps.build("EgressDoor.GEOM", DoorGeom.class, null)
			.<EgressDoor>attrStoreAsMutable(PROP_TYPES)
			.attrGetter(EgressDoor::getDoorGeom, Stream.empty())
			.attrSetter((door, geom) -> door.setGeom(geom, true), (door, geom) -> door.d_geom = geom)
			.attrSurrogateEquals(null)
			.attrFinish();

	/** The width of the opening; setting it resizes the door about its centre. */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressDoor.WIDTH", new UnitDouble(0.9144, SI.METER),
			Intl.intl("Width"), Intl.intl("The width of the door opening."), 0)
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(EgressDoor::getUDWidth, Stream.empty())
			.attrSetter(EgressDoor::setUDWidth, null)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/** The delay each occupant spends passing the door. */
	public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("EgressDoor.WAIT_TIME",
			IDistributedVal.class, new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), Intl.intl("Delay"),
			Intl.intl("The time each occupant waits to pass the door."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.<UnitDouble>factory().distributedValue(1))
			.attrFinish();

	private static final DisplayProp<IVariant<EgressDoorDir>> STATE_PROP = PROP_TYPES.storeAsPlainOldData(IEgressConnector.STATE)
			.attrGetter(EgressDoor::getState, Stream.empty())
			.attrSetter(EgressDoor::setState, null)
			.attrFinish();

	private static final DisplayProp<IEgressFlowrate> FLOWRATE_PROP = PROP_TYPES.storeAsPlainOldData(IEgressConnector.FLOWRATE)
			.attrFinish();

	private DoorGeom d_geom;
	private IVariant<EgressDoorDir> d_state = IEgressConnector.STATE.defVal;

	public EgressDoor(String name, DoorGeom geom)
	{
		super(name);
		d_geom = geom;
	}

	public DoorGeom getDoorGeom()
	{
		return d_geom;
	}

	/** Replaces the shape; the rooms are found again unless topoUnchanged. */
	public void setGeom(DoorGeom geom, boolean markTopoDirty)
	{
		d_geom = geom;
		if (markTopoDirty) changedEvt(MerlinData.TOPOLOGY, MerlinData.CONNECTION);
		else changedEvt(MerlinData.CONNECTION);
	}

	/** Collapses an unusable shape to a thin door on its first edge. */
	public void makeGeomValid()
	{
		LineSeg3D e = d_geom.d_attachedEdge1;
		setGeom(new DoorGeom(d_geom.d_room1, d_geom.d_room2, e, e, new Point3d[] { new Point3d(e.p1), new Point3d(e.p2) },
				horizontalNormal(e.p1, e.p2), d_geom.d_allowManip), true);
	}

	public Point3d[] getBoundary()
	{
		return d_geom.d_boundary;
	}

	/** The door's edge on its first room. */
	public LineSeg3D getEdge1()
	{
		return d_geom.d_attachedEdge1;
	}

	/** The door's edge on its second room. */
	public LineSeg3D getEdge2()
	{
		return d_geom.d_attachedEdge2;
	}

	public IEgressOccupiable getRoom1()
	{
		return d_geom.d_room1;
	}

	public IEgressOccupiable getRoom2()
	{
		return d_geom.d_room2;
	}

	public boolean isThin()
	{
		return d_geom.isThin();
	}

	@Override
	public boolean isExit()
	{
		return (d_geom.d_room1 == null) != (d_geom.d_room2 == null);
	}

	@Override
	public IEgressOccupiable[] getConnectedComps()
	{
		return new IEgressOccupiable[] { d_geom.d_room1, d_geom.d_room2 };
	}

	public IVariant<EgressDoorDir> getState()
	{
		return d_state;
	}

	public void setState(IVariant<EgressDoorDir> state)
	{
		if (Objects.equals(state, d_state)) return;
		d_state = state;
		changedEvt(IEgressConnector.STATE);
	}

	@Override
	public IEgressFlowrate getFlowrate()
	{
		return get(IEgressConnector.FLOWRATE);
	}

	@Override
	public UnitDouble getUDWidth()
	{
		return new UnitDouble(d_geom.getWidth(), Geometry.LENGTH_UNIT);
	}

	public void setUDWidth(UnitDouble width)
	{
		double w = width.getValue(Geometry.LENGTH_UNIT);
		if (Math.abs(w - d_geom.getWidth()) < 1e-9) return;
		d_geom = d_geom.withWidth(w);
		changedEvt(WIDTH, MerlinData.TOPOLOGY);
	}

	@Override
	public IDistributedVal<UnitDouble> getWaitTime()
	{
		return get(WAIT_TIME);
	}

	/**
	 * The direction in which a one-way state lets occupants cross the door: across the door,
	 * towards the side the state's axis direction points to.
	 */
	public Vector2d adjustForDoor(EgressDoorDir dir)
	{
		LineSeg3D cross = d_geom.getCrossing();
		Vector3d n = horizontalNormal(cross.p1, cross.p2);
		double dot = n.x * dir.dir.x + n.y * dir.dir.y;
		if (Math.abs(dot) < 1e-9) return new Vector2d(dir.dir);
		return dot > 0 ? new Vector2d(n.x, n.y) : new Vector2d(-n.x, -n.y);
	}

	/** Moves the door; it joins no rooms until the topology finds them again. */
	public void transform(TransformInfo ti)
	{
		if (ti.isIdentity()) return;
		setGeom(d_geom.transform(ti.getMatrix()), true);
	}

	// IEgressObj: a door links the rooms on its sides.

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		List<IEgressObj> conns = new ArrayList<>(2);
		if (d_geom.d_room1 != null) conns.add(d_geom.d_room1);
		if (d_geom.d_room2 != null && d_geom.d_room2 != d_geom.d_room1) conns.add(d_geom.d_room2);
		return conns;
	}

	@Override
	public void connectTo(IEgressObj obj)
	{
		// the rooms are found by updateTopo
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		if (obj == d_geom.d_room1 || obj == d_geom.d_room2) {
			IEgressOccupiable r1 = d_geom.d_room1 == obj ? null : d_geom.d_room1;
			IEgressOccupiable r2 = d_geom.d_room2 == obj ? null : d_geom.d_room2;
			d_geom = d_geom.withRooms(r1, r2, d_geom.d_dirVec);
			changedEvt(MerlinData.CONNECTION);
		}
	}

	/** Whether the component may be on a side of this door. */
	protected boolean acceptsSide(IEgressOccupiable comp)
	{
		return comp instanceof EgressRoom;
	}

	/** The component found just off the given point of a door edge, in direction dir, disabled or not. */
	protected IEgressOccupiable findSide(MerlinData md, Point3d edgeMid, Vector3d dir)
	{
		Point3d probe = new Point3d(edgeMid);
		probe.scaleAdd(PROBE_DIST, dir, probe);
		Point3d top = new Point3d(probe.x, probe.y, probe.z + PROBE_DIST);
		Point3d bottom = new Point3d(probe.x, probe.y, probe.z - PROBE_DIST);
		for (GeomUtil.FindResult found : GeomUtil.findRooms(md, () -> {}, top, bottom, 3)) {
			if (found.room != this && acceptsSide(found.room)) return found.room;
		}
		return null;
	}

	/** Finds the rooms on the two sides of the door. */
	@Override
	public boolean updateTopo()
	{
		MerlinData md = getDomain();
		if (md == null || !d_geom.isValid()) return true;
		Point3d m1 = Util3D.getMidPoint(d_geom.d_attachedEdge1.p1, d_geom.d_attachedEdge1.p2);
		Point3d m2 = Util3D.getMidPoint(d_geom.d_attachedEdge2.p1, d_geom.d_attachedEdge2.p2);
		Vector3d dir;
		if (isThin()) {
			dir = horizontalNormal(d_geom.d_boundary[0], d_geom.d_boundary[1]);
		} else {
			dir = Util3D.vector(m1, m2);
			dir.z = 0;
			if (dir.lengthSquared() == 0) dir = horizontalNormal(d_geom.d_boundary[0], d_geom.d_boundary[1]);
			dir.normalize();
		}
		IEgressOccupiable room1 = findSide(md, m1, Util3D.negate(dir));
		IEgressOccupiable room2 = findSide(md, m2, dir);
		if (room1 == null && room2 != null) {
			room1 = room2;
			room2 = null;
			dir = Util3D.negate(dir);
			if (!isThin()) {
				Point3d[] b = d_geom.d_boundary;
				d_geom = new DoorGeom(null, null, d_geom.d_attachedEdge2, d_geom.d_attachedEdge1,
						new Point3d[] { b[3], b[2], b[1], b[0] }, d_geom.d_dirVec, d_geom.d_allowManip);
			}
		}
		if (room1 != d_geom.d_room1 || room2 != d_geom.d_room2) {
			d_geom = d_geom.withRooms(room1, room2, dir);
			changedEvt(MerlinData.CONNECTION);
		}
		return true;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		return true;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		LineSeg3D cross = d_geom.getCrossing();
		return Util3D.getMidPoint(cross.p1, cross.p2);
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		LineSeg3D cross = d_geom.getCrossing();
		Vector3d d = Util3D.vector(cross.p1, cross.p2);
		double len2 = d.lengthSquared();
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, Util3D.vector(cross.p1, p).dot(d) / len2));
		return Util3D.linesegPoint(cross.p1, cross.p2, t);
	}

	/** The rooms are part of the door's shape, which is saved with its fields. */
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	}

	// IEgressComp

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors)
	{
		connectors.add(this);
	}

	@Override
	public Collection<? extends IParametric3D> getSharedEdges(EgressRoom room)
	{
		List<IParametric3D> edges = new ArrayList<>(2);
		if (room == d_geom.d_room1) edges.add(d_geom.d_attachedEdge1);
		if (room == d_geom.d_room2 && (edges.isEmpty() || !isThin())) edges.add(d_geom.d_attachedEdge2);
		return edges;
	}

	/** A thick door adds its half on the room's side to the room. */
	@Override
	public EgressRoom getExtraGeom(EgressRoom room)
	{
		if (isThin() || !d_geom.isValid()) return null;
		Point3d[] b = d_geom.d_boundary;
		LineSeg3D cross = d_geom.getCrossing();
		Point3d[] half;
		if (room == d_geom.d_room1) half = new Point3d[] { b[0], b[1], cross.p2, cross.p1 };
		else if (room == d_geom.d_room2) half = new Point3d[] { cross.p1, cross.p2, b[2], b[3] };
		else return null;
		Model model = new Model();
		if (!model.addPolygonFace(0, new Plane3d(true, half), half)) return null;
		return new EgressRoom(getName(), model);
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
	{
		if (!d_geom.isValid() || (d_geom.d_room1 == null && d_geom.d_room2 == null)) return;
		LineSeg3D cross = d_geom.getCrossing();
		InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
		geoms.add(new InfernoGeom(this, type, new LineSeg(cross.p1, cross.p2), getDoorProps(dprops)));
	}

	private IMerlinDispProps.EgressType getEgressType()
	{
		if (isExit()) return IMerlinDispProps.EgressType.EXIT_DOOR;
		return isThin() ? IMerlinDispProps.EgressType.THIN_DOOR : IMerlinDispProps.EgressType.THICK_DOOR;
	}

	private IPrimProps getDoorProps(IMerlinDispProps props)
	{
		return props.getFaceProps(this, getEgressType(), null, getColor(), getOpacity());
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getDoorShape());
	}

	private IGeom getDoorShape()
	{
		Point3d[] b = d_geom.d_boundary;
		if (b == null) return new LineSeg(d_geom.d_attachedEdge1.p1, d_geom.d_attachedEdge1.p2);
		if (isThin()) return new LineSeg(b[0], b[1]);
		return (IGeom) PolyUtil.newPoly(b);
	}

	/** Takes the moved segment or quad of the door. */
	@Override
	public void setGeom(IGeomNode node)
	{
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof LineSeg) {
			LineSeg ls = (LineSeg) geom;
			setGeom(new DoorGeom(ls.p1, ls.p2), true);
		} else if (geom instanceof IPolygon) {
			Point3d[] b = PolyUtil.getLoop((IPolygon) geom, 0, false);
			if (b.length == 4) {
				LineSeg3D e1 = new LineSeg3D(b[0], b[1]), e2 = new LineSeg3D(b[3], b[2]);
				setGeom(new DoorGeom(null, null, e1, e2, b, d_geom.d_dirVec, d_geom.d_allowManip), true);
			}
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		if (!(dprops instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps props = (IMerlinDispProps) dprops;
		IPrimProps prim = isThin()
				? props.getEdgeProps(this, getEgressType(), getColor(), 3)
				: props.getFaceProps(this, getEgressType(), null, getColor(), getOpacity());
		return new DisplayGeom(getGeom(), prim);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public EgressDoor clone()
	{
		return (EgressDoor) super.clone();
	}
}
