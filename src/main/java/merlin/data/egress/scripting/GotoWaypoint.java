/*
 * Defines one behavior step that sends an occupant to a fixed 3D point inside a room. It holds a
 * location, an arrival radius, the room that holds the point and that room's surface normal there,
 * and exposes each as a typed property whose setter fires a change event only when the value
 * changes. updateTopo snaps the point onto the room found by a short vertical probe. The room is
 * written and read apart from the other fields by writeTopology and readTopology. The inner
 * Destination gives pathing a target and reports it unreachable when the source isn't connected,
 * and the display code draws red geometry labelled with the step's 1-based position in its parent
 * Behavior.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderFont;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Goto a waypoint location
 * 
 */
public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDestinationAction, IDirectDependent<MerlinData>, IDisplayableTextSrc{
	
	static final long serialVersionUID = 1L;

	/**
	 * Inherits the properties of NamedMerlinObj.PROPS and IBehaviorAction.PROP_TYPES but rejects
	 * NamedMerlinObj.NAME, which PROP_NAME below replaces; it must be built first because every
	 * later property registers itself into it.
	 */
	public static final PropertyDefs<GotoWaypoint> PROP_TYPES = PropertyDefs.<GotoWaypoint>defsInheritPropsOnlyMultiple(GotoWaypoint.class, PropertyDefs.none(), List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.<TypedProp<?>>reject(NamedMerlinObj.NAME));
	
	public static final DisplayProp<Boolean> PROP_VISIBILITY = (DisplayProp<Boolean>)PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.<Boolean>attrGetter(GotoWaypoint::isVisible, Stream.empty())
		.<Boolean>attrSetter(GotoWaypoint::setVisible, null)
		.<Boolean>attrSurrogateEquals(null)
		.attrFinish();

	/**
	 * Comparisons wrap each point as a UnitPoint3D in Geometry.LENGTH_UNIT, so they are made with
	 * the length unit attached rather than on bare coordinates.
	 */
	public static final DisplayProp<Point3d> PROP_LOC = (DisplayProp<Point3d>)DisplayProps.build("WaypointGoal.LOC", Point3d.class, new Point3d(), Intl.intl("Location"), "")
		.<GotoWaypoint>attrStoreAsPlainOldData(PROP_TYPES)
		.<Point3d>attrGetter(GotoWaypoint::getLocation, Stream.empty())
		.<Point3d>attrSetter(GotoWaypoint::setLocation, null)
		.<Point3d>attrComparisonEditor(PropComparisons.factory().convert(p -> new UnitPoint3D(p, Geometry.LENGTH_UNIT), PropComparisons.factory().unitPoint3D(0)))
		.attrFinish();
	
	public static final TypedProp<Vector3d> PROP_ROOM_NORMAL = TypedProps.build("WaypointGoal.NORMAL", Vector3d.class, new Vector3d())
		.<GotoWaypoint>attrStoreAsPlainOldData(PROP_TYPES)
		.<Vector3d>attrGetter(GotoWaypoint::getRoomNorm, Stream.empty())
		.<GotoWaypoint, Vector3d>attrSetter((tprop, obj, val) -> {
			// Objects.equals lets a null normal be compared without throwing.
			if (!Objects.equals(obj.d_normal, val)) {
				obj.d_normal = val;
				obj.changedEvt(tprop);
			}
		}, null)
		.<Vector3d>attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * Stored as topology rather than plain data, and its setter compares by identity, so an equal
	 * but distinct room still counts as a change.
	 */
	public static final TypedProp<IEgressOccupiable> PROP_ROOM = TypedProps.build("WaypointGoal.ROOM", IEgressOccupiable.class, null)
		.<GotoWaypoint>attrStoreAsTopologyDirect(PROP_TYPES)
		.<IEgressOccupiable>attrGetter(GotoWaypoint::getRoom, Stream.empty())
		.<GotoWaypoint, IEgressOccupiable>attrSetter((tprop, obj, val) -> {
			if (obj.d_room != val) {
				obj.d_room = val;
				obj.changedEvt(tprop);
			}
		}, null)
		.attrDependency(tprop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
		.<IEgressOccupiable>attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * Defaults to 1.5 m and carries the scenario marker.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVE_RADIUS = (DisplayProp<UnitDouble>)((TeciDisplayProps.Builder<UnitDouble>)DisplayProps.build("WaypointGoal.ARRIVE_RADIUS", new UnitDouble(1.5, SI.METER), Intl.intl("Arrival Radius"), "", 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER))
		.<GotoWaypoint>attrStoreAsPlainOldData(PROP_TYPES)
		.<UnitDouble>attrGetter(GotoWaypoint::getArriveRadius, Stream.empty())
		.<GotoWaypoint, UnitDouble>attrSetter(GotoWaypoint::setArriveRadius, null)
		.<UnitDouble>attrComparisonEditor(PropComparisons.factory().unitdouble(0))
		.attrFinish();

	/**
	 * Falls back to "Goto" plus the formatted location when no name is stored, e.g. (3, 1.04, 0)
	 * in matching units gives "(3.0, 1.0, 0.0)" followed by the unit; STORED_NAME and PROP_LOC are
	 * declared as inputs so the shown name follows location changes.
	 */
	public static final DisplayProp<String> PROP_NAME = (DisplayProp<String>)buildCustomNameProp(PROP_TYPES)
		.attrGetter(obj -> {
					String name = obj.getStoredName();
					if (name == null) { name = String.format(Intl.intl("Goto %s"), format(((GotoWaypoint)obj).d_location)); }
					return name;
			}, Stream.of(STORED_NAME, PROP_LOC))
		.attrFinish();

	
	
	@SuppressWarnings("unused")
	public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d roomNormal, UnitDouble arriveRad) {
		// Arguments are stored as given, with no change events and no call to the room's
		// connectTo.
		super(name);
		this.d_location = loc;
		this.d_room = room;
		this.d_normal = roomNormal;
		this.d_arriveRadius = arriveRad;
	}
	
	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}
	
	/**
	 * Use the default units to build a string for the point
	 */
	private static String format(Point3d p) {
		// Each coordinate is converted from the stored length unit to the display unit from
		// supplier 0 and printed with one decimal.
		final Unit su = Geometry.LENGTH_UNIT;
		final Unit du = MerlinUtil.getDisplayUnitSupplier(0).apply(Geometry.LENGTH_UNIT);
		return String.format("(%.1f, %.1f, %.1f) %s", 
				UnitDouble.convert(p.x, su, du),
				UnitDouble.convert(p.y, su, du),
				UnitDouble.convert(p.z, su, du),
				du.toString());
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}
	@Override
	public void setVisible(boolean visible) {		
		if (this.d_visible != visible) {
			this.d_visible = visible;
			changedEvt(PROP_VISIBILITY);
		}
	}


	private boolean d_visible = true;
	
	

	/**
	 * Though not an actual {@link IEgressPoly}, return the location the {@link SimILinearPather} 
	 * should refer to pathing around this poly.
	 * This is necessary because most operations work with 2 overlapping rooms to determine
	 * obstructions.
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Both arguments are ignored; the waypoint is a single point.
		return d_location;
	}

	/**
	 * Though not an actual {@link IEgressPoly}, return the location the {@link SimILinearPather} 
	 * should refer to pathing around this poly.
	 * This is necessary because most operations work with 2 overlapping rooms to determine
	 * obstructions.
	 */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_location;
	}
	
	
	@Override
	public boolean accept(MerlinData md, Composite<?> group) {
		// only accept on behavior
		return group instanceof Behavior;		
	}

	
	/**
	 * Internal method defers reading/writing of {@link IEgressOccupiable} until the topology
	 * is resolved.
	 */
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// d_room is transient, so default serialization drops it and it travels here instead.
		oos.writeObject(d_room);		
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Must read exactly what writeTopology wrote; a different object type in the stream throws
		// ClassCastException.
		d_room = (IEgressOccupiable)ois.readObject();
	}
	
	
	@Override
	public void connectTo(IEgressObj conn) {
		// Nothing is stored here; d_room changes only through updateTopo, the three-argument
		// setLocation, the PROP_ROOM setter, readTopology and disconnectFrom.
		if (conn instanceof IEgressOccupiable) {
			// keep the connection separate so that we can control when do to stuff
		}
	}
	
	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Only the current room is dropped; the normal falls back to +Z, though only PROP_ROOM is
		// fired.
		if (conn == d_room) {
			d_room = null;
			d_normal = GeomConstants.VEC3D_ZPOS;
			changedEvt(GotoWaypoint.PROP_ROOM);
		}
	}
	
	/**
	 * Establish a connection to room type
	 */
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] {IEgressOccupiable.class};
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Holds zero or one entry.
		return (d_room == null) ? Collections.emptyList() : Arrays.asList(d_room); 
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// The type argument is ignored; there is exactly one slot, open while no room is set.
		return d_room == null;
	}

	/**
	 * Handles 2 things here.
	 * Determines the {@link IEgressOccupiable} we're in via {@link GeomUtil#findRoom(MerlinData, Point3d, Point3d, int)} 
	 * But also performs an alignment to match our position in the room.
	 */
	@Override
	public boolean updateTopo() {	
			// Probes a segment from 1e-6 above to 1e-6 below the point, e.g. z = 3.0 probes
			// 3.000001 down to 2.999999; if no room is found, room, normal and location stay as
			// they were, yet the method still returns true.
			GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData)getDomain(), new Point3d(d_location.x, d_location.y, d_location.z+1e-6), new Point3d(d_location.x, d_location.y, d_location.z-1e-6), 1);
			if (room != null) {
				d_room = room.room;
				d_normal = room.faceNormal;
				d_location = room.p; // use the found location which should be more exact
				changedEvt(PROP_ROOM,PROP_ROOM_NORMAL,PROP_LOC);
			}
			return true;	
	}

	@Override
	public IDestination getDestination() {
		return new Destination();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	
	public Point3d getLocation() {
		return d_location;
	}
	public void setLocation(Point3d loc) {
		// d_location must be non-null here; pausing updates lets the TOPOLOGY and PROP_LOC events
		// go out together.
		if (!d_location.equals(loc)) {
			pauseUpdates();
			d_location = loc;
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt(GotoWaypoint.PROP_LOC);
			resumeUpdates();
		}
	}
	/**
	 * Location and normal are set without checks, and all three events fire even when nothing
	 * changed; the room links are only rewired when a domain exists, otherwise just the field
	 * moves.
	 */
	protected void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
		d_location = loc;
		d_normal = roomNorm;
		if (room != d_room) {
			if (getDomain() != null) {
				if (d_room != null) {
					d_room.disconnectFrom(this);
					disconnectFrom(d_room);
					// disconnectFrom has just reset d_normal to +Z, so the requested normal is put
					// back.
					d_normal = roomNorm;
				}
				if (room != null) {
					// The new room is told of this waypoint; d_room itself is assigned below in
					// either case.
					room.connectTo(this);
				}
			}
			d_room = room;
		}
		
		changedEvt(GotoWaypoint.PROP_ROOM, GotoWaypoint.PROP_ROOM_NORMAL, GotoWaypoint.PROP_LOC);
	}
	
	public IEgressOccupiable getRoom() {
		return d_room;
	}
	
	public Vector3d getRoomNorm() {
		return d_normal;
	}
	
	public UnitDouble getArriveRadius() {
		return d_arriveRadius;
	}
	public void setArriveRadius(UnitDouble arriveRad) {
		// d_arriveRadius must be non-null, which the constructor and default guarantee only if a
		// non-null value was passed.
		if (!d_arriveRadius.equals(arriveRad)) {
			d_arriveRadius = arriveRad;
			changedEvt(PROP_ARRIVE_RADIUS);
		}
	}
	
	private Point3d d_location;
	private UnitDouble d_arriveRadius;
	@SkipDep
	private transient IEgressOccupiable d_room;
	/* room surface normal at the waypoint location, refreshed in updateTopo */
	private Vector3d d_normal;
	

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getWaypointGeom());
	}

	public IGeom getWaypointGeom() {
		// A new geometry is built on every call, with the radius given as a raw double in
		// Geometry.LENGTH_UNIT.
		return new RoomLocationGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// The node is flattened and only its local geometry is applied.
		setGeom(geom.flatten().getLocalGeom());		
	}

	
	public void setGeom(IGeom geom) {
		if (geom instanceof RoomLocationGeometry) {
			RoomLocationGeometry wgeom = (RoomLocationGeometry)geom;
			// Pausing updates groups the radius, location and topology events into one batch.
			pauseUpdates();
			this.setArriveRadius(new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
			this.setLocation(wgeom.room, wgeom.normal, wgeom.location);
			changedEvt(MerlinData.TOPOLOGY);
			resumeUpdates();
		} else if (geom instanceof Point) { // sloppy support for a point
			setLocation(((Point)geom).loc);
		}
	}
	

	private static final Color BASE_COLOR = Color.RED;
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The props argument is not used; the style is fixed: black stippled edges of width 2, red
		// faces and black vertices of size 8.
		final IGeomNode geom = getGeom();
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
		return new DisplayGeom(geom, gprops );
	}

	/**
	 * Gives -1 when there is no parent or the parent isn't a Behavior, otherwise the position from
	 * Behavior.indexOf.
	 */
	private int getIndex() {
		final Object parent = this.getParent();
		if (parent == null) {
			return -1;
		}
		if (parent instanceof Behavior) {
			Behavior behavior = (Behavior)parent;
			return behavior.indexOf(this);
		}
		return -1;
	}

	
	/**
	 * Returns the # of the waypoint as a string
	 */
	@Override
	public List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay) {
		int ix = getIndex();
		// Shows the index 1-based, so index 0 shows "1", and -1 shows an empty label.
		String lbl = ix >= 0 ? Integer.toString(ix + 1) : "";
		// Text color comes from IMerlinDispProps when the props offer it, else white, and the
		// label is placed at the waypoint's location.
		return List.of(new RenderString(lbl, (displayProps instanceof IMerlinDispProps ? ((IMerlinDispProps)displayProps).getTextColor(this) : Color.WHITE), Util.translateMat(this.getLocation()), RenderString.Justification.LEFT, GeomConstants.PNT3D_ORIGIN, TEXT_PADDING, null, null));		
	}
	private static final int[] TEXT_PADDING = new int[]{4, 4, 4, 4};


	@Override
	public TextAttrs getTextDisplayAttrs() {
		return s_textAttrs;
	}
	
	private static final TextAttrs s_textAttrs = new TextAttrs(new RenderFont(12, RenderFont.Mode.MODE_2D), true);
	

	
	/**
	 * Make this { @link IDestination } for use as a behavior item
	 * Path to location we represent.
	 */
	public class Destination implements IDestination {

		/**
		 * Compares the enclosing waypoints' values, not identity, so two waypoints with equal
		 * location, radius, normal and the same room give equal destinations; location, radius and
		 * normal must be non-null, while the room is compared null-safely by reference.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj == this || ((obj instanceof Destination) && 
					((Destination)obj).getWaypoint().d_location.equals(GotoWaypoint.this.d_location) &&
					((Destination)obj).getWaypoint().d_arriveRadius.equals(GotoWaypoint.this.d_arriveRadius) &&
					((Destination)obj).getWaypoint().d_normal.equals(GotoWaypoint.this.d_normal) &&
					Objects.equals(((Destination)obj).getWaypoint().d_room, GotoWaypoint.this.d_room));
		}		
		
		@Override
		public int hashCode() {
			// Sums the hashes of the same four fields equals uses, so equal destinations hash
			// alike; a null room adds 0.
			return 0xfa9832f ^ (d_location.hashCode() + d_arriveRadius.hashCode() + d_normal.hashCode() + Objects.hashCode(d_room));
		}
				
		
		protected GotoWaypoint getWaypoint() {
			return GotoWaypoint.this;
		}


		
		/**
		 * Reports this destination as unreachable unless the source is connected to this waypoint.
		 */
		@Override
		public IUnreachable getUnreachable(final IEgressComp source) {
			// A null result means reachable.
			if (MerlinUtil.isConnected(source, GotoWaypoint.this)) {  
				// same room, so it works.
				return null;  
			} else	{
				// The error is critical and names the source in both the problem and the suggested
				// remedy.
				return new IUnreachable() {
					@Override
					public SimError getError(IMerlinObj source) {
						String name = MerlinUtil.getName(source);
						return new SimError (SimError.Level.CRITICAL,
							String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name),
							String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name),
							source,
							GotoWaypoint.this);					
					}
					
				};
			}
		}
		
		/**
		 * Return collection with 1 { @link IEgressOccupiable } we're attached to, if any.
		 */
		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			return GotoWaypoint.this.d_room == null ? Collections.emptyList() : Arrays.asList(GotoWaypoint.this.d_room);
		}
	}

	/**
	 * Seeds with 7 and folds in location, arrival radius and visibility with the multiply-by-31
	 * scheme; the room and normal are not included.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(getLocation());
		hash = 31 * hash + theUtil.hashCode(getArriveRadius());
		hash = 31 * hash + theUtil.hashCode(isVisible());
		return hash;
	}
	
}
