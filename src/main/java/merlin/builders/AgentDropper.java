/*
 * Holds the state of an interactive occupant placement tool: a working profile layered on a chosen
 * parent profile, a behavior, a name, a per-agent random seed, and a candidate location with its
 * room. The guarded setters return silently when lock() refuses, and otherwise fire a
 * property-change key before release. setLocation(loc) snaps a point to a valid spot in an
 * occupiable room through findRoom. createAgent builds an EgressAgent only when a room was found
 * and the point lies outside preventing blockages. createAndAddAgent adds the agent through an
 * undoable op, then starts a fresh working profile and seed for the next drop. As a data observer,
 * the tool replaces its parent profile or behavior when either is deleted.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class AgentDropper extends MerlinProps implements IEventObserver {

    // ----------------------------------------------------------------------
    /*-----------------*\
    |*    Constants    *|
    \*-----------------*/

    public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";

    /**
     * Keys passed to firePropChanged: LOC_CHANGED after any location set, CREATE_AGENT after an
     * agent is handed off for adding.
     */
    public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
    public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";

    public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
    public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";

    // ----------------------------------------------------------------------
    /*------------------*\
    |*    Constructor   *|
    \*------------------*/

    public AgentDropper(MerlinData data) {
        d_data = data;
        // Takes the first profile and the first behavior; both collections must be non-empty, or
        // next() throws NoSuchElementException.
        d_parentProfile = data.profiles.getMembers().iterator().next();
        // The working profile inherits from the parent, so local overrides such as orientation sit
        // on top of it.
        d_currentProfile = new OccProfile(d_parentProfile);
        d_behavior = data.behaviors.getMembers().iterator().next();
        d_name = null;

        d_data.getEvents().addObserver(this);
    }

    // ----------------------------------------------------------------------
    /*---------------*\
    |*    Members    *|
    \*---------------*/

    private final MerlinData d_data;
    private String d_name;
    /**
     * Starts at the origin in meters with no room, so canCreate is false until a location is
     * found.
     */
    private UnitPoint3D d_location = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
    private IEgressOccupiable d_room = null;
    private boolean d_insideBlockage = false;
    private OccProfile d_parentProfile;
    private OccProfile d_currentProfile;
    private Behavior d_behavior;

    /**
     * The same seed feeds getOrientation and the created EgressAgent; it is renewed after each
     * drop.
     */
    private long d_profileSeed = MerlinUtil.newSeed();

    // ----------------------------------------------------------------------
    /*------------------*\
    |*    Accessors     *|
    \*------------------*/

    public MerlinData getData() {
        return d_data;
    }

    public void setProfile(OccProfile prof) {
        if (!lock()) {
            return;
        }
        d_parentProfile = prof;
        // Re-parents the existing working profile instead of replacing it, so a locally set
        // orientation survives a profile change.
        d_currentProfile.setProfParent(d_parentProfile);
        firePropChanged(PROFILE_CHANGED);
        release();
    }

    /**
     * @return the profile that should be applied.
     */
    public OccProfile getProfile() {
        return d_currentProfile;
    }

    /**
     * @return the raw profile applies no randomization or overrides.
     */
    public OccProfile getParentProfile() {
        return d_parentProfile;
    }

    public void setBehavior(Behavior behavior) {
        if (!lock()) {
            return;
        }
        d_behavior = behavior;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public Behavior getBehavior() {
        return d_behavior;
    }

    // ----------------------------------------------------------------------
    /*----------------*\
    |*    Methods     *|
    \*----------------*/

    @Override
    public void update(Events events) {
        // If the chosen parent profile is deleted, falls back to the first remaining one among
        // deep members; the behavior is handled the same way below. Either fallback throws if
        // nothing remains.
        if (events.getEvents(OccProfile.class).getRemovedObjs().contains(d_parentProfile)) {
            setProfile(d_data.profiles.getDeepMembers(OccProfile.class).iterator().next());
        }
        if (events.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior)) {
            setBehavior(d_data.behaviors.getDeepMembers(Behavior.class).iterator().next());
        }
    }

    public long getProfileSeed() {
        return d_profileSeed;
    }

    public boolean canCreate() {
        // Needs a room from findRoom and a point outside preventing blockages.
        return d_room != null && !d_insideBlockage; // Could check for other agents here
    }

    public void setName(String name) {
        if (!lock()) {
            return;
        }
        d_name = name;
        firePropChanged(NAME_CHANGED);
        release();
    }

    public String getName() {
        return d_name;
    }

    public Pair<IEgressOccupiable, UnitPoint3D> findRoom(UnitPoint3D loc) {
        // The default search radius is the largest value of the profile's diameter curve, in
        // geometry length units.
        return findRoom(loc, getShoulderWidth().get(Geometry.LENGTH_UNIT));
    }

    public Pair<IEgressOccupiable, UnitPoint3D> findRoom(UnitPoint3D loc, double maxDist) {
        int options = 8;
        double angleRad = getOrientation().getValue(SI.RADIAN);
        Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
        OccLocation result = d_data.findValidOccLocation(
                d_currentProfile.get(OccProfile.PROP_SHAPE),
                loc.getPoint3dValue(Geometry.LENGTH_UNIT),
                getShoulderWidth(), maxDist, angleRad, options,
                roomFilter, Predicates.alwaysFalse());
        // Any failure, whether no room, overlap with agents or walls, or rejection by the room
        // filter, yields null instead of a partial result.
        if (result.room == null
                || result.isOverlappingAgents()
                || result.overlapsWalls
                || result.failsFilter) {
            return null;
        }
        return new Pair<>(result.room,
                UnitPoint3D.convert(result.point, Geometry.LENGTH_UNIT, loc.getUnit()));
    }

    /**
     * Takes no lock itself; the guarded setLocation(loc) calls it while holding the lock. The
     * blockage flag is updated before the event fires, so listeners see a current canCreate.
     */
    public void setLocation(IEgressOccupiable room, UnitPoint3D locOnRoom) {
        d_location = locOnRoom;
        d_room = room;
        updateInsideBlockage();
        firePropChanged(LOC_CHANGED);
    }

    public void setLocation(UnitPoint3D loc) {
        if (!lock()) {
            return;
        }
        try {
            Pair<IEgressOccupiable, UnitPoint3D> roomLoc = findRoom(loc);
            if (roomLoc == null) {
                // No valid spot: the raw point is kept but the room is cleared, which makes
                // canCreate false.
                setLocation(null, loc);
            } else {
                setLocation(roomLoc.v1, roomLoc.v2);
            }
        } finally {
            // Releases even if findRoom throws.
            release();
        }
    }

    public void setOrientation(UnitDouble orientation) {
        if (!lock()) {
            return;
        }
        // A constant curve makes every sample yield exactly this orientation.
        d_currentProfile.set(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(orientation));
        firePropChanged(PROFILE_CHANGED);
        release();
    }

    public void removeOrientation() {
        if (!lock()) {
            return;
        }
        d_currentProfile.remove(OccProfile.PROP_INIT_ORIENT);
        firePropChanged(PROFILE_CHANGED);
        release();
    }

    public UnitPoint3D getLocation() {
        return d_location;
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    public OccLocation getOccLocation() {
        // Wraps the stored point with an empty agent list and both flags false.
        return new OccLocation(d_room, Collections.EMPTY_LIST,
                false, false, d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
    }

    public UnitDouble getShoulderWidth() {
        ICurve diam = d_currentProfile.get(OccProfile.PROP_DIAMETER);
        // Uses the largest value of the diameter curve as the shoulder width.
        return diam.getMax();
    }

    public UnitDouble getOrientation() {
        // Samples the initial-orientation property, passing the current seed for both seed
        // arguments.
        return d_currentProfile.toOccValue(OccProfile.PROP_INIT_ORIENT, d_profileSeed, d_profileSeed);
    }

    public UnitDouble getGeomShoulderWidth() {
        return getProfile().get(OccProfile.PROP_GEOM_DIAMETER);
    }

    public void reset() {
        // Clears only the local orientation override; location, name, profile and behavior are
        // kept.
        removeOrientation();
    }

    public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
        return d_currentProfile.isDefinedLocally(prop);
    }

    public EgressAgent createAgent() {
        if (!canCreate()) {
            return null;
        }
        EgressAgent agent = new EgressAgent(d_currentProfile, d_behavior, d_profileSeed);
        // The agent's name comes from the occupant name generator, not from d_name.
        agent.setName(d_data.occNameGen.nextName(false));
        agent.setLocation(getOccLocation());
        return agent;
    }

    public void createAndAddAgent(Component c) {
        EgressAgent agent = createAgent();
        if (agent == null) {
            return;
        }
        // The undo group records delete-on-undo for the agent and then the prior selection, so one
        // undo removes the agent and restores the selection.
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                try (MerlinData.WriteLock lock = data.lockWrite()) {
                    Undo.begin(Intl.intl("New Occupant"));
                    Undo.insertUndoEntry_delete(d_data.agents, agent);
                    d_data.agents.add(agent);
                    Undo.insertUndoEntry_restoreSelection(d_data);
                    d_data.selection.set(agent);
                    Undo.end(data);
                }
            }
        };

        // Start a fresh profile for the next agent, keeping a local orientation
        boolean orientWasDefined = isDefinedLocally(OccProfile.PROP_INIT_ORIENT);
        // Read before the seed changes, so a locally set orientation carries over to the next
        // profile unchanged.
        UnitDouble prevOrient = getOrientation();
        d_profileSeed = MerlinUtil.newSeed();
        // The created agent keeps the old profile object; later edits go to this new one.
        d_currentProfile = new OccProfile(d_parentProfile);
        if (orientWasDefined) {
            setOrientation(prevOrient);
        }

        UIHook.run(c, "AgentDropper.createAndAddAgent", op, 4);

        pause();
        firePropChanged(CREATE_AGENT);
        resume();
    }

    private void updateInsideBlockage() {
        OccLocation loc = getOccLocation();
        // Tests the stored point against preventing blockages with a tolerance of 0.
        d_insideBlockage = GeomUtil.isPoint3dInPreventingBlockage(d_data, loc.point, 0);
    }

    public boolean isLocInObstacle() {
        return d_insideBlockage;
    }
}
