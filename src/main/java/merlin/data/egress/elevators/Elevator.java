/*
 * Models an elevator group as a composite that admits only top-level ElevatorRoom members and
 * keeps, for each room, door open and close times and a delay, plus which room is the discharge
 * stop, which is the initial stop and the order of priority. The floor-keyed properties shown to
 * users are computed views: they translate between Floor and ElevatorRoom through
 * getFloorLevelMap, which resolves each member room to its floor in the owning MerlinData. Setters
 * compare the old and new value and fire changedEvt only on a real change, and add and remove
 * pause updates so their follow-up changes are batched. Shaft geometry is rebuilt on each request
 * by extruding room edges upward. Serialization appends each deep IEgressObj member's topology
 * after the default fields.
 */
package merlin.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.ObjSources;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/** Elevator Group Data */
public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc, ISurrogate, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 2273482934324398172L;

    /**
     * Property table for this class; every TypedProp and DisplayProp below registers itself into
     * it through its attrStore call, and getAllLocalProperties returns it.
     */
    public static final PropertyDefs<Elevator> LOCAL_PROPS
            = PropertyDefs.defsInheritStorageAndProps(Elevator.class, null, PROP_TYPES);

    /**
     * Used by getDefaultLevelData, so every newly added room starts with 3.5 s to open, 3.5 s to
     * close and a zero delay.
     */
    public static final UnitDouble DEFAULT_OPEN_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);
    public static final UnitDouble DEFAULT_CLOSE_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);
    /** The children of this elevator */
    static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;
    static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;
    /**
     * The second setter lambda writes the field directly with no membership check or event, while
     * the first goes through setDischargeRoom. A cloned value is null, so a copy never refers to a
     * room of the source elevator.
     */
    public static final TypedProp<ElevatorRoom> PROP_DISCHARGE_ROOM = TypedProps.<Elevator, ElevatorRoom>build("Elevator.DISCHARGE_ROOM", ElevatorRoom.class)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrSetter(Elevator::setDischargeRoom, (obj, val) -> obj.d_dischargeRoom = val)
            .attrGetter(Elevator::getDischargeRoom)
            .attrCloneValue((obj, val) -> null)
            .attrFinish();
    /**
     * Floor-based wrapper over PROP_DISCHARGE_ROOM: the getter is declared to depend on the room
     * property, and the setter maps the floor to a member room, ignoring floors this elevator does
     * not serve.
     */
    public static final DisplayProp<Floor> PROP_DISCHARGE_FLOOR = DisplayProps
            .<Elevator, Floor>build("Elevator.DISCHARGE_FLOOR", Floor.class, null, Intl.intl("Discharge Floor"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsWrapper(LOCAL_PROPS)
            .attrGetter(Elevator::getDischargeFloor, PROP_DISCHARGE_ROOM)
            .attrSetter(Elevator::setDischargeFloor)
            .attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getFloors(md, null)))
            .attrFinish();

    /**
     * Setting the open delay goes through setDoorDelays with the current close delay, so both
     * values are updated under a single event pause.
     */
    public static final DisplayProp<UnitDouble> PROP_OPEN_DELAY = DisplayProps
            .<Elevator, UnitDouble>build("Elevator.OPEN_DELAY",
                    new UnitDouble(5, SI.SECOND),
                    Intl.intl("Open Delay"),
                    Intl.intl("The minimum time an elevator door stays open on a pickup floor."),
                    1)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getOpenDelay)
            .attrSetter((obj, val) -> obj.setDoorDelays(val, obj.d_closeDelay), (obj, val) -> obj.d_openDelay = val)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(1))
            .attrFinish();
    /**
     * Mirrors PROP_OPEN_DELAY: the current open delay is passed along unchanged, and only the
     * close delay can produce an event.
     */
    public static final DisplayProp<UnitDouble> PROP_CLOSE_DELAY = DisplayProps
            .<Elevator, UnitDouble>build("Elevator.CLOSE_DELAY",
                    new UnitDouble(5, SI.SECOND),
                    Intl.intl("Close Delay"),
                    Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."),
                    1)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getCloseDelay)
            .attrSetter((obj, val) -> obj.setDoorDelays(obj.d_openDelay, val), (obj, val) -> obj.d_closeDelay = val)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(1))
            .attrFinish();
    /**
     * Read-only and recomputed from getFloorLevelMap on every get, so it changes whenever rooms or
     * their floor assignment change.
     */
    public static final TypedProp<Collection<Floor>> PROP_SERVABLE_FLOORS = TypedProps
            .<Elevator, Collection<Floor>>build("Elevator.SERVABLE_FLOORS",
                    theUtil.<Collection<Floor>>makeGeneric(Collection.class),
                    List.of())
            .attrStoreAsReadOnly(LOCAL_PROPS)
            .attrGetter(Elevator::getServableFloors)
            .attrFinish();
    /**
     * A cloned value is an empty list, so a copied elevator starts with no priority order rather
     * than sharing rooms with the source.
     */
    public static final TypedProp<List<ElevatorRoom>> PROP_ROOM_PRIORITY = TypedProps.<Elevator, List<ElevatorRoom>>build("Elevator.ROOM_PRIORITY", theUtil.<List<ElevatorRoom>>makeGeneric(List.class), List.of())
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getRoomPriority)
            .attrSetter(Elevator::setRoomPriority, (obj, val) -> obj.d_levelPriority = val)
            .attrCloneValue((obj, val) -> List.of())
            .attrFinish();
    /**
     * Formats as comma-joined floor names, for example floors named L3 and L1 display as "L3, L1".
     * A null or empty list shows the "[top-down]" label instead.
     */
    public static final DisplayProp<List<Floor>> PROP_FLOOR_PRIORITY = DisplayProps
            .<Elevator, List<Floor>>buildGeneric("Elevator.FLOOR_PRIORITY", List.class, DisplayProps.emptyList(Floor.class), Intl.intl("Floor Priority"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(levels -> levels != null && !levels.isEmpty()
                    ? levels.stream().map(NamedMerlinObj::getName).collect(Collectors.joining(", "))
                    : Intl.intl("[top-down]"))
            .attrStoreAsWrapper(LOCAL_PROPS)
            .attrGetter(Elevator::getFloorPriority, PROP_ROOM_PRIORITY)
            .attrSetter(Elevator::setFloorPriority)
            .attrFinish();
    /**
     * Room-keyed per-level data. A clone gets a fresh empty identity map, and a restore copies the
     * saved map into a new LinkedIdentityHashMap so later edits do not alter the saved value. The
     * public setter replaces the data with removeOthers set to true.
     */
    public static final TypedProp<Map<ElevatorRoom,LevelData>> PROP_ROOM_DATA = TypedProps
            .<Elevator,Map<ElevatorRoom,LevelData>>build("Elevator.ROOM_DATA", theUtil.<Map<ElevatorRoom,LevelData>>makeGeneric(Map.class), Map.of())
            .attrStoreAsMutable(LOCAL_PROPS)
            .attrGetter(Elevator::getRoomLevelData)
            .attrSetter((obj,val)->obj.setRoomLevelData(val, true), (obj,val)->obj.d_roomLevelData = val)
            .attrCloneValue((obj, val) -> new LinkedIdentityHashMap<ElevatorRoom,LevelData>())
            .attrRestoreValue((obj, val) -> new LinkedIdentityHashMap<ElevatorRoom,LevelData>(val))
            .attrFinish();
    /**
     * Each entry is displayed as the floor name, its delay and the sum of open and close times;
     * with the defaults of 3.5 s and 3.5 s the sum shown is 7 s. Entries are joined with "; ".
     */
    public static final DisplayProp<Map<Floor,LevelData>> PROP_LEVEL_DATA = DisplayProps
            .<Elevator,Map<Floor,LevelData>>buildGeneric("Elevator.LEVEL_DATA", Map.class, DisplayProps.emptyMap(Floor.class, LevelData.class), Intl.intl("Level Data"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(data -> data.entrySet().stream().map(level -> String.format(Intl.intl("%1$s Delay: %2$s Open+Close Time: %3$s"), level.getKey().getName(), Global.format(level.getValue().delay), Global.format(level.getValue().openTime.add(level.getValue().closeTime)))).collect(Collectors.joining("; ")))
            .attrStoreAsWrapper(LOCAL_PROPS)
            .attrGetter(Elevator::getFloorLevelData, PROP_ROOM_DATA)
            .attrSetter((obj,val)->obj.setLevelData(val, true))
            .attrFinish();
    /**
     * The constructor leaves the stored nominal load null, so the getter returns null until a
     * value is set.
     */
    public static final DisplayProp<UnitDouble> PROP_NOMINAL_LOAD = DisplayProps
            .<Elevator,UnitDouble>build("Elevator.NOMINAL_LOAD",
                    new UnitDouble(17,SIUS.unit(9)),
                    Intl.intl("Nominal Load"),
                    Intl.intl("The approximate number of people in a full load."),
                    9)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(obj->obj.getNominalLoad())
            .attrSetter(Elevator::setNominalLoad)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(9))
            .attrFinish();
    /**
     * The description text is HTML so the tooltip can break onto two lines.
     */
    public static final DisplayProp<Boolean> PROP_DOUBLE_DECK = DisplayProps
            .<Elevator,Boolean>build("Elevator.DOUBLE_DECK", false, Intl.intl("Double-Deck"),
                    String.format(  "<html>"+Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.")+"</html>"))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::isDoubleDeck)
            .attrSetter(Elevator::setDoubleDeck)
            .attrComparisonEditor(PropComparisons.factory().booleanCustom(Intl.intl("Double Deck"), Intl.intl("Single Deck")))
            .attrFinish();
    public static final DisplayProp<UnitDouble> PROP_CALL_DISTANCE = DisplayProps
            .<Elevator, UnitDouble>build("Elevator.CALL_DISTANCE", new UnitDouble(0.5, SI.METER),
                    Intl.intl("Call Distance"),
                    Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."),
                    0)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getCallDistance)
            .attrSetter(Elevator::setCallDistance)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();
    public static final TypedProp<ElevatorRoom> PROP_INIT_ROOM = TypedProps
            .<Elevator, ElevatorRoom>build("Elevator.INIT_ROOM", ElevatorRoom.class, null)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getInitRoom)
            .attrSetter(Elevator::setInitRoom, (obj, val) -> obj.d_initRoom = val)
            .attrCloneValue((obj, val) -> null)
            .attrFinish();
    public static final DisplayProp<Floor> PROP_INIT_FLOOR = DisplayProps
            .<Elevator, Floor>build("Elevator.INIT_FLOOR", Floor.class, null, Intl.intl("Initial Floor"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsWrapper(LOCAL_PROPS)
            .attrGetter(Elevator::getInitFloor, PROP_INIT_ROOM)
            .attrSetter(Elevator::setInitFloor)
            .attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getFloors(md, null)))
            .attrFinish();
    /**
     * Comparison choices are all ElevatorType values, shown through getName.
     */
    public static final DisplayProp<ElevatorType> PROP_TYPE = DisplayProps.<Elevator, ElevatorType>build("Elevator.TYPE", ElevatorType.class, ElevatorType.EVAC, Intl.intl("Type"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(ElevatorType::getName)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getType)
            .attrSetter(Elevator::setType)
            .attrComparisonEditor(PropComparisons.factory().options(ElevatorType.values()))
            .attrFinish();
    /**
     * No comparison editor is attached, unlike the other scenario-marked properties above.
     */
    public static final DisplayProp<IElevatorTimingModel> PROP_TIMING_MODEL = DisplayProps.<Elevator, IElevatorTimingModel>build("Elevator.TIMING_MODEL", IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL, Intl.intl("Timing Model"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(Object::toString)
            .attrStoreAsPlainOldData(LOCAL_PROPS)
            .attrGetter(Elevator::getTimingModel)
            .attrSetter(Elevator::setTimingModel)
            .attrFinish();
    public static final DisplayProp<Set<Tag>> PROP_TAGS = TagsUtil.<Elevator>buildTagsProp(LOCAL_PROPS)
            .attrGetter(Elevator::getTags)
            .attrSetter(Elevator::setTags)
            .attrFinish();

    //Local props
    @SkipDep
    private Map<ElevatorRoom, LevelData> d_roomLevelData;
    /**
     * Either null or a current member; setDischargeRoom rejects non-members, and remove picks a
     * replacement when this room leaves.
     */
    @SkipDep
    private ElevatorRoom d_dischargeRoom; // discharge floor
    /**
     * Holds either the shared Collections.emptyList() or the list passed to setRoomPriority,
     * either of which may be unmodifiable, so remove copies it before deleting from it.
     */
    @SkipDep
    private List<ElevatorRoom> d_levelPriority; // highest priority level is first
    private IElevatorTimingModel d_timingModel;
    /**
     * Door delays, both 5 s from the constructor; setDoorDelays is the only method here that
     * changes them with events.
     */
    private UnitDouble d_openDelay;
    private UnitDouble d_closeDelay;
    private UnitDouble d_nominalLoad;
    private boolean d_doubleDeck;
    private UnitDouble d_callDistance;
    /**
     * Same rule as the discharge room: null or a member, with a replacement chosen by remove when
     * the room leaves.
     */
    @SkipDep
    private ElevatorRoom d_initRoom; // initial room
    private ElevatorType d_type;
    private Set<Tag> d_tags;

    /**
     * Level data is an insertion-ordered identity map, so rooms are matched by reference and keep
     * the order in which they were added. The nominal load starts null and double-deck starts off.
     */
    public Elevator(String name, ElevatorType type) {
        super(name);
        d_type = type;
        d_timingModel = IElevatorTimingModel.DEF_MODEL;
        d_roomLevelData = new LinkedIdentityHashMap<>();
        d_openDelay = new UnitDouble(5.0, SI.SECOND);
        d_closeDelay = new UnitDouble(5.0, SI.SECOND);
        d_levelPriority = Collections.emptyList();
        d_tags = new LinkedIdentityHashSet<>();
        d_nominalLoad = null;
        d_doubleDeck = false;
    }

    @Override
    protected Predicate<? super TypedProp<?>> getDescendantPropFilter() {
        // Only the ENABLED property is accepted when descendant properties are filtered.
        return Filters.accept(MerlinData.ENABLED);
    }

    @Override
    public Predicate<IMerlinObj> getFilter() {
        // Every candidate child passes through CompFilter, which admits only ElevatorRooms that
        // have no parent yet.
        return CompFilter.INSTANCE;
    }

    //<editor-fold desc="Serialization">
    private void writeObject(final ObjectOutputStream out) throws IOException {
        // Default fields go first, then each deep IEgressObj member writes its topology.
        // readObject reads in the same sequence, so both methods depend on getDeepMembers
        // returning members in the same order.
        out.defaultWriteObject();
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.writeTopology(out);
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.readTopology(in);
        }
        // A stream that carries no tags value leaves d_tags null after defaultReadObject; an empty
        // identity set replaces it so getTags does not return null.
        if (d_tags == null) {
            d_tags = new LinkedIdentityHashSet<>();
        }
    }
    //</editor-fold>


    @Override
    public void add(final IMerlinObj obj) {
        // Anything other than an ElevatorRoom is silently ignored.
        if (!(obj instanceof ElevatorRoom)) {
            return;
        }
        ElevatorRoom room = (ElevatorRoom) obj;
	// Pausing batches the events from the membership change, the default level data and the
	// discharge room into one update.
	pauseUpdates();
        super.add(obj);
        // Must come after super.add, because setLevelData ignores rooms that are not yet members.
        // Existing data for a room is kept rather than reset.
        if (!d_roomLevelData.containsKey(obj)) {
            setLevelData(room, getDefaultLevelData(room));
        }
        // The first room added becomes the discharge room; the initial room is not defaulted here.
        if (d_dischargeRoom == null) {
            setDischargeRoom((ElevatorRoom) obj);
        }
        resumeUpdates();
    }

    @Override
    public boolean remove(final IMerlinObj obj) {
        pauseUpdates();
        // The follow-up steps run only when the object really was a member, and the pause started
        // above is always resumed.
        boolean result = super.remove(obj);
        if (result) {
            if (obj == d_dischargeRoom) {
                if (!isEmpty()) {
                    // The first remaining member takes over as discharge room; with no members
                    // left, the discharge room is cleared.
                    setDischargeRoom(getMembers().iterator().next());
                } else {
                    setDischargeRoom(null);
                }
            }
            if (obj == d_initRoom) {
                if (!isEmpty()) {
                    // Same replacement rule for the initial room.
                    setInitRoom(getMembers().iterator().next());
                } else {
                    setInitRoom(null);
                }
            }
            // Removing the room's level data fires PROP_ROOM_DATA only when an entry was actually
            // present.
            if (d_roomLevelData.remove(obj) != null) {
                changedEvt(PROP_ROOM_DATA);
            }
            if (d_levelPriority.contains(obj)) {
                // Copy first, since the stored list may be the immutable empty list or an
                // unmodifiable list supplied by a caller.
                d_levelPriority = new ArrayList<>(d_levelPriority);
                d_levelPriority.remove(obj);
            }
        }
        resumeUpdates();
        return result;
    }

    @Override
    public void clear() {
        // Resets the room-linked fields to their constructor state before the members themselves
        // are cleared.
        d_roomLevelData.clear();
        d_dischargeRoom = null;
        d_initRoom = null;
        d_levelPriority = Collections.emptyList();
        super.clear();
    }

    public ElevatorRoom getDischargeRoom() {
        return d_dischargeRoom;
    }

    /**
     * Returns true only when the stored room actually changes. Passing the current room returns
     * false, and a room that is not a member is rejected with false.
     */
    public boolean setDischargeRoom(final ElevatorRoom dischargeRoom) {
        if (d_dischargeRoom == dischargeRoom) {
            return false;
        }
        // a null room clears the discharge room
        if (dischargeRoom != null && !contains(dischargeRoom)) {
            return false;
        }
        d_dischargeRoom = dischargeRoom;
        changedEvt(PROP_DISCHARGE_ROOM);
        return true;
    }

    public boolean setDischargeFloor(Floor floor) {
        // The floor map is rebuilt on each call; a floor with no member room gives false and
        // leaves the discharge room as it is.
        ElevatorRoom room = getFloorLevelMap().get(floor);
        if (room == null) {
            return false;
        }
        return setDischargeRoom(room);
    }

    public Floor getDischargeFloor() {
        return getConnectedFloor(getDischargeRoom());
    }

    public Floor getConnectedFloor(ElevatorRoom room) {
        // With no owning domain there is nothing to resolve against, so the result is null.
        if (getDomain() == null) {
            return null;
        }
        Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), room);
        return floor;
    }

    /**
     * Builds a fresh map on each call, from every deep ElevatorRoom member to its floor. Rooms
     * that resolve to no floor are skipped, and if two rooms resolve to the same floor the later
     * room replaces the earlier one.
     */
    public Map<Floor, ElevatorRoom> getFloorLevelMap() {
        Map<Floor, ElevatorRoom> map = new LinkedIdentityHashMap<>();
        for(ElevatorRoom er : getDeepMembers(ElevatorRoom.class)) {
            Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), er);
            if(floor != null) {
                map.put(floor, er);
            }
        }
        return map;
    }
    /**
     * Keeps the caller's order and drops floors with no member room; for example [L3, X, L1],
     * where X is not served, becomes the rooms for L3 and L1. trimToSize releases capacity that
     * was reserved for the dropped floors.
     */
    public void setFloorPriority(List<Floor> floors) {
        Map<Floor, ElevatorRoom> map = getFloorLevelMap();
        ArrayList<ElevatorRoom> levelPriority = new ArrayList<>(floors.size());
        for(Floor floor : floors) {
            ElevatorRoom er = map.get(floor);
            if(er != null) {
                levelPriority.add(er);
            }
        }
        levelPriority.trimToSize();
        setRoomPriority(levelPriority);
    }
    public List<Floor> getFloorPriority() {
        // Converts the stored room order back to floors, omitting rooms that have no resolvable
        // floor.
        List<Floor> floorPriority = new ArrayList<>(d_levelPriority.size());
        for(ElevatorRoom er : d_levelPriority) {
            Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), er);
            if(floor != null) {
                floorPriority.add(floor);
            }
        }
        return floorPriority;
    }

    public Collection<Floor> getServableFloors() {
        // Returns the key set of a freshly built map, so it reflects the state at the time of the
        // call.
        return getFloorLevelMap().keySet();
    }

    public List<ElevatorRoom> getRoomPriority() {
        // A read-only wrapper, not a copy, so it follows later changes to the stored list.
        return Collections.unmodifiableList(d_levelPriority);
    }
    public void setRoomPriority(final List<ElevatorRoom> priority) {
        // Compares by list contents, so an equal list passed again fires no event. An empty list
        // is normalized to the shared empty list, and a non-empty list is stored by reference.
        if (Objects.equals(d_levelPriority, priority)) {
            return;
        }
        d_levelPriority = priority.isEmpty() ? Collections.emptyList() : priority;
        changedEvt(PROP_ROOM_PRIORITY);
    }

    public void setDoorDelays(UnitDouble open, UnitDouble close) {
        // try-with-resources keeps the event pause open while both fields change and closes it
        // even if a step throws. Each changed value fires its own property event.
        try(IDomainObject.EventPause paused = openPause()) {
            if (!Objects.equals(d_openDelay, open)) {
                d_openDelay = open;
                changedEvt(PROP_OPEN_DELAY);
            }
            if (!Objects.equals(d_closeDelay, close)) {
                d_closeDelay = close;
                changedEvt(PROP_CLOSE_DELAY);
            }
        }
    }

    public UnitDouble getOpenDelay() {
        return d_openDelay;
    }


    public UnitDouble getCloseDelay() {
        return d_closeDelay;
    }

    /**
     * Fill density is 3.062 times szFactor raised to the power -1.21, clamped at zero, multiplied
     * by the area in SIUS.unit(4) and clamped again. For example szFactor 1 and area 2 give 3.062
     * × 2 = 6.124. A szFactor of 0 gives infinite density.
     */
    public static double getNominalLoad(UnitDouble areaUd, double szFactor) {
        double fillDens = Math.max(0, 3.062 * Math.pow(szFactor, -1.21));
        double area = areaUd.getValue(SIUS.unit(4));
        return Math.max(0, area * fillDens);
    }
    public static double getSizeFactorFromLoad(UnitDouble areaUd, double numOccs) {

        return 0.0;
    }
    public UnitDouble getNominalLoad() {
        return d_nominalLoad;
    }

    public void setNominalLoad(UnitDouble udNumOccs) {
        // Null is an accepted value and clears the load; equal values fire no event.
        if (Objects.equals(d_nominalLoad, udNumOccs)) {
            return;
        }
        d_nominalLoad = udNumOccs;
        changedEvt(PROP_NOMINAL_LOAD);
    }

    public void setDoubleDeck(boolean doubleDeck) {
        // Fires PROP_DOUBLE_DECK only when the flag actually flips.
        if (d_doubleDeck == doubleDeck) {
            return;
        }
        d_doubleDeck = doubleDeck;
        changedEvt(PROP_DOUBLE_DECK);
    }

    public boolean isDoubleDeck() {
        return d_doubleDeck;
    }

    public ElevatorRoom getInitRoom() {
        return d_initRoom;
    }

    /**
     * Same rules as setDischargeRoom, but there is no result: passing the current room, or a room
     * that is not a member, does nothing.
     */
    public void setInitRoom(ElevatorRoom initRoom) {
        if (d_initRoom == initRoom) {
            return;
        }
        if (initRoom != null && !contains(initRoom)) {
            return;
        }
        d_initRoom = initRoom;
        changedEvt(PROP_INIT_ROOM);
    }

    public Floor getInitFloor() {
        // Null when no initial room is set, and also when getConnectedFloor can resolve no floor
        // for it.
        return getInitRoom() != null
                ? getConnectedFloor(getInitRoom())
                : null;
    }

    public void setInitFloor(Floor initFloor) {
        // A floor with no member room is ignored and leaves the initial room unchanged.
        ElevatorRoom room = getFloorLevelMap().get(initFloor);
        if (room == null) {
            return;
        }
        setInitRoom(room);
    }

    public ElevatorType getType() {

        return d_type;
    }

    public void setType(ElevatorType type) {
        // Compared by reference, which for enum constants is the same as value equality.
        if (d_type == type) {
            return;
        }
        d_type = type;
        changedEvt(PROP_TYPE);
    }

    public IElevatorTimingModel getTimingModel() {
        return d_timingModel;
    }

    public void setTimingModel(IElevatorTimingModel model) {
        // Calls equals on the stored model, so the stored model must be non-null when this runs;
        // the constructor sets it to DEF_MODEL.
        if (d_timingModel.equals(model)) {
            return;
        }
        d_timingModel = model;
        changedEvt(PROP_TIMING_MODEL);
    }

    public UnitDouble getCallDistance() {
        return d_callDistance;
    }

    public void setCallDistance(UnitDouble udCallDist) {
        // Null is accepted; equal distances fire no event.
        if (Objects.equals(d_callDistance, udCallDist)) {
            return;
        }
        d_callDistance = udCallDist;
        changedEvt(PROP_CALL_DISTANCE);
    }

    public LevelData getDefaultLevelData(ElevatorRoom room) {
        // The room argument is not used: every room gets a new LevelData of 3.5 s open, 3.5 s
        // close and zero delay.
        return new LevelData(DEFAULT_OPEN_DOOR_TIME, DEFAULT_CLOSE_DOOR_TIME, new UnitDouble(0, SI.SECOND));
    }
    public void setRoomLevelData(final Map<ElevatorRoom,LevelData> data, final boolean removeOthers) {
        // An equal map returns early, and so does the stored map itself, which would otherwise be
        // rewritten while it is being read.
        if (Objects.equals(d_roomLevelData, data)) {
            return;
        }
        try(IDomainObject.EventPause paused = openPause()) {
            // With removeOthers, rooms missing from the new data lose their entries under a single
            // event. For example, with stored entries for A and B and new data for B and C, A is
            // dropped, B is updated and C is added only if it is a member.
            if(removeOthers) {
                boolean removed = d_roomLevelData.keySet().removeIf(e->!data.containsKey(e));
                if(removed) {
                    changedEvt(PROP_ROOM_DATA);
                }
            }
            for(Map.Entry<ElevatorRoom,LevelData> entry : data.entrySet()) {
                // Each entry goes through setLevelData, so non-member rooms are skipped and an
                // event fires only for values that differ. The pause batches all of these.
                setLevelData(entry.getKey(), entry.getValue());
            }
        }
    }
    public void setLevelData(final ElevatorRoom room, final LevelData data) {
        // Non-member rooms are ignored, so level data cannot be held for rooms outside the group.
        if(!contains(room)) {return;}
        if(data != null) {
            // put returns the previous value, which is compared against the new one so that
            // writing equal data fires no event.
            LevelData prev = d_roomLevelData.put(room, data);
            if(!Objects.equals(prev, data)) {
                changedEvt(PROP_ROOM_DATA);
            }
        } else {
            // Null data deletes the room's entry, and an event fires only if there was an entry to
            // remove.
            LevelData prev = d_roomLevelData.remove(room);
            if(prev != null) {
                changedEvt(PROP_ROOM_DATA);
            }
        }
    }
    public LevelData getLevelData(final ElevatorRoom room) {
        return d_roomLevelData.get(room);
    }
    public Map<Floor,LevelData> getFloorLevelData() {
        // Floor-keyed copy of the room data; rooms whose floor cannot be resolved are omitted.
        Map<Floor,LevelData> ld = new LinkedIdentityHashMap<>(d_roomLevelData.size());
        for(Map.Entry<ElevatorRoom,LevelData> entry : d_roomLevelData.entrySet()) {
            Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), entry.getKey());
            if(floor != null) {
                ld.put(floor, entry.getValue());
            }
        }
        return ld;
    }
    public Map<ElevatorRoom,LevelData> getRoomLevelData() {
        // Returns the live map, so changes made through it bypass the membership checks and events
        // in setLevelData.
        return d_roomLevelData;
    }
    public void setLevelData(final Map<Floor,LevelData> levelData, final boolean removeOthers) {
        // Floors with no member room are dropped before delegating to setRoomLevelData with the
        // same removeOthers flag.
        Map<Floor, ElevatorRoom> floorMap = getFloorLevelMap();
        Map<ElevatorRoom,LevelData> roomData = new LinkedIdentityHashMap<>();
        for(Map.Entry<Floor,LevelData> entry : levelData.entrySet()) {
            ElevatorRoom er = floorMap.get(entry.getKey());
            if(er != null) {
                roomData.put(er, entry.getValue());
            }
        }
        setRoomLevelData(roomData, removeOthers);
    }

    public void setTags(Set<Tag> newTags) {
        if (Objects.equals(d_tags, newTags)) {
            return;
        }
        // The given set is stored by reference.
        d_tags = newTags;
        changedEvt(PROP_TAGS);
    }

    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return LOCAL_PROPS;
    }

    @Override
    public thunderheadeng.geometry.objs.node.IGeomNode getGeom() {
        // Rooms are sorted by their lowest Z value so that each one is paired with the stop
        // directly above it.
        List<IFace> faces = new ArrayList<>();
        List<ElevatorRoom> rooms = new ArrayList<>(getMembers(ElevatorRoom.class));

        Collections.sort(rooms, new Comparator<ElevatorRoom>() {
            @Override
            public int compare(ElevatorRoom o1, ElevatorRoom o2) {
                return Double.compare(o1.getBounds().getMinZ(), o2.getBounds().getMinZ());
            }
        });

        // walls of each room, extruded up to the next room
        for (int m = 0; m < rooms.size() - 1; m++) {
            ElevatorRoom er1 = rooms.get(m);
            ElevatorRoom er2 = rooms.get(m + 1);
            // The extrusion vector runs from this room's min corner to the next room's min corner.
            // For rooms at Z 0, 4 and 8, the first room's walls rise 4 units to meet the second
            // room. The last room is handled separately below.
            Vector3d travelDir = Util3D.vector(er1.getBounds().getMin(), er2.getBounds().getMin());
            getWalls(er1, travelDir, faces);
        }

        // With one room the loop above adds nothing, so only this branch can give that room walls;
        // without a domain or a resolved floor, the top room gets none.
        if(getDomain() != null && !rooms.isEmpty()) {
            // also for the last room, get the floor we're connected to
            // and then get the vector from this floor to the next floor up
            // and extrude in this direction if it exists
            Floor lastFloor =  ElevatorUtil.getFloor((MerlinData)getDomain(), rooms.get(rooms.size() - 1));
            if(lastFloor != null) {
                ElevatorRoom er = rooms.get(rooms.size()-1);
                List<Floor> floors = new ArrayList<>(((MerlinData) getDomain()).floors.getMembers(Floor.class));
                // The height used is the Z gap to the next entry in the domain's floor list. When
                // the top room's floor is the last entry, the MIN_AUTO_FLOOR_DIST sort option is
                // used instead.
                int fix = floors.indexOf(lastFloor);
                UnitDouble floorHeight;

                if(fix < floors.size()-1) {
                    Floor nextFloor = floors.get(fix+1);
                    floorHeight = nextFloor.getWorkingZ().sub(lastFloor.getWorkingZ());
                } else {

                    floorHeight = ((MerlinData) getDomain()).floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
                }
                // The top room is extruded straight up, with the height converted to the geometry
                // length unit.
                Vector3d extrudeDir = new Vector3d(0,0,floorHeight.getValue(Geometry.LENGTH_UNIT));
                getWalls(er, extrudeDir, faces);
            }

        }

        IGeom geom = new GeomGroup(faces);
        return GeomNodeUtil.newNode(geom);
    }

    /**
     * Only edges in group 1 produce walls. Each wall is the quad from the edge's endpoints at
     * curve parameters 0 and 1 to those points shifted by extrudeVec, appended to the caller's
     * list.
     */
    private static void getWalls(final ElevatorRoom room, final Vector3d extrudeVec, List<IFace> walls) {
        for (Edge edge : room.getModel().getEdges()) {
            if (!edge.partOfGroup(1)) {
                continue;
            }
            Point3d p1 = edge.curve.get(0.0);
            Point3d p2 = edge.curve.get(1.0);
            Point3d p3 = Util3D.add(p2, extrudeVec);
            Point3d p4 = Util3D.add(p1, extrudeVec);
            walls.add(new Quad(p1, p2, p3, p4));
        }
    }

    /**
     * Assigned geometry is discarded; getGeom always rebuilds it from the member rooms.
     */
    @Override
    public void setGeom(final thunderheadeng.geometry.objs.node.IGeomNode geom) {
    }


    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Geometry is rebuilt on every call and drawn as translucent faces with alpha 0.1; the
        // passed display props are not read.
        IGeomNode geom = getGeom();
        IPrimProps fprops = new IPrimProps.Face(new Color(0.7f, 0.5f, 0.5f, 0.1f), null, 0);
        return new DisplayGeom(geom, fprops);
    }

    /**
     * Box picking adds no hits for the elevator group itself.
     */
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
    }

    /**
     * Ray picking likewise adds no hits.
     */
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
    }

    public boolean isEnabled() {
        // True when at least one ElevatorDoor among the deep members is enabled; a group with no
        // doors counts as disabled.
        Collection<ElevatorDoor> elDoors = getDeepMembers(ElevatorDoor.class);
        return elDoors.stream().anyMatch(AEgressComp::isEnabled);
    }

    public double getDist(Map<Floor,ElevatorRoom> floorMap, Floor from, Floor to) {
        // The same floor gives 0 even when this elevator does not serve it, because the check runs
        // before the room lookup. A floor with no room gives NaN.
        if(from == to) {
            return 0;
        }
        ElevatorRoom fromRoom = floorMap.get(from);
        if(fromRoom == null) {
            return Double.NaN;
        }
        ElevatorRoom toRoom = floorMap.get(to);
        if(toRoom == null) {
            return Double.NaN;
        }
        return getDist(fromRoom, toRoom);
    }
    /**
     * Signed distance between the two rooms' min corners: its size is the full 3D distance and its
     * sign follows the Z difference. Going from Z 0 to Z 4 straight up gives +4, the reverse gives
     * -4, and two rooms at the same Z give 0 however far apart they are.
     */
    public double getDist(ElevatorRoom from, ElevatorRoom to) {
        if(from == to) {
            return 0;
        }
        Point3d fromPt = from.getBounds().getMin();
        Point3d toPt = to.getBounds().getMin();
        return fromPt.distance(toPt) * Math.signum(toPt.z-fromPt.z);
    }

    @Override
    public boolean canAddGroup() {
        return false;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return null;
    }

    /**
     * Admits an ElevatorRoom only if it has no domain or has no parent in the domain hierarchy, so
     * a room already owned elsewhere is rejected.
     */
    private static class CompFilter implements Predicate<IMerlinObj> {
        public static final CompFilter INSTANCE = new CompFilter();

        @Override
        public boolean test(IMerlinObj obj) {
            if(obj instanceof ElevatorRoom) {
                ElevatorRoom er = (ElevatorRoom)obj;
                if(er.getDomain() != null && ((MerlinData)er.getDomain()).hierarchy.getParent(er) != null) {
                    return false;
                }
            } else {
                // only elevator rooms can be added
                return false;
            }
            return true;
        }
    }

    /**
     * Immutable per-level timing value. Equality compares the three fields; equals calls equals on
     * them and so needs them non-null, while hashCode tolerates nulls.
     */
    public static class LevelData implements Serializable {
        static final long serialVersionUID = 525324190123487L;
        public final UnitDouble openTime;
        public final UnitDouble closeTime;
        public final UnitDouble delay;

        public LevelData(final UnitDouble openTime,
                         final UnitDouble closeTime,
                         final UnitDouble delay) {
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.delay = delay;
        }


        @Override
        public int hashCode() {
            return -202497206 + Objects.hash(openTime, closeTime, delay);
        }

        @Override
        public boolean equals(final Object obj) {
            if(obj == this) {
                return true;
            } else if(!(obj instanceof LevelData)) {
                return false;
            }
            LevelData ld = (LevelData)obj;
            return openTime.equals(ld.openTime)
                    && closeTime.equals(ld.closeTime)
                    && delay.equals(ld.delay);
        }
    }
}
