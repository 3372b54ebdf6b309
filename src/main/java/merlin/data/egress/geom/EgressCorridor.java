/*
 * Models a ramp or stair as a quad between a bottom and a top edge, each edge owning a DoorInfo
 * that links it to the room beyond. CorridorGeom holds the shape and is replaced as a whole; every
 * replacement goes through geomChanged, which drops the cached Model and re-seats both doors as
 * thin doors on the new edges. updateTopo hands off to the doors, and each door probes just past
 * its edge to find its room, with the ramp always as the door's second side. Connections are the
 * rooms at the two ends plus the objects in d_topology. d_topology and the model cache are
 * transient, so readObject and readTopology must rebuild them after deserialization.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * A ramp: a walkable quad joining the edge of one room (the bottom door) to the edge of another
 * (the top door), possibly at another height. It is a component of its own, entered and left
 * through its two doors.
 */
public class EgressCorridor extends AEgressComp implements IEgressOccupiable, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Edge groups of the corridor's model: its sides (walls) and its two door edges. */
	private static final int SIDE_GROUP = 1, DOOR_GROUP = 2;

	/** A door width meaning "the full width of the ramp or stair". */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

	/** The shape: the bottom and top edges, corner 1 of each joined by one side and corner 2 by the other. */
	public static class CorridorGeom implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * getCorners joins bottom.p1 to top.p1 and bottom.p2 to top.p2, so the two edges must run
		 * the same way or the quad crosses itself.
		 */
		public final LineSeg3D bottom;
		public final LineSeg3D top;

		/**
		 * The constructor does not validate; callers use isValid, and getModel builds an empty
		 * model when the shape fails it.
		 */
		public CorridorGeom(LineSeg3D bottom, LineSeg3D top)
		{
			this.bottom = bottom;
			this.top = top;
		}

		/** Both edges have a length, the same one, and lie apart. */
		public boolean isValid()
		{
			if (bottom == null || top == null) return false;
			double wb = Math.sqrt(bottom.lengthSq()), wt = Math.sqrt(top.lengthSq());
			// Widths are checked against a relative tolerance with a floor of one unit. For
			// example, 2.0 and 2.001 pass (limit 0.002), while 0.5 and 0.502 fail (limit 0.001).
			if (wb < 1e-6 || wt < 1e-6 || Math.abs(wb - wt) > 1e-3 * Math.max(1.0, wb)) return false;
			return Util3D.getMidPoint(bottom.p1, bottom.p2).distance(Util3D.getMidPoint(top.p1, top.p2)) > 1e-6;
		}

		/** The quad's corners in order. */
		public Point3d[] getCorners()
		{
			// getModel gives these corner-to-corner edges the groups door, side, door, side in
			// this order, so only the bottom and top edges become door edges.
			return new Point3d[] { bottom.p1, bottom.p2, top.p2, top.p1 };
		}

		public double getWidth()
		{
			// Only the bottom edge is measured; isValid requires the top edge to have about the
			// same length.
			return Math.sqrt(bottom.lengthSq());
		}

		/** The distance between the midpoints of the two edges. */
		public double getLength()
		{
			// This is a 3D distance, so the rise counts. A run of 4 with a rise of 3 gives a
			// length of 5.
			return Util3D.getMidPoint(bottom.p1, bottom.p2).distance(Util3D.getMidPoint(top.p1, top.p2));
		}

		/** Rise over run between the two edges (0 for a level ramp). */
		public double getSlope()
		{
			Point3d b = Util3D.getMidPoint(bottom.p1, bottom.p2), t = Util3D.getMidPoint(top.p1, top.p2);
			double run = Math.hypot(t.x - b.x, t.y - b.y);
			// The absolute rise is used, so the result does not depend on which edge is higher. A
			// rise of 3 over a run of 4 gives 0.75; a top edge directly above the bottom edge
			// gives NaN.
			return run == 0 ? Double.NaN : Math.abs(t.z - b.z) / run;
		}

		/** The horizontal direction from the bottom edge to the top edge. */
		public Vector3d getUpDir()
		{
			// The result is the zero vector when the midpoints share x and y; DoorInfo.updateTopo
			// falls back to the edge normal in that case.
			Vector3d d = Util3D.vector(Util3D.getMidPoint(bottom.p1, bottom.p2), Util3D.getMidPoint(top.p1, top.p2));
			d.z = 0;
			if (d.lengthSquared() > 0) d.normalize();
			return d;
		}

		/**
		 * Both edges are resized about their own midpoints and keep their p1-to-p2 direction, so
		 * the corner pairing survives.
		 */
		CorridorGeom withWidth(double width)
		{
			return new CorridorGeom(resize(bottom, width), resize(top, width));
		}

		private static LineSeg3D resize(LineSeg3D seg, double width)
		{
			// Example: the segment (0,0,0)-(2,0,0) at width 1 gives c=(1,0,0) and u=(1,0,0), so
			// the result is (0.5,0,0)-(1.5,0,0). A zero-length segment is spread along the x axis.
			Point3d c = Util3D.getMidPoint(seg.p1, seg.p2);
			Vector3d u = Util3D.vector(seg.p1, seg.p2);
			if (u.lengthSquared() == 0) u = new Vector3d(1, 0, 0);
			u.normalize();
			Point3d p1 = new Point3d(c), p2 = new Point3d(c);
			p1.scaleAdd(-width / 2, u, p1);
			p2.scaleAdd(width / 2, u, p2);
			return new LineSeg3D(p1, p2);
		}
	}

	/**
	 * A door at one end of a ramp or stair, between the room at that end and the ramp. Its width
	 * may be less than the ramp's (DOOR_STAIR_WIDTH for the full width).
	 */
	public static class DoorInfo extends EgressDoor
	{
		static final long serialVersionUID = 1L;

		/**
		 * EgressDoor.WIDTH is rejected so that this class's own WIDTH, which allows
		 * DOOR_STAIR_WIDTH, takes its place.
		 */
		public static final PropertyDefs<DoorInfo> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(DoorInfo.class, null, EgressDoor.PROP_TYPES,
				Filters.reject(EgressDoor.WIDTH));

		/** The width occupants can use, or DOOR_STAIR_WIDTH. */
		public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressCorridor.DoorInfo.WIDTH", DOOR_STAIR_WIDTH,
				Intl.intl("Width"), Intl.intl("The width of the door; STAIR_WIDTH for the width of the ramp or stair."), 0)
				.attrStoreAsPlainOldData(PROP_TYPES)
				.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
				.attrFinish();

		/**
		 * This is the owning ramp. clone and copyDoor always build new doors instead of
		 * re-pointing this field.
		 */
		private EgressCorridor d_corridor;
		private final boolean d_top;

		/**
		 * doorGeom reads corridor.d_geom, so the corridor's shape must be set before any DoorInfo
		 * is built, as the EgressCorridor constructor does.
		 */
		DoorInfo(EgressCorridor corridor, boolean top)
		{
			super(top ? Intl.intl("Top Door") : Intl.intl("Bottom Door"), doorGeom(corridor.d_geom, top));
			d_corridor = corridor;
			d_top = top;
		}

		private static DoorGeom doorGeom(CorridorGeom geom, boolean top)
		{
			// The new door is thin and has no rooms; updateTopo fills them in later.
			LineSeg3D e = top ? geom.top : geom.bottom;
			return new DoorGeom(e.p1, e.p2);
		}

		public EgressCorridor getCorridor()
		{
			return d_corridor;
		}

		public boolean isTop()
		{
			return d_top;
		}

		/** The room at this end, or null. */
		public IEgressOccupiable getRoom()
		{
			// After updateTopo, room1 is the room off the end and room2 is the ramp itself.
			return getRoom1();
		}

		/** The door's edge, on the room's boundary. */
		public LineSeg getEdge()
		{
			LineSeg3D e = getEdge1();
			return new LineSeg(e.p1, e.p2);
		}

		@Override
		public UnitDouble getUDWidth()
		{
			// The stored width is capped at the ramp's width, and null or infinite means the full
			// width. On a 2 m ramp, a stored 1.2 gives 1.2, and a stored 3 or DOOR_STAIR_WIDTH
			// gives 2.
			UnitDouble w = get(WIDTH);
			double full = d_corridor.d_geom.getWidth();
			if (w == null || Double.isInfinite(w.getValue(Geometry.LENGTH_UNIT))) return new UnitDouble(full, Geometry.LENGTH_UNIT);
			return new UnitDouble(Math.min(full, w.getValue(Geometry.LENGTH_UNIT)), Geometry.LENGTH_UNIT);
		}

		/** The door's state, one-way in the ramp's travel direction whenever it is open. */
		@Override
		public IVariant<EgressDoorDir> getState()
		{
			// Each ALL entry of the stored state becomes the ramp's one-way direction, and every
			// other entry is kept. A constant ALL on a ramp with one-way travel therefore yields a
			// constant of that direction. A two-way travel direction leaves the state untouched.
			IVariant<EgressDoorDir> state = super.getState();
			EgressDoorDir travel = d_corridor.getTravelDir();
			if (travel == null || !travel.isOneWay()) return state;
			List<DiscreteVariant.Entry<EgressDoorDir>> entries = new ArrayList<>();
			for (DiscreteVariant.Entry<EgressDoorDir> e : VariantUtil.getDiscreteValues(state, true))
				entries.add(new DiscreteVariant.Entry<>(e.t, e.val == EgressDoorDir.ALL ? travel : e.val));
			return entries.size() == 1 ? new ConstVariant<>(entries.get(0).val) : VariantUtil.newVariant(entries);
		}

		/** The ramp on one side, an ordinary room on the other. */
		@Override
		protected boolean acceptsSide(IEgressOccupiable comp)
		{
			// Only an EgressRoom can be the room end; the ramp is placed as the other side
			// directly, not found by probing.
			return comp instanceof EgressRoom;
		}

		/** Finds the room off the ramp's end; the ramp is the second component. */
		@Override
		public boolean updateTopo()
		{
			// A door not yet in a domain uses its ramp's domain, so doors can resolve as soon as
			// the ramp is added.
			MerlinData md = getDomain();
			if (md == null) md = d_corridor.getDomain();
			if (md == null) return true;
			LineSeg3D e = getEdge1();
			Point3d mid = Util3D.getMidPoint(e.p1, e.p2);
			// The probe points away from the ramp: along the up direction for the top door, and
			// against it for the bottom door.
			Vector3d out = d_corridor.d_geom.getUpDir();
			if (!d_top) out.negate();
			// The ramp's up direction is zero when one edge is directly above the other; the edge
			// normal is then used, and its side is fixed only by the edge's point order.
			if (out.lengthSquared() == 0) out = horizontalNormal(e.p1, e.p2);
			IEgressOccupiable room = findSide(md, mid, out);
			// The geometry is rewritten only on a real change. markTopoDirty is false, so only
			// CONNECTION fires and no further topology pass is requested.
			if (room != getRoom1() || getRoom2() != d_corridor) {
				setGeom(getDoorGeom().withRooms(room, d_corridor, out), false);
			}
			return true;
		}

		@Override
		public boolean isExit()
		{
			// Before updateTopo both sides are null, and EgressDoor's rule would call that no
			// exit; here a missing room alone makes the door an exit.
			return getRoom1() == null;
		}

		@Override
		public IEgressOccupiable[] getConnectedComps()
		{
			// An exit door reports the ramp first and null second.
			return getRoom1() == null ? new IEgressOccupiable[] { getRoom2(), null } : super.getConnectedComps();
		}

		/** The ramp reports its doors' geometry for the simulation. */
		@Override
		public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
		{
		}

		/** Takes the width, flow rate, delay and state of another door. */
		void copyDoorProps(DoorInfo other)
		{
			set(WIDTH, other.get(WIDTH));
			set(IEgressConnector.FLOWRATE, other.get(IEgressConnector.FLOWRATE));
			set(EgressDoor.WAIT_TIME, other.get(EgressDoor.WAIT_TIME));
			// The raw stored state is copied, not the travel-adjusted one, so the one-way rewrite
			// is never baked into the stored value.
			setState(other.getStoredState());
		}

		/**
		 * This reads the stored state and skips the travel-direction rewrite in getState.
		 */
		IVariant<EgressDoorDir> getStoredState()
		{
			return super.getState();
		}

		@Override
		public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
		{
			return PROP_TYPES;
		}
	}

	/**
	 * The ramp takes only the properties of AEgressComp and IEgressOccupiable, not their storage;
	 * its own fields hold the values through getters and setters.
	 */
	public static final PropertyDefs<EgressCorridor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(EgressCorridor.class,
			PropertyDefs.none(), List.of(AEgressComp.PROP_TYPES, IEgressOccupiable.PROPS), Filters.acceptAll());

	/** The width of the ramp; setting it resizes both ends about their centres. */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressCorridor.WIDTH", new UnitDouble(1.0, SI.METER),
			Intl.intl("Width"), Intl.intl("The width of the ramp or stair."), 0)
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(obj -> new UnitDouble(obj.d_geom.getWidth(), Geometry.LENGTH_UNIT), Stream.empty())
			.attrSetter(EgressCorridor::setWidth, null)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * LENGTH is read-only and derived from the current shape on each read, never stored.
	 */
	public static final DisplayProp<UnitDouble> LENGTH = DisplayProps.build("EgressCorridor.LENGTH", new UnitDouble(0.0, SI.METER),
			Intl.intl("Length"), Intl.intl("The length of the ramp or stair."), 0)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(obj -> new UnitDouble(obj.d_geom.getLength(), Geometry.LENGTH_UNIT), Stream.empty())
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/** Rise over run (read only). */
	public static final DisplayProp<Double> SLOPE = DisplayProps.build("EgressCorridor.SLOPE", 0.0,
			Intl.intl("Incline"), Intl.intl("The rise over the run of the ramp or stair."))
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(obj -> obj.d_geom.getSlope(), Stream.empty())
			.attrComparisonEditor(PropComparisons.factory().dbl())
			.attrFinish();

	/**
	 * The getter returns the live door. The setter copies properties into the existing door
	 * through setDoor. Clone-and-restore takes a copy through copyDoor, so undo snapshots never
	 * alias the live door.
	 */
	public static final DisplayProp<DoorInfo> TOP_DOOR = DisplayProps.build("EgressCorridor.TOP_DOOR", DoorInfo.class, null,
			Intl.intl("Top Door"), Intl.intl("The door at the top of the ramp or stair."))
			.attrFormatValue(d -> d == null ? "" : d.getUDWidth().toString())
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(EgressCorridor::getTopDoor, Stream.empty())
			.attrSetter((obj, door) -> obj.setDoor(true, door), null)
			.attrCloneAndRestoreValue((obj, door) -> copyDoor(door))
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * This mirrors TOP_DOOR for the bottom end.
	 */
	public static final DisplayProp<DoorInfo> BOTTOM_DOOR = DisplayProps.build("EgressCorridor.BOTTOM_DOOR", DoorInfo.class, null,
			Intl.intl("Bottom Door"), Intl.intl("The door at the bottom of the ramp or stair."))
			.attrFormatValue(d -> d == null ? "" : d.getUDWidth().toString())
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(EgressCorridor::getBottomDoor, Stream.empty())
			.attrSetter((obj, door) -> obj.setDoor(false, door), null)
			.attrCloneAndRestoreValue((obj, door) -> copyDoor(door))
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Travel direction is stored in d_travelDir, and DoorInfo.getState reads it.
	 */
	private static final DisplayProp<EgressDoorDir> TRAVEL_DIR_PROP = PROP_TYPES.storeAsPlainOldData(IEgressConnector.TRAVEL_DIR)
			.attrGetter(EgressCorridor::getTravelDir, Stream.empty())
			.attrSetter(EgressCorridor::setTravelDir, null)
			.attrFinish();

	/**
	 * This field is replaced only through setCorridorGeom, setWidth and setGeom, and each of those
	 * reaches geomChanged.
	 */
	private CorridorGeom d_geom;
	/**
	 * Both doors are created once per ramp and kept for its lifetime; setDoor changes their
	 * properties, not their identity.
	 */
	private DoorInfo d_bottomDoor;
	private DoorInfo d_topDoor;
	/**
	 * ALL leaves the doors' stored states unchanged in getState.
	 */
	private EgressDoorDir d_travelDir = EgressDoorDir.ALL;
	private SpeedModifier d_speedModifier = SpeedModifier.DEFAULT;
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;
	/**
	 * This is a lazily built cache. It is null after deserialization, clone or a shape change, and
	 * getModel rebuilds it.
	 */
	@SkipDep
	private transient Model d_model;
	/** Occupants, waypoints and other objects placed on the ramp, and the rooms at its ends. */
	@SkipDep
	private transient Set<IEgressObj> d_topology = new LinkedIdentityHashSet<>();

	/** A ramp from the bottom edge to the top edge. */
	public EgressCorridor(String name, LineSeg3D bottom, LineSeg3D top)
	{
		super(name);
		// The shape must be assigned before the doors are built, because DoorInfo's constructor
		// reads it.
		d_geom = new CorridorGeom(bottom, top);
		d_bottomDoor = new DoorInfo(this, false);
		d_topDoor = new DoorInfo(this, true);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Transient fields come back null when deserialized, so an empty set is installed here;
		// readTopology then replaces it.
		d_topology = new LinkedIdentityHashSet<>();
	}

	private static DoorInfo copyDoor(DoorInfo door)
	{
		if (door == null) return null;
		// The copy is bound to the same ramp and takes its geometry from that ramp's current
		// shape, with no rooms, so only the copied properties carry over.
		DoorInfo copy = new DoorInfo(door.getCorridor(), door.isTop());
		copy.copyDoorProps(door);
		return copy;
	}

	public CorridorGeom getCorridorGeom()
	{
		return d_geom;
	}

	public void setCorridorGeom(CorridorGeom geom)
	{
		// Nothing is validated here; an invalid shape gives an empty model, which has zero area
		// and no walkable points.
		d_geom = geom;
		geomChanged();
	}

	private void geomChanged()
	{
		d_model = null;
		// Both doors become thin doors with no rooms, and the topology is marked dirty so the
		// rooms are found again.
		d_bottomDoor.setGeom(DoorInfo.doorGeom(d_geom, false), true);
		d_topDoor.setGeom(DoorInfo.doorGeom(d_geom, true), true);
		changedEvt(MerlinData.TOPOLOGY, EgressRoom.MODEL);
	}

	public void setWidth(UnitDouble width)
	{
		double w = width.getValue(Geometry.LENGTH_UNIT);
		// Setting the same width within 1e-9 returns early and fires no events.
		if (Math.abs(w - d_geom.getWidth()) < 1e-9) return;
		d_geom = d_geom.withWidth(w);
		geomChanged();
	}

	/** The bottom door. */
	public DoorInfo getDoor1()
	{
		// This returns the same object as getBottomDoor.
		return d_bottomDoor;
	}

	/** The top door. */
	public DoorInfo getDoor2()
	{
		// This returns the same object as getTopDoor.
		return d_topDoor;
	}

	public DoorInfo getTopDoor()
	{
		return d_topDoor;
	}

	public DoorInfo getBottomDoor()
	{
		return d_bottomDoor;
	}

	private void setDoor(boolean top, DoorInfo door)
	{
		// A null value is ignored. Copying into the existing door keeps the object that the ramp's
		// topology and connectors already refer to.
		if (door == null) return;
		(top ? d_topDoor : d_bottomDoor).copyDoorProps(door);
		changedEvt(top ? TOP_DOOR : BOTTOM_DOOR);
	}

	public EgressDoorDir getTravelDir()
	{
		return d_travelDir;
	}

	public void setTravelDir(EgressDoorDir dir)
	{
		// An unchanged value fires no event.
		if (dir == d_travelDir) return;
		d_travelDir = dir;
		changedEvt(IEgressConnector.TRAVEL_DIR);
	}

	/** A ramp whose speed modifier carries occupants (a moving walkway). */
	public boolean isMovingWalkway()
	{
		// A null speed modifier counts as not moving.
		return d_speedModifier != null && d_speedModifier.isMovingWalkway();
	}

	public boolean isWalkway()
	{
		return !isMovingWalkway();
	}

	/** The components joined by this ramp's doors. */
	@Override
	public Set<IMerlinObj> getChildren()
	{
		// A new set is built on each call, holding the two owned doors with the bottom door first.
		Set<IMerlinObj> doors = new LinkedIdentityHashSet<>();
		doors.add(d_bottomDoor);
		doors.add(d_topDoor);
		return doors;
	}

	@Override
	public EgressCorridor clone()
	{
		// super.clone copies fields shallowly. Without these resets, the copy would share the
		// topology set and the doors, and those doors point back at the original ramp.
		EgressCorridor copy = (EgressCorridor) super.clone();
		copy.d_topology = new LinkedIdentityHashSet<>();
		copy.d_model = null;
		copy.d_bottomDoor = new DoorInfo(copy, false);
		copy.d_bottomDoor.copyDoorProps(d_bottomDoor);
		copy.d_topDoor = new DoorInfo(copy, true);
		copy.d_topDoor.copyDoorProps(d_topDoor);
		return copy;
	}

	// IEgressOccupiable

	@Override
	public boolean getOccupantsAllowed()
	{
		return true;
	}

	@Override
	public Set<EgressAgent> getOccupants()
	{
		// Only objects in d_topology are counted; the end rooms are added in getConnections, never
		// in d_topology.
		return theUtil.filter(d_topology, EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints()
	{
		return theUtil.filter(d_topology, GotoWaypoint.class);
	}

	@Override
	public <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type)
	{
		// This filters getConnections, so the rooms at the ends are included.
		return theUtil.filter(getConnections(), type);
	}

	@Override
	public UnitDouble getArea()
	{
		// A valid shape gives one face, so this is that face's area; an invalid shape gives 0.
		double area = 0;
		for (Face face : getModel().getFaces())
			area += face.getArea();
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}

	@Override
	public Occupancy getOccupancy()
	{
		return new Occupancy(this);
	}

	/** The quad, its sides marked as walls and its ends as doors. */
	@Override
	public Model getModel()
	{
		// The model is built once per cache reset. Its single face belongs to group 0, and an
		// invalid shape leaves the model empty.
		if (d_model == null) {
			Model model = new Model();
			Point3d[] c = d_geom.getCorners();
			int[] face = { 0 }, side = { SIDE_GROUP }, door = { DOOR_GROUP };
			if (d_geom.isValid())
				model.addPolygonFace(new Plane3d(true, c), new Point3d[][] { c }, face, List.of(door, side, door, side), List.of());
			d_model = model;
		}
		return d_model;
	}

	@Override
	public boolean isModelCached()
	{
		return true;
	}

	@Override
	public boolean isWalkable(Point3d p)
	{
		// A point is walkable only if it lies on the ramp's face, so nothing is walkable when the
		// shape is invalid.
		return getModel().findFace(p) != null;
	}

	@Override
	public Point3d astarGetTestPoint()
	{
		// This is the average of the four corners, the centre of a parallelogram-shaped ramp.
		Point3d[] c = d_geom.getCorners();
		Point3d p = new Point3d();
		for (Point3d q : c)
			p.add(q);
		p.scale(1.0 / c.length);
		return p;
	}

	@Override
	public SpeedModifier getSpeedModifier()
	{
		return d_speedModifier;
	}

	@Override
	public void setSpeedModifier(SpeedModifier mod)
	{
		// An equal value fires no event.
		if (Objects.equals(mod, d_speedModifier)) return;
		d_speedModifier = mod;
		changedEvt(IEgressOccupiable.SPEED_MODIFIER);
	}

	@Override
	public IOccCount getCapacity()
	{
		return d_capacity;
	}

	@Override
	public void setCapacity(IOccCount capacity)
	{
		if (Objects.equals(capacity, d_capacity)) return;
		d_capacity = capacity;
		changedEvt(IEgressOccupiable.PROP_CAPACITY);
	}

	@Override
	public boolean getCapacityEnabled()
	{
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean enabled)
	{
		if (enabled == d_capacityEnabled) return;
		d_capacityEnabled = enabled;
		changedEvt(IEgressOccupiable.PROP_CAPACITY_ENABLED);
	}

	// IEgressObj

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		// Any egress object may be placed on the ramp.
		return new Class[] { IEgressObj.class };
	}

	/** The rooms at the ramp's ends and the objects placed on it. */
	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		// The set compares by identity, so a room at both ends appears once.
		Set<IEgressObj> conns = new LinkedIdentityHashSet<>(d_topology);
		if (d_bottomDoor.getRoom() != null) conns.add(d_bottomDoor.getRoom());
		if (d_topDoor.getRoom() != null) conns.add(d_topDoor.getRoom());
		return conns;
	}

	@Override
	public void connectTo(IEgressObj obj)
	{
		// The ramp itself and its own doors are never added. A duplicate add returns false and
		// fires nothing. Agents fire OCC_COUNT, so occupancy listeners update.
		if (obj != this && !(obj instanceof DoorInfo && ((DoorInfo) obj).getCorridor() == this) && d_topology.add(obj))
			changedEvt(obj instanceof EgressAgent ? IEgressOccupiable.OCC_COUNT : MerlinData.CONNECTION);
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		boolean changed = d_topology.remove(obj);
		// Removing an end room also clears that side of its door, and one event fires even if the
		// room was not in d_topology.
		if (obj == d_bottomDoor.getRoom()) { d_bottomDoor.disconnectFrom(obj); changed = true; }
		if (obj == d_topDoor.getRoom()) { d_topDoor.disconnectFrom(obj); changed = true; }
		if (changed) changedEvt(obj instanceof EgressAgent ? IEgressOccupiable.OCC_COUNT : MerlinData.CONNECTION);
	}

	/** Finds the rooms at the ramp's ends. */
	@Override
	public boolean updateTopo()
	{
		// Each door resolves its own end on its own; the order does not matter.
		d_bottomDoor.updateTopo();
		d_topDoor.updateTopo();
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
		// For an end room, the shared point is the midpoint of that door's crossing. Any other
		// neighbour answers the question itself.
		if (adj == d_bottomDoor.getRoom()) return d_bottomDoor.astarGetSharedPt(this);
		if (adj == d_topDoor.getRoom()) return d_topDoor.astarGetSharedPt(this);
		return adj.astarGetSharedPt(this);
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		// For an end room, the point is clamped onto that door's crossing; for anything else it
		// falls back to the ramp's centre.
		if (obj == d_bottomDoor.getRoom()) return d_bottomDoor.astarProject(this, p);
		if (obj == d_topDoor.getRoom()) return d_topDoor.astarProject(this, p);
		return astarGetTestPoint();
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		// A copy is written so the stream holds a snapshot of the set.
		oos.writeObject(new LinkedIdentityHashSet<>(d_topology));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// This runs after readObject and replaces the empty set installed there.
		d_topology = (Set<IEgressObj>) ois.readObject();
	}

	// IEgressComp

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors)
	{
		// Both doors are always added, including disabled or exit doors.
		connectors.add(d_bottomDoor);
		connectors.add(d_topDoor);
	}

	/** The ramp's area and walls, and the edges of its doors that join rooms. */
	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
	{
		// An invalid shape emits nothing. Door edges, the face and side edges are picked by the
		// group filters.
		if (!d_geom.isValid()) return;
		EgressModelGeom geom = new EgressModelGeom(getModel(), e -> e.partOfGroup(DOOR_GROUP), Filters.acceptAll(Face.class),
				e -> e.partOfGroup(SIDE_GROUP), 1);
		geoms.add(new InfernoGeom(this, InfernoType.OPEN, geom, dprops.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getColor(), getOpacity())));
		geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, geom, dprops.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity())));
		// Only enabled doors with a room are emitted here. DoorInfo.getInfernoGeom emits nothing,
		// so each door is reported once.
		for (DoorInfo door : List.of(d_bottomDoor, d_topDoor)) {
			if (!door.isEnabled() || door.getRoom() == null) continue;
			LineSeg3D e = door.getEdge1();
			geoms.add(new InfernoGeom(door, InfernoType.INTERNAL_DOOR, new LineSeg(e.p1, e.p2),
					dprops.getFaceProps(door, IMerlinDispProps.EgressType.THIN_DOOR, null, door.getColor(), door.getOpacity())));
		}
	}

	/** The edges of the ramp's doors on the given room. */
	public Collection<? extends IParametric3D> getSharedEdges(EgressRoom room)
	{
		List<IParametric3D> edges = new ArrayList<>(2);
		// When both ends touch the same room, both edges are returned.
		if (d_bottomDoor.getRoom() == room) edges.add(d_bottomDoor.getEdge1());
		if (d_topDoor.getRoom() == room) edges.add(d_topDoor.getEdge1());
		return edges;
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new EgressModelGeom(getModel(), e -> e.partOfGroup(DOOR_GROUP), Filters.acceptAll(Face.class),
				e -> e.partOfGroup(SIDE_GROUP), 1));
	}

	/** Takes a moved copy of the ramp's geometry. */
	@Override
	public void setGeom(IGeomNode node)
	{
		// Only an EgressModelGeom with exactly two door edges is accepted; anything else is
		// ignored.
		IGeom geom = node.flatten().getLocalGeom();
		if (!(geom instanceof EgressModelGeom)) return;
		Collection<Edge> doors = ((EgressModelGeom) geom).model.getEdges(DOOR_GROUP);
		if (doors.size() != 2) return;
		List<LineSeg3D> segs = new ArrayList<>();
		for (Edge e : doors)
			segs.add(new LineSeg3D(new Point3d(e.v1.loc), new Point3d(e.v2.loc)));
		// keep the edge that was lower as the bottom, and the corners' pairing
		LineSeg3D a = segs.get(0), b = segs.get(1);
		// The lower edge is the one with the smaller sum of endpoint z values, and a tie keeps the
		// first edge. For example, bottom (0,0,0)-(2,0,0) with top (2,4,1)-(0,4,1): top.p1 lies
		// about 4.58 from bottom.p1 and top.p2 about 4.12, so the top edge is flipped to
		// (0,4,1)-(2,4,1).
		LineSeg3D bottom = a.p1.z + a.p2.z <= b.p1.z + b.p2.z ? a : b, top = bottom == a ? b : a;
		if (bottom.p1.distance(top.p1) > bottom.p1.distance(top.p2)) top = new LineSeg3D(top.p2, top.p1);
		setCorridorGeom(new CorridorGeom(bottom, top));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		// Display properties of any other type give empty geometry.
		if (!(dprops instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps props = (IMerlinDispProps) dprops;
		EgressModelGeom geom = new EgressModelGeom(getModel(), e -> e.partOfGroup(DOOR_GROUP), Filters.acceptAll(Face.class),
				e -> e.partOfGroup(SIDE_GROUP), 5);
		PropsBuilder propsSrc = new PropsBuilder();
		// The face properties cover the face primitives and the edge properties cover the edge
		// primitives, in the counts the geometry reports.
		propsSrc.add(props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getColor(), getOpacity()), geom.getNumPrims(1));
		propsSrc.add(props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity()), geom.getNumPrims(2));
		return new DisplayGeom(GeomNodeUtil.newNode(geom), propsSrc.finalizeProps());
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
