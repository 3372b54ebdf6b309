package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;
import merlin.gui.ObjSources;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.ISimplePropComparisonEd;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * The top level object for the agent based or microscopic model of egress. The
 * agent is the (potential) occupant of a IEgressOccupiable object. A Behavior
 * sets the initial conditions and logic for the agent.
 */
public class EgressAgent extends AMerlinObj
							implements Serializable, IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate,
									   IOrientable, IEventObserver {

    static final long		   				serialVersionUID = 1L;

	/** The average shoulder width. */
    public static final UnitDouble AVG_SHOULDER_WIDTH	= new UnitDouble(0.4558, SI.METER);

    public static final PropertyDefs<EgressAgent> PROP_TYPES = PropertyDefs.defsRoot(EgressAgent.class,
																				   PropertyDefs.none());
    
	/**
	 * Property: the name of the agent. Note: the user-specified name (or an auto-generated name for unnamed agents)
	 * should always be treated as the "display name". This is intended for display to the user for easier tracking
	 * and selection of agents. This should never be used as a unique identifier or programmatic reference of agents.
	 */
	public static final DisplayProp<String> NAME = PROP_TYPES.storeAsPlainOldData(NamedMerlinObj.NAME)
			   .attrGetter(EgressAgent::getName, Stream.empty())
			   .attrSetter((a, n) -> a.setName(n), null)
			   .attrFinish();

    public static final DisplayProp<OccLocation> LOC = DisplayProps
					   .build("Agent.LOC", OccLocation.class, new OccLocation(new Point3d()),
							  Intl.intl("Location"), "")
					   .attrFormatValue(OccLocation::toString)
					   .attrAddMarkers(MerlinData.SCENARIO_MARKER)
					   .attrStoreAsMutable(PROP_TYPES)
					   .attrCloneAndRestoreValue((occ, val) -> new OccLocation(null, Collections.<EgressAgent>emptySet(),
																			   val.overlapsWalls,
																			   val.failsFilter,
																			   val.point))
					   .attrGetter(EgressAgent::getLocation, Stream.empty())
					   .attrSetter((occ, loc) -> occ.setLocation(loc),
								   (a, v) -> { a.d_location = v; })
					   .attrUndoPropRestoreAll()
					   .attrDependency(prop -> new DepCallback<MerlinData, EgressAgent, OccLocation, IEgressOccupiable>
									   (DLink.CONTAINED_BY, IEgressOccupiable.class,
										(md, src, val) -> Stream.of(val.room),
										(Predicate) null,
										null))
					   .attrComparisonEditor(PropComparisons.factory()
											 .convert((OccLocation oc) -> new UnitPoint3D(oc.point, Geometry.LENGTH_UNIT),
													  PropComparisons.factory().unitPoint3D(0)))
					   .attrFinish();

    static final DisplayProp<OccProfile> PROFILE = DisplayProps
					   .build("Agent.Profile", OccProfile.class, null,
							  Intl.intl("Profile"), "")
					   .attrStoreAsMutable(PROP_TYPES)
					   .attrGetter(EgressAgent::getProfile, Stream.empty())
					   .attrSetter(EgressAgent::setProfile, (a, v) -> a.d_profile = v)
					   .attrCloneAndRestoreValue((a, v) -> new OccProfile(v.getProfParent()))
					   .attrSurrogateEquals(null)
					   .attrComparisonEditor(PropComparisons.factory()
											 .convert((OccProfile prof) -> prof.getProfParent(),
													  PropComparisons.factory()
													  .singleObj(md -> ObjSources.getProfiles(md, null,
																				    false))))
					   .attrFinish();

	/** Special value used with property changed events from PROFILE when a profile value changes. */
	public static final Object PROFILE_PROP_CHANGED = new Object();

	/** Property: the profile parent of this agent (i.e. a convenience accessor for the profile parent of the agent's
	 * profile). */
	public static final DisplayProp<OccProfile> PARENT_PROFILE = PROP_TYPES
						  .storeAsPlainOldData(OccProfile.PROP_PROF_PARENT)
						  .attrGetter(a -> a.getProfile().getProfParent(), Stream.empty())
						  .attrSetter(EgressAgent::setProfileParent, null)
						  .attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG,
																					OccProfile.class, Predicates.alwaysTrue()))
						  .attrFinish();
	
    public static final DisplayProp<Behavior> BEHAVIOR = DisplayProps
					.build("Agent.Behavior", Behavior.class, null,
						   Intl.intl("Behavior"), "")
					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
					.attrStoreAsPlainOldData(PROP_TYPES)
					.attrGetter(EgressAgent::getBehavior, Stream.empty())
					.attrSetter(EgressAgent::setBehavior, null)
					.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Behavior.class,
																			  Predicates.alwaysTrue()))
					.attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getBehaviors(md, null,
																											false)))
					.attrFinish();

    /**
     * Property: the movement group that this agent belongs to (this is a read-only property).
     */
    public static final TypedProp<OccGroupObj> MOVEMENT_GROUP = DisplayProps
						    .build("Agent.MovementGroup", OccGroupObj.class, null,
								   Intl.intl("Movement Group"), "")
						    .attrFormatValue(group -> (group == null) ? Intl.intl("[none]") : group.getName())
							 .attrStoreAsReadOnly(PROP_TYPES)
							 .attrGetter(EgressAgent::getMovementGroup, Stream.empty())
							 .attrFinish();
    
    /**
     * Property: the random seed that the occupant uses when picking random profile values from ranges. This isn't
     * directly referenced by the agent, but used in various calls back to the profile when resolving curves into
     * an occupant profile value. 
     */
    public static final TypedProp<Long> PROFILE_SEED = PROP_TYPES.storeAsPlainOldData(MerlinData.SEED)
					   .attrGetter(EgressAgent::getProfileSeed, Stream.empty())
					   .attrSetter(EgressAgent::setProfileSeed, null)
					   .attrFinish();
		
    static final TypedProp<Long> ORIENT_SEED = TypedProps.build("Agent.ORIENT_SEED", 0L)
						      .attrStoreAsPlainOldData(PROP_TYPES)
						      .attrGetter(EgressAgent::getOrientSeed, Stream.empty())
						      .attrSetter(EgressAgent::setOrientSeed, (a, v) -> { a.d_orientSeed = v; })
						      .attrSurrogateEquals(null)
							 .attrFinish();
	
    public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
							.attrGetter(EgressAgent::isEnabled, Stream.empty())
							.attrSetter(EgressAgent::setEnabled, null)
							.attrFinish();

	/** Note: this is distinct from VISIBILITY because enabled must also be set to whether an agent is visible. */
	static final TypedProp<Boolean> STORED_VISIBILITY
		= TypedProps.build("EgressAgent.STORED_VISIBILITY", true)
				    .attrAddMarkers(MerlinData.VISIBILITY_MARKER)
					 .attrStoreAsPlainOldData(PROP_TYPES)
					 .attrGetter(a -> a.d_visible, Stream.empty())
					 .attrSetter(EgressAgent::setVisible, null)
					 .attrSurrogateEquals(null)
					 .attrFinish();

	/** Property: the visibility of this agent. This returns true only if both the enabled flag and visible flag are
	 * set to true. */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(MerlinData.VISIBILITY)
						   .attrGetter(EgressAgent::isVisible,
									   Stream.of(STORED_VISIBILITY, ENABLED))
						   .attrSetter(EgressAgent::setVisible, null)
						   .attrUndoPropRestore(false, STORED_VISIBILITY)
						   .attrSurrogateEquals(null)
						   .attrFinish();

	/**
	 * Property: the user-assignable tags of the agent, stored in the agent's profile.
	 */
	public static final DisplayProp<Set<Tag>> TAGS;

	private static final Map<IProfileProp, AgentProfProp> s_propProfPropMap;
	private static final Map<IProfileProp, AgentOccProp> s_propOccPropMap;

    private String              		 d_name;

	@SkipDep
	private OccProfile			         d_profile;
	private long                		 d_profileSeed;
	private long                		 d_orientSeed;

	private OccLocation			         d_location = new OccLocation(new Point3d());

	private Behavior					 d_behavior;
	private boolean						 d_visible = true; ///< flags whether this agent is/should be visible
    private boolean						 d_enabled = true;

    @SuppressWarnings("unused")
	@Deprecated
	private Object						 d_exit = null; ///< legacy exit data read from older files

	private static final double PI2 = 2.0 * Math.PI;

	static {
		OccProfile.streamProfileProps().map(prop -> new AgentProfProp<>(prop))
				  .forEach(prop -> prop.registerProp(PROP_TYPES));
		s_propProfPropMap = PROP_TYPES.props().stream().filter(p -> p instanceof AgentProfProp)
									  .map(p -> (AgentProfProp) p)
									  .collect(Collectors.toMap(p -> p.baseProp, p -> p));

		OccProfile.streamProfileProps().map(prop -> (prop instanceof IProfilePropDist dprop)
							     ? new AgentOccProp<>(dprop,
												  (a, dval) -> dprop.toOccValue(a.getProfile(), dval,
																				a.getProfileSeed(),
																				a.getOrientSeed()),
												  (a, sval) -> dprop.toProfileValue(sval))
							     : new AgentOccProp<>((IProfileProp) prop, (a, val) -> val, (a, val) -> val))
				  .forEach(prop -> prop.registerProp(PROP_TYPES));
		s_propOccPropMap = PROP_TYPES.props().stream().filter(p -> p instanceof AgentOccProp)
									 .map(p -> (AgentOccProp) p)
									 .collect(Collectors.toMap(p -> p.baseProp, p -> p));

		TAGS = PROP_TYPES.storeAsWrapper(MerlinData.TAGS)
			 .attrGetter((self, a) -> (Set<Tag>) a.getStoredProfileVal(OccProfile.PROP_TAGS).value(),
						 asAgentProfProp(OccProfile.PROP_TAGS))
			 .attrSetter((self, a, v) -> a.setProfileVal(asAgentProfProp(OccProfile.PROP_TAGS),
														 new AgentValue<>(true, v)),
						 null)
			 .attrUndoPropRestore(false, asAgentProfProp(OccProfile.PROP_TAGS))
			 .attrMarkersOverride(Filters.reject(MerlinData.SCENARIO_MARKER))
			 .attrFinish();
	}
    
	/**
	 * Constructor. Creates a new agent of the specified profile and behavior with a new random number seed.
	 */
    public EgressAgent(OccProfile prof, Behavior behavior) {
		this(prof, behavior, MerlinUtil.newSeed());
    }

	/**
	 * Constructor. Creates a new agent of the specified profile and behavior with the specified random number seed.
	 */
    public EgressAgent(OccProfile prof, Behavior behavior, long profileSeed) {
	assert prof.getProfParent() != null;
		d_profile = prof;
		d_behavior = behavior;
		d_profileSeed = profileSeed;
		d_orientSeed = profileSeed; // so we have a default we can roll from
    }
    
    @SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_enabled = true;
		in.defaultReadObject();
	// older files may contain an agent without a profile
	if (d_profile == null) { d_profile = new OccProfile(); }
	if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004)) { // seed wasn't stored in older versions
		d_profileSeed = MerlinUtil.newSeed();
	}
	if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0123)) {
		d_orientSeed = d_profileSeed;
	}
	if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165)) {
			AgentValue<ICurve> socialDistVal = getStoredProfileVal(asAgentProfProp(OccProfile.PROP_SOCIAL_DIST));
			// if the social distance has been set as anything but the disabled curve, we preserve it by creating a
			// social distance filter that applies to all objects
			if (socialDistVal.isLocal) {
				ICurve socialDist = socialDistVal.value;
				// Note: the default value is checked by identity
				if (socialDist instanceof DisabledCurve || (socialDist == OccProfile.PROP_SOCIAL_DIST.defVal)) {
					// preserve the historic behavior of using no social distance
					setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER,
									   new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
					// and clear the social distance value since it was disabled
					removeProfileValue(OccProfile.PROP_SOCIAL_DIST);
				} else {
					// a custom social distance curve is being used, so apply it to all objects with a filter
					setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER,
									   new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
				}
			}
    	}
    }
    
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
		d_location.writeTopology(oos);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_location.readTopology(ois);
    }

    /** Returns a room filter for path searching using the room's filter properties. */
    public Predicate<IEgressOccupiable> getRoomFilter() {
    	return getRoomFilter(d_profile);
    }

	/**
	 * Returns a room filter for an agent with the given profile. If the profile isn't connected to a MerlinData, no
	 * component restrictions are applied.
	 */
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile) {
		Predicate<IEgressOccupiable> filter = Filters.acceptAll(IEgressOccupiable.class);
		MerlinData md = (MerlinData) profile.getDomain();
		if (md == null) { return filter; } // don't filter on components if the profile can't currently access component locators
		OccProfile.CompRestrictions compRestrictions = profile.get(OccProfile.PROP_RESTRICTED_COMPONENTS);
		return Predicates.and(filter, o -> compRestrictions.isAccepted(o));
    }
	
	/**
	 * Returns true if this agent's flattened behavior offers assistance to other occupants.
	 */
	public boolean getAssistanceOffered() {
	return !getBehavior().flatten(AssistOccupants.class).isEmpty();
	}

	/**
	 * Returns true if this agent uses a vehicle and either requires assistance or waits for assistance in its
	 * flattened behavior.
	 */
	public boolean getAssistanceDesired() {
		VehicleShape shape = getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		if (shape == VehicleShape.NONE) { return false; }
		// do a quick and easy check before we flatten the behaviour
		if (toOccValue(OccProfile.PROP_REQUIRES_ASSISTANCE).booleanValue()) { return true; }
	return !getBehavior().flatten(WaitForAssistance.class).isEmpty();
	}

	@Override
	public boolean updateTopo() {
		OccLocation loc = ((MerlinData)getDomain())
							  .findValidOccLocation(getProfile(), getProfileSeed(), d_location.point,
													getAngle().getValue(Geometry.ANGLE_UNIT), 0,
													Filters.accept(this));
		d_location = loc;
		changedEvt();
	return true;
	}

	/** Returns false if this agent is in any room. */
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
	return (getRoom() == null);
	}

	/** For marking the dirty state for the topology and geometry. This just uses an arbitrary argument for the event. */
	private void markTopoDirty() { changedEvt(MerlinData.TOPOLOGY); }

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[]{IEgressOccupiable.class, EgressAgent.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		ArrayList<IEgressObj> conns = new ArrayList<>(d_location.getOverlappingAgents().size() + 1);
		if (d_location.room != null) { conns.add(d_location.room); }
		conns.addAll(d_location.getOverlappingAgents());
		return conns;
	}

	@Override
	public void connectTo(IEgressObj obj) {
		if (obj instanceof EgressAgent && d_location.add((EgressAgent) obj)) { changedEvt(LOC, MerlinData.CONNECTION); }
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		if (obj instanceof IEgressOccupiable) {
			if (d_location.room == obj) {
				d_location = new OccLocation(null, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, d_location.point);
				changedEvt(LOC, MerlinData.CONNECTION);
			}
		} else if (obj instanceof EgressAgent) {
			if (d_location.remove((EgressAgent) obj)) { changedEvt(LOC, MerlinData.CONNECTION); }
		}
	}

	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
	domain.agentOverlapDetector.add(this);
		d_profile.setDomain(domain);
		// need to receive updates where certain properties about the group's values change or calculated profile values are invalidated
	domain.getEvents().addObserverInDomain(this, OccProfile.class, false, false,
										   OccProfile.PROP_SHAPE, OccProfile.PROP_VEHICLE_SHAPE, OccProfile.PROP_COLOR,
										   OccProfile.PROP_OCCMODEL, OccProfile.PROP_ANIMS_IDLE,
										   OccProfile.PROP_ANIMS_MOVING);
		domain.getEvents().addObserverInDomain(this, VehicleShape.class, false, false,
											   VehicleShape.PROP_HEIGHT, VehicleShape.PROP_MODEL,
											   VehicleShape.PROP_POINTS, VehicleShape.PROP_OCCAVATAR_OFFSET,
											   VehicleShape.PROP_PIVOT, VehicleShape.PROP_ANIM_TAGS);
		domain.getEvents().addObserverInDomain(this, OccGroupObj.class, true, true,
											   OccGroupObj.PROP_COLOR, OccGroupObj.PROP_TEMPLATE_COLOR);
		domain.getEvents().addObserverInDomain(this, Proxy.class, false, false, Proxy.ENABLED);
	}

	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
		domain.getEvents().removeObserverInDomain(this);
		d_profile.setDomain(null);
	domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, parent);
	}

	@Override
	public void update(Events events) {
		// see if we should emit a general update for a profile change
		BooleanSupplier test = () -> {
			if (events.isChanged(getProfile().getProfParent())) { return true; }
			PropValue<AgentValue<VehicleShape>> optVehicle = getWithDetails(asAgentOccProp(OccProfile.PROP_VEHICLE_SHAPE));
			if (optVehicle.isPresent() && (optVehicle.get() != null) && events.isChanged(optVehicle.get().value)) {
				return true;
			}
			Collection<? extends Proxy<? extends IMerlinObj>> proxies = getProxies();
			if (proxies.stream().anyMatch(proxy -> events.isChanged(proxy, Proxy.ENABLED))) { return true; }
			OccGroupObj group = getMovementGroup();
			if ((group != null) && (events.isChanged(group, OccGroupObj.PROP_COLOR) ||
									events.isChanged(group, OccGroupObj.PROP_TEMPLATE_COLOR))) { return true; }
		return false;
		};
		if (test.getAsBoolean()) { updateProps(null); }
	}

	@Override
	public void notifyProxyAdded(Proxy<? extends IMerlinObj> proxy) {
		IEgressObj.super.notifyProxyAdded(proxy);
		updateProps(null);
	}

	@Override
	public void notifyProxyRemoved(Proxy<? extends IMerlinObj> proxy) {
		IEgressObj.super.notifyProxyRemoved(proxy);
		updateProps(null);
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) { return d_location.point; }

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) { return d_location.point; }

	private void markOverlapDirty() {
		if (getDomain() != null) { ((MerlinData) getDomain()).agentOverlapDetector.update(this); }
	}

	/** Returns true if this agent is enabled. */
	public boolean isEnabled() { return d_enabled; }
	/** Changes the enabled state of this agent. */
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	@Override
	public boolean isVisible() { return d_visible && d_enabled; }

	@Override
	public void setVisible(boolean visible) {
		if (visible != d_visible) {
			d_visible = visible;
			changedEvt(STORED_VISIBILITY);
		}
	}

    @Override
    public void setName(String name) {
		if (Objects.equals(name, d_name)) { return; }
		d_name = name;
		changedEvt(NAME);
    }

	@Override
	public String getName() { return d_name; }

	/**
	 * Returns the resolved shoulder width for the given occupant profile with the given profile seed. The orient seed
	 * is set to zero.
	 */
	public static UnitDouble getShoulderWidth(OccProfile profile, long profileSeed) {
		return profile.toOccValue(OccProfile.PROP_DIAMETER, profileSeed, 0);
	}

	/** Returns the shoulder width for this agent. */
    public UnitDouble getShoulderWidth() { return toOccValue(OccProfile.PROP_DIAMETER); }

	/** Returns the maximum shoulder with for this agent's profile. */
	public UnitDouble getMaxShoulderWidth() {
		ICurve diam = d_profile.get(OccProfile.PROP_DIAMETER);
	return diam.getMax();
	}

	/**
	 * Returns the width of the geometry projection for the agent. If no projection width is specified, this returns
	 * null if nullAllowed is true and the shoulder width otherwise.
	 */
	public UnitDouble getGeomShoulderWidth(boolean nullAllowed) {
		UnitDouble geomDiameter = getProfile().get(OccProfile.PROP_GEOM_DIAMETER);
		// render using the shoulder diameter as a geometry projection diameter if there is no projection diameter
		// specified
		if (geomDiameter == null) {
			return nullAllowed ? null : getShoulderWidth();
		}
	return geomDiameter;
	}

	/**
	 * Returns the movement group this agent belongs to (i.e. the group this agent proxies). This returns null if the
	 * agent doesn't belong to an OccGroupObj.
	 */
	public OccGroupObj getMovementGroup() {
		return getProxies().stream().map(proxy -> ((MerlinData)getDomain()).hierarchy.getParent(proxy))
					  .filter((Object proxyParent) -> proxyParent instanceof OccGroupObj)
					  .map(proxyParent -> (OccGroupObj) proxyParent).findFirst().orElse(null);
	}

    /** Returns the initial angle off the x-axis. */
    public UnitDouble getAngle() { return toOccValue(OccProfile.PROP_INIT_ORIENT); }

	/** Returns the max speed for this agent's profile. */
    public UnitDouble getMaxSpeed() {
		ICurve vel = d_profile.get(OccProfile.PROP_MAXVEL);
	return vel.getMax();
	}

	public IAvatar getAvatar() {
		return d_profile.toOccValue(OccProfile.PROP_OCCMODEL, d_profileSeed, d_orientSeed);
	}

	/** Returns the random number seed used to generate profile values for the agent. */
    public long getProfileSeed() { return d_profileSeed; }

	/**
	 * Changes the random number seed used to generate profile values for the agent. As a consequence, the calculated
	 * profile changes. Note, this is distinct from the orient seed used for resolving the angle.
	 */
    public void setProfileSeed(long seed) {
	if (d_profileSeed == seed) { return; }
		d_profileSeed = seed;
		updateProps(PROFILE_SEED);
    }

	/** Returns the random number seed used to resolve the orientation of the agent. */
	public long getOrientSeed() { return d_orientSeed; }

	/**
	 * Changes the random number seed used to resolve the orientation of the agent. As a consequence, the calculated
	 * orientation of the agent changes. Note, this is distinct from the profile seed used for resolving profile
	 * values.
	 */
	public void setOrientSeed(long seed) {
		if (d_orientSeed == seed) { return; }
		d_orientSeed = seed;
		try (IDomainObject.EventPause paused = openPause()) {
			changedEvt(ORIENT_SEED);
			updateProps(OccProfile.PROP_INIT_ORIENT);		
		}
	}

	/** Changes the location of this agent to that specified. */
	public void setLocation(OccLocation loc) {
		if (d_location.equals(loc)) { return; }
		pauseUpdates();
		d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(), d_location.overlapsWalls,
									 d_location.failsFilter, loc.point);
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
		resumeUpdates();
	}

	/**
	 * Changes the orientation of this agent to the specified value. The angle is specified in radians where zero is
	 * along the +x-axis, positive angles are CCW and negative angles are CW.
	 */
	public void setOrient(double angle) {
		UnitDouble oldAngle = toOccValue(OccProfile.PROP_INIT_ORIENT);
		UnitDouble newAngle = new UnitDouble(angle, Geometry.ANGLE_UNIT);
		if (!equalAngles(oldAngle, newAngle, 1e-9)) {
			setLocalProfileVal(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(newAngle));
		}
	}
    
	@Override
	public void setOrientTarget(Point3d target) {
		UnitDouble angle = GeomUtil.getOccOrient(getLocPoint(), target);
		setOrient(angle);
	}
    
    //-----------------------------------------------------------------------------------------//
	//------------------------------------ IOrientable ----------------------------------------//
	//-----------------------------------------------------------------------------------------//

    /**
	 * Changes the orientation of this agent. The value is converted to Geometry.ANGLE_UNIT. The method of modification
	 * to the agent's orient property implies that the seed used to calculate the orientation value used is now fixed
	 * (i.e. it will result in a constant curve for agent's initial orientation).
	 */
	@Override
	public void setOrient(UnitDouble angle) { setOrient(angle.get(Geometry.ANGLE_UNIT)); }

	/** See IOrientable. */
	@Override
	public boolean isValidOrient(UnitDouble angle) {
	MerlinData md = (MerlinData) this.getDomain();
	OccProfile.OccShape occShape = getProfile().get(OccProfile.PROP_SHAPE);
	if (md != null && !occShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
			UnitDouble maxDiam = OccGenerator.getMaxDiam(Arrays.asList(getProfile()));
			// findValidOccLocation is used for consistency with how other agents are handled
		OccLocation oloc = md.findValidOccLocation(occShape,
											   getLocPoint(), maxDiam,
											   maxDiam.getValue(Geometry.LENGTH_UNIT),
											   angle.getValue(Geometry.ANGLE_UNIT),
											   0, Predicates.alwaysTrue(), Filters.accept(this));
		return ((oloc.room != null) && !oloc.overlapsWalls && !oloc.failsFilter && !oloc.isOverlappingAgents());
	}

	return true;
	}

	/** Converts the angle into the range [0, 2*PI). */
	private static double toCompareAngle(UnitDouble angle) {
		double arad = angle.get(SI.RADIAN);
		// normalize to the unit circle by removing whole turns
		double div = arad / PI2;
		double frac = (div - Math.floor(div)) * PI2;
	return frac;
	}

	/**
	 * Compares two angles within the given tolerance after normalizing both into the range [0, 2*PI).
	 */
	private static boolean equalAngles(UnitDouble a1, UnitDouble a2, double tol) {
		double a1r = toCompareAngle(a1);
		double a2r = toCompareAngle(a2);
	return theUtil.eq(a1r, a2r, tol);
	}

    /** Returns the room this agent is in. */
    public IEgressOccupiable getRoom() { return d_location.room; }
    public OccLocation getLocation() { return d_location; }
	/** Returns the 3D point for the agent. */
    public Point3d getLocPoint() { return d_location.point; }

    @Override
    public IGeomNode getGeom() {
	// include attached positions in the geometry bounds
	boolean checkAttachedPositions = true;
	IGeom geom = new AgentGeom(getProfile().get(OccProfile.PROP_SHAPE), d_location,
					 getShoulderWidth().getValue(Geometry.LENGTH_UNIT)*0.5, getAngle().getValue(Geometry.ANGLE_UNIT),
					 getRoomFilter(), checkAttachedPositions);
		return GeomNodeUtil.newNode(geom);
    }

	@Override
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof AgentGeom ag) {
			setLocation(ag.location);
			setOrient(ag.angle);
		} else if (geom instanceof Point p) {
			setLocation(new OccLocation(p.loc));
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; } // no need to display this directly

	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) { }

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) { }

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) { }

    @Override
    public String toString() { return "name=" + d_name + " loc=" + getLocPoint(); }
	
	public OccProfile getProfile() { return d_profile; }

	/** Changes the profile of the agent. */
	public void setProfile(OccProfile profile) {
		d_profile = profile;
		d_profile.setDomain((MerlinData) getDomain());
		updateProps(PROFILE);
	}

	/**
	 * Changes the parent profile of the agent.
	 */
	public void setProfileParent(OccProfile parent) {
		if (d_profile.getProfParent() == parent) { return; }
		pauseUpdates();
		d_profile.setProfParent(parent);
		updateProps(PARENT_PROFILE);
		resumeUpdates();
	}

	/**
	 * Returns the legacy exit object stored on this agent. This value clears itself to protect against this value
	 * being gotten multiple times erroneously.
	 */
	@Deprecated
	public Object getAndClearPre9ExitObj() {
		Object exit = d_exit;
		d_exit = null;
	return exit;
	}

	/**
	 * Returns the legacy exits stored on this agent.<br>
	 * Note: the stored value is either a set of exits or a single EgressDoor. This value clears itself to protect
	 * against this value being gotten multiple times erroneously.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public Set<EgressDoor> getAndClearPre17Exits() {
		try {
			if (d_exit == null) { return Collections.emptySet(); }
			if (d_exit instanceof EgressDoor) {
				return Sets.fromArrayIHS((EgressDoor) d_exit);
			} else {
				return (Set<EgressDoor>) d_exit;
			}
		} finally {
			d_exit = null;
		}
	}

	/** Returns the behaviour for this agent. */
	public Behavior getBehavior() { return d_behavior; }

	/**
	 * Changes the behaviour to the specified behaviour. Triggers an overlap detection change as well.
	 */
	public void setBehavior(Behavior behavior) {
		if (behavior == d_behavior) { return; }
		d_behavior = behavior;
		pauseUpdates();
		markOverlapDirty();
		markTopoDirty();
		changedEvt(BEHAVIOR);
		resumeUpdates();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() { return PROP_TYPES; }

	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<ProfT> getStoredProfileVal(PropT prop) {
		return getStoredProfileVal(asAgentProfProp(prop));
	}

	/** Returns the stored profile value for the given property on this agent. */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<ProfT> getStoredProfileVal(AgentProfProp<OccT, ProfT, PropT> oprop) {
		boolean local = isDefinedLocally(oprop.baseProp);
		ProfT baseVal = getProfile().get(oprop.baseProp.asProp());
	return new AgentValue<>(local, baseVal);
	}

	/** Sets a local (i.e. customized) profile value in the occupant's stored profile. */
	public <OccT, ProfT> void setLocalProfileVal(IProfileProp<OccT, ProfT> oprop, ProfT value) {
		setProfileVal(asAgentProfProp(oprop), new AgentValue<>(true, value));
	}

	/** Sets a profile value in the occupant's stored profile. */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>
		void setProfileVal(AgentProfProp<OccT, ProfT, PropT> oprop, AgentValue<ProfT> value) {
		if (!value.isLocal) { removeProfileValue(oprop.baseProp); return; }
		try (IDomainObject.EventPause pause = openPause()) {
		AgentValue<ProfT> prev = get(oprop);
			getProfile().set(oprop.baseProp.asProp(), value.value);
			// don't fire if the value remains the same since nothing has actually changed
			if (!Objects.equals(prev, value)) { propChanged(oprop.baseProp); }
		}
	}

	/** Returns the value of the occupant value for the occupant. */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>
		AgentValue<OccT> getOccProfileVal(AgentOccProp<OccT, ProfT, PropT> rprop) {
		boolean local = isDefinedLocally(rprop.baseProp);
		OccT resolvedVal = toOccValue(rprop.baseProp);
	return new AgentValue<>(local, resolvedVal);
	}

	/** Sets a occupant profile value in the occupant's stored profile. */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>
		void setOccupantVal(AgentOccProp<OccT, ProfT, PropT> rprop, AgentValue<OccT> occVal) {
	AgentProfProp<OccT, ProfT, PropT> profProp = asAgentProfProp(rprop.baseProp);
		AgentValue<ProfT> newVal = (!occVal.isLocal)
										? new AgentValue<>(false, null)
										: new AgentValue<>(true, rprop.toProf.apply(this, occVal.value));
		setProfileVal(profProp, newVal);
	}

	/** Returns the same value as {@code getProfile().isDefinedLocally} for the given prop. */
	public boolean isDefinedLocally(IProfileProp<?, ?> prop) {
	return getProfile().isDefinedLocally(prop.asProp());
	}

	/** Returns the final resolved value of the property for the occupant. */
	public <OccT, ProfT> OccT toOccValue(IProfileProp<OccT, ProfT> oprop) {
	return getProfile().toOccValue(oprop, getProfileSeed(), getOrientSeed());
	}

	/**
	 * Removes the profile value for the specified property, causing it to inherit from profParent. This is safe to call
	 * even if the value isn't overridden for this profile.
	 */
	public void removeProfileValue(IProfileProp<?, ?> prop) {
		if (!isDefinedLocally(prop)) { return; }
		try (IDomainObject.EventPause paused = openPause()) {
			getProfile().remove(prop.asProp());
			propChanged(prop);
		}
	}

	/**
	 * Called to fire the event notifications for a property changed event in the agent's locally overridden profile.
	 */
	protected void propChanged(IProfileProp<?, ?> prop) {
		try (IDomainObject.EventPause paused = openPause()) {
			if ((prop instanceof ProfileProps.Prop pprop) && pprop.geometric) { markTopoDirty(); }

			// check for changes that are important for overlap detection and path searching
			if ((prop == OccProfile.PROP_DIAMETER) || (prop == OccProfile.PROP_SHAPE) ||
				(prop == OccProfile.PROP_INIT_ORIENT)) {
				markOverlapDirty();
			}
			fireProfilePropChanged(prop);
		}
	}

	/**
	 * Fires the domain update with the details of a changed property on the agent's profile. Note: this must be kept
	 * in synch with the checks performed in <code>AgentProfProp.registerProp</code>.
	 */
	protected void fireProfilePropChanged(IProfileProp<?, ?> prop) {
		// note: we need to fire the generic profile prop event and the parent & resolved prop event as it is referencing
		// different storage and values
	changedEvt(prop, asAgentOccProp(prop), asAgentProfProp(prop), PROFILE_PROP_CHANGED);
	}

	/**
	 * Triggers change events on all the profile properties assuming all of the values are dirty. If the dirty property
	 * is provided, this will fire the event for that property even if it isn't a profile property (use with caution).
	 */
	public void updateProps(TypedProp<?> propChanged) {
		pauseUpdates(); // just to be sure
		markTopoDirty();
		markOverlapDirty();
		if (propChanged instanceof IProfileProp) {
			fireProfilePropChanged((IProfileProp<?, ?>) propChanged);
		} else if (propChanged != null) {
			// assumed general update
			changedEvt(Events.EVT_GENERAL, propChanged);
		} else {
			// this is assumed to be general update
			changedEvt();
		}
		resumeUpdates();
	}

	/** Returns the agent version of the passed property. */
	public static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>
			   AgentProfProp<OccT, ProfT, PropT> asAgentProfProp(PropT prop) {
		@SuppressWarnings("unchecked")
	    AgentProfProp<OccT, ProfT, PropT> aprop = s_propProfPropMap.get(prop);
		assert (aprop != null);
	return aprop;
	}

	/** Returns the agent's final occupant value version of the passed profile property. */
	public static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>
				   AgentOccProp<OccT, ProfT, PropT> asAgentOccProp(PropT prop) {
		@SuppressWarnings("unchecked")
		AgentOccProp<OccT, ProfT, PropT> result = s_propOccPropMap.get(prop);
		assert (result != null);
	return result;
	}

    protected static class AgentGeom implements IGeom, IManipulatable {
		
		private static final long serialVersionUID = -5824877637848085033L;

		private final OccLocation location;
		private final double      radius;
		private final Predicate<IEgressOccupiable> roomFilter;
		private final OccProfile.OccShape shape;
		private final double      angle;
		private final boolean	  includeAttachedPositions;
		
		public AgentGeom(OccProfile.OccShape shape, OccLocation loc, double radius, double angle, Predicate<IEgressOccupiable> roomFilter, boolean includesAttachedPositions) {
		this.shape = shape;
		location = loc;
		this.radius = radius;
		this.angle = angle;
		this.roomFilter = roomFilter;
		this.includeAttachedPositions = includesAttachedPositions;
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer) { return this; }

		@Override
		public AABox getBoundingBox(AABox aabb) {
		Point3d loc = this.location.point;
		AABox aabox;
		switch (shape.type) {
			case POLYGON:
			Point3d[] points = includeAttachedPositions
					? shape.vehicleShape.getOuterPoints(loc, angle)
					: shape.vehicleShape.getBodyPoints(loc, angle);
				aabox = new AABox(points);
				break;
			default:
				Point3d min = new Point3d(loc.x-radius, loc.y-radius, loc.z-radius);
				Point3d max = new Point3d(loc.x+radius, loc.y+radius, loc.z+radius);
				aabox = new AABox(min, max);
		}
		aabb.add(aabox);
		return aabb;
		}

	public IDOF getDOF() { return IDOF.INVERTIBLE; }

	public IDOF getRetainingDOF() { return IDOF.INVERTIBLE; }

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		if (ti.isIdentity()) { return this; }
		Matrix4d xform = ti.getMatrix();
			// stage 1: compute the new point for the agent based on the current point
		Point3d newLoc = Util3D.xform(xform, location.point);
			// stage 2: compute the new angle for the agent using the current angle of orientation
		Vector3d ref = new Vector3d(1.0, 0.0, 0.0);
		Inter.rotateTuple2D(ref, angle, GeomConstants.VEC3D_ZPOS);
		xform.transform(ref);
		double newAngle = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS,
										new Vector3d(ref.x, ref.y, 0.0), GeomConstants.VEC3D_ZPOS);
			// stage 3: resolve the final new location with the new found angle and point
		OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(shape, newLoc,
													  new UnitDouble(radius*2.0, Geometry.LENGTH_UNIT),
													  newAngle, 0, roomFilter);
			// stage 4: generate a new agent geom from the transformed values
		return new AgentGeom(shape, loc, radius, newAngle, roomFilter, includeAttachedPositions);
		}

	public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
	@Override
	public boolean isShell() { return false; }
	@Override
	public int getNumPrims(int types) { return 0; }
	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) { return Collections.emptyIterator(); }
	public boolean canExplode() { return false; }
	public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }
	@Override
	public void pickPoints(thunderheadeng.geometry.objs.IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) { }
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, thunderheadeng.geometry.objs.IBoxCollector isects) throws CancelObjectPicking { }
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) { }
	@Override
	public void getAll(IResult<? super IPrimitive> result) { }

	public void generateManipHandles(Consumer<? super IHandle> handles) {
		handles.accept(new LocHandle(this));
		handles.accept(new OrientHandle(this));
	}

	protected static class LocHandle implements IHandle {
		protected AgentGeom d_geom;

		public LocHandle(AgentGeom geom) { d_geom = geom; }
		@Override
		public boolean equals(Object obj) { return (obj == this) || (obj instanceof LocHandle); }
		public IGeomNode getGeom() { return GeomNodeUtil.newNode(new Point(d_geom.location.point)); }
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			IIsectFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) {
				@Override
				public boolean acceptPickObject(Object obj) {
				return super.acceptPickObject(obj) && ((IEgressOccupiable) obj).getOccupantsAllowed();
				}
			};
		return new Pair<>(SnapMode.FILTERED_TWO_PASS, filter);
		}
		public ISnapConstraint getConstraint(Point3d handleLoc) { return null; }
		public void begin(Point3d handleLoc, ISnapConstraint constraint) { }

		@Override
		public AgentGeom modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
		MerlinData md = MerlinApp.getApp().getData();
		OccLocation loc = md.findValidOccLocation(d_geom.shape, newLoc,
												  new UnitDouble(d_geom.radius * 2.0, Geometry.LENGTH_UNIT),
												  d_geom.angle, 0, d_geom.roomFilter);
		// check if this location is valid for the agent and throw a manip exception if not
		boolean blocked = GeomUtil.isPoint3dInPreventingBlockage(md, loc.point, 0);
		if ((loc.room == null) || loc.overlapsWalls || loc.failsFilter || blocked) {
			throw new ManipException();
		}

		d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius, d_geom.angle, d_geom.roomFilter,
							   d_geom.includeAttachedPositions);

		return d_geom;
		}

		@Override
		public AgentGeom end() { return d_geom; }
	}

	protected static class OrientHandle implements IHandle {
		private final double handleLength;
		private AgentGeom d_geom;

		public OrientHandle (AgentGeom geom) {
			d_geom = geom;
			double handleLength;
			if ((geom.shape.type == VehicleShape.ShapeType.POLYGON) && (geom.shape.vehicleShape != null)) {
			Point3d[] shape = geom.shape.vehicleShape.getBodyPoints();
				// get the center of the shape if the shape is implicitly in the xy-plane with the shape centroid at the origin
			Point3d centroid = Util3D.simplePolygonCentroid(shape);
				// compute the closet distance between centroid and geometry edge
				double minDistSq = Double.MAX_VALUE;
				for (int m = 0; m < shape.length; m++) {
					Point3d p1 = shape[m], p2 = shape[(m+1) % shape.length];
					double distsq = Inter3D.distSqToNearestPtOnLineSeg(p1, p2, centroid);
					if (distsq < minDistSq) { minDistSq = distsq; }
				}
				handleLength = (minDistSq == Double.MAX_VALUE) ? 1.0 : Math.sqrt(minDistSq);
			} else {
				handleLength = geom.radius;
			}
			// must have a minimum handle length for picking the handle on smaller agents
			this.handleLength = Math.max(handleLength, 0.5);
		}

		@Override
		public boolean equals(Object obj) { return (obj == this) || (obj instanceof OrientHandle); }

		public IGeomNode getGeom() {
		// create the orientation line for display in the viewport
		Vector3d orient = new Vector3d(1.0, 0.0, 0.0);
		Inter.rotateTuple2D(orient, d_geom.angle, new Point3d(0.0, 0.0, 0.0));
			// scale to the handle length and add the agent location point to translate the line from the origin
		orient.scale(handleLength);
		orient.add(d_geom.location.point);
		Point3d orientPoint = new Point3d(orient);
			// and create a new segment for display of the agent orientation
		return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point, orientPoint));
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint) { }

		@Override
		public AgentGeom modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			Point3d agentLoc = d_geom.location.point;
			Point3d agentOrient = new Point3d(agentLoc);
			agentOrient.add(new Point3d(1.0, 0.0, 0.0));
			double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
			// just do a local find valid location call based on the new angle and current point
			OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(d_geom.shape, d_geom.location.point,
														  new UnitDouble(d_geom.radius*2.0, Geometry.LENGTH_UNIT),
														  newAngle, 0, d_geom.roomFilter);
			if ((loc.room == null) || loc.overlapsWalls || loc.failsFilter) {
				throw new ManipException();
			}
			d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius, newAngle, d_geom.roomFilter, d_geom.includeAttachedPositions);
			return d_geom;
		}

		@Override
		public Object end() { return d_geom; }

		public Pair<SnapMode, IIsectFilter> getPickFilter() { return new Pair<>(SnapMode.ANY, null); }

		public ISnapConstraint getConstraint(Point3d handleLoc) {
		return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS, d_geom.location.point));
		}
	}
    }

	public static record AgentValue<T>(boolean isLocal, T value) implements Serializable { }

	public static record AgentProfPropKey<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>(Object propKey) implements Serializable { }

	/** Profile properties for an occupant. */
	public static class AgentProfProp<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> extends TypedProp<AgentValue<ProfT>> implements IDisplayProp<AgentValue<ProfT>> {
		public final PropT baseProp;

		private AgentProfProp(PropT baseProp) {
			this(baseProp, (Set<Object>) baseProp.streamMarkers().collect(Collectors.toSet()));
		}

		private AgentProfProp(PropT baseProp, Set<Object> markers) {
			super(new AgentProfPropKey<>(baseProp.getKey()), AgentValue.class, markers);
			this.baseProp = baseProp;
		}

		@Override
		public String getGroupDisplayName() { return baseProp.getGroupDisplayName(); }
		@Override
		public String getDisplayName() { return baseProp.getDisplayName(); }
		@Override
		public String getDisplayDesc() { return baseProp.getDisplayDesc(); }
		// not really the right place to be formatting the value but we go with it for now
		@Override
		public String formatValue(Object src, AgentValue<ProfT> value) {
			return String.format(value.isLocal ? Intl.intl("[Customized] %s")
															 : Intl.intl("[Inherited] %s"),
								 baseProp.formatValue(src, value.value));
		}

		@Override
		public ValEditorSupplier<AgentValue<ProfT>> getValEditorSupplier() {
		return null;
		}

		@Override
		public TypedProp<AgentValue<ProfT>> asProp() { return this; }

		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, AgentValue<ProfT>> getComparisonEditorSupplier() {
			// TODO: an impl could have something where you select inherited/local/either and then display the VE for the property
		return null;
		}

		/**
		 * Registers this simulation property to the given control property set. Note: this must be kept in synch with
		 * the checks performed in <code>fireProfilePropChanged(...)</code>.
		 */
		public AgentProfProp<OccT, ProfT, PropT> registerProp(PropertyDefs<EgressAgent> props) {
			EnumSet<PropertyDefsFramework.Options> baseOptions = OccProfile.SHARED_PROFILE_PROPS
													 .getAttrOptions(baseProp.asProp());
			PropertyDefsFramework.ICloneValue<IProfileObj, ProfT> baseClone = OccProfile.SHARED_PROFILE_PROPS
																  .getAttrCloneValue(baseProp.asProp());
			PropertyDefsFramework.ICloneValue<IProfileObj, ProfT> baseGetRestore = OccProfile.SHARED_PROFILE_PROPS
																	   .getAttrRestoreValue(baseProp
																							.asProp());
			PropertyDefsFramework.ISurrogateEquals<IProfileObj, ? super ProfT> baseSurrEquals
				= OccProfile.SHARED_PROFILE_PROPS.getAttrSurrogateEquals(baseProp.asProp());
			boolean baseHasDeps
				= OccProfile.SHARED_PROFILE_PROPS.hasDependencyCallback(baseProp.asProp());
			props.storeAsPlainOldData(this)
				 .attrGetter(a -> a.getStoredProfileVal(this), Stream.empty())
				 .attrSetter((a, val) -> a.setProfileVal(this, val),
							 (a, val) -> a.setProfileVal(this, val))
				 .attrCloneValue((baseClone == null) ? null
							: (a, val) -> val.isLocal
									? new AgentValue<>(true, baseClone.clone(a.getProfile(), val.value))
									: new AgentValue<>(false, null))
				 .attrRestoreValue((baseGetRestore == null) ? null
							: (a, val) -> val.isLocal
									? new AgentValue<>(true, baseGetRestore.clone(a.getProfile(),
																				  val.value))
									: new AgentValue<>(false, null))
				 .attrSurrogateEquals((baseSurrEquals == null) ? null
							: (obj1, v1, obj2, v2, comparedList)
								-> (v1.isLocal && v2.isLocal)
										? baseSurrEquals
												.test(obj1.getProfile(), v1.value,
													  obj2.getProfile(), v2.value,
													  comparedList)
										: (v1.isLocal == v2.isLocal))
				 .attrOptions((baseOptions == null) ? EnumSet.noneOf(PropertyDefsFramework.Options.class)
													 : baseOptions)
				 .attrDependencyStream(
					 (!baseHasDeps) ? null
						: prop -> a -> OccProfile.SHARED_PROFILE_PROPS
												 .streamDependencies(a.getProfile(), baseProp.asProp())
													   .map(dep -> toAgentPropDep(this, dep))
				 )
				 .attrFinish();
			return this;
		}

		private static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>, RefT>
					   DepCallback<MerlinData, EgressAgent, AgentValue<ProfT>, RefT>
					   toAgentPropDep(AgentProfProp<OccT, ProfT, PropT> aprop,
									  DepCallback<MerlinData, ? super IProfileObj, ProfT, RefT> dep) {
			return Dependencies.newDependency(aprop,
											  dep.link(), dep.refType(),
											  (md, src, aval)
												  -> aval.isLocal
														? dep.streamRefs()
															 .stream(md,
																	 src.getProfile(),
																	 aval.value())
														: Stream.empty(),
											  (dep.getReplFilter() != null) ? (md, src)
																			 -> dep.getReplFilter()
																				   .getReplacementFilter(md,
																										 src.getProfile())
																			: null,
											  (dep.replDep() != null) ? (obj, src, val, old, repl) -> {
																			if (val.value() == null) {
																				return val;
																			}
																			ProfT baseRepl
																				= dep.replDep()
																					 .replace(obj,
																							  src.getProfile(),
																							  val.value(),
																							  old,
																							  repl);
											if (baseRepl == val.value()) { return val; }
										return new AgentValue<>(val.isLocal, baseRepl);
																} : null
											 );
		}
	}

	public static record AgentOccPropKey<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>>(PropT prop) { }

	/**
	 * Converted properties for an occupant. This wraps the occupant value to check for when the property is
	 * overridden for the agent (i.e. acts uniquely for this agent).
	 */
	public static class AgentOccProp<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> extends TypedProp<AgentValue<OccT>> implements IDisplayProp<AgentValue<OccT>> {
		public final PropT baseProp;
		// converts the stored value for this prop to the occupant's resolved value
		public final BiFunction<? super EgressAgent, ProfT, OccT> fromProf;
		// converts the occupant's resolved value to the stored profile value
		public final BiFunction<? super EgressAgent, OccT, ProfT> toProf;

		private AgentOccProp(PropT baseProp, BiFunction<? super EgressAgent, ProfT, OccT> fromProf, BiFunction<? super EgressAgent, OccT, ProfT> toProf) {
			super(new AgentOccPropKey<>(baseProp), AgentValue.class, Set.of());
			this.baseProp = baseProp;
			this.fromProf = fromProf;
			this.toProf = toProf;
		}

		protected void registerProp(PropertyDefs<EgressAgent> props) {
			Supplier<IPropComparisonEditorSupplier<MerlinData, EgressAgent, AgentValue<OccT>>> getComparisonSupplier
				= () -> {
					if (baseProp instanceof IProfilePropUnary) {
					IPropComparisonEditorSupplier<MerlinData, ? super OccProfile, ? super ProfT> baseEdSuppl
						= OccProfile.ALL_PROPS.getAttrComparisonEditor(baseProp.asProp());
						if (baseEdSuppl == null) { return null; }
						return (parent, md) -> {
							ISimplePropComparisonEd<? super OccProfile, ? super ProfT> baseEd
								= baseEdSuppl.get(parent, md);
							return new AgentComparisonEd<OccT>((ISimplePropComparisonEd) baseEd);
						};
					} else if (baseProp instanceof IProfilePropDist) {
						IPropComparisonEditorSupplier<MerlinData, ? super IProfileObj, Object> baseEdSuppl
							= (IPropComparisonEditorSupplier<MerlinData, ? super IProfileObj, Object>)
								OccProfile.ALL_PROPS.getAttrCustom(baseProp.asProp(), OccProfile.occCompEdAttr())
													.orElse(null);
						if (baseEdSuppl == null) { return null; }
						return (parent, md) -> {
							ISimplePropComparisonEd<? super IProfileObj, Object> baseEd
								= baseEdSuppl.get(parent, md);
							return new AgentComparisonEd<>(baseEd);
						};
					}
				assert false;
					return null;
				};
			props.storeAsWrapper(this)
				 .attrGetter(a -> a.getOccProfileVal(this), Stream.empty())
				 .attrSetter((a, val) -> a.setOccupantVal(this, val), null)
				 .attrUndoPropRestore(true)
				 .attrComparisonEditor(getComparisonSupplier.get())
				 .attrFinish();
		}

		@Override
		public String getGroupDisplayName() { return baseProp.getGroupDisplayName(); }
		@Override
		public String getDisplayName() { return String.format(Intl.intl("Occ. %s"), baseProp.getDisplayName()); }
		@Override
		public String getDisplayDesc() { return baseProp.getDisplayDesc(); }

		@Override
		public ValEditorSupplier<AgentValue<OccT>> getValEditorSupplier() {
		return null;
		}

		public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT,
																	   ? super AgentValue<OccT>> getComparisonEditorSupplier() {
			// TODO: see comments in AgentProfProp
		return null;
		}

		// not really the right place to be formatting the value but we go with it for now
		@Override
		public String formatValue(Object src, AgentValue<OccT> value) {
			return String.format(value.isLocal ? Intl.intl("[Customized] %s")
													  : Intl.intl("[Inherited] %s"),
					 // the base property is given the profile value converted from the occupant value
				 baseProp.formatValue(src, baseProp.toProfileValue(value.value)));
		}
		
		@Override
		public TypedProp<AgentValue<OccT>> asProp() { return this; }
	}
	
	/**
	 * Subcomparison editor for a profile criteria. The behaviour here is strange, but it serves our purpose that we
	 * can filter unadorned profile comparisons on values inherited from profiles through agents.
	 */
	private static class AgentComparisonEd<ValT> extends guiPanel implements ISimplePropComparisonEd<EgressAgent, AgentValue<ValT>> {
		private static final long serialVersionUID = 1L;
		
		private final guiComboBox<Type> d_typeCb = guiUtil.newLabeledCombo(Type.values());
		private final ISimplePropComparisonEd<? super OccProfile, ? super ValT> d_baseEd;
		
		private static enum Type implements ILabeled {
			EITHER_AS	(Intl.intl("Matches following criteria"),
						 Intl.intl("The occupant's value matches the specified criteria (ignores whether the property is inherited from the profile or customized)."),
						 true),
			INHERITED	(Intl.intl("Is inherited"),
						 Intl.intl("The occupant's value is derived from the profile."),
						 false),
			INHERITED_AS(Intl.intl("Is inherited and matches critiera"),
						 Intl.intl("The occupant's value is derived from the profile and matches the specified criteria."),
						 true),
			CUSTOMIZED	(Intl.intl("Is customized"),
						 Intl.intl("The occupant's value is customized for the occupant."),
						 false),
			CUSTOMIZED_AS(Intl.intl("Is customized and matches criteria"),
						 Intl.intl("The occupant's value is customized for the occupant and matches the specified criteria."),
						 true),
			;
			public final String name, desc;
			public final boolean matchSpec;
			Type(String name, String desc, boolean matchSpec) { this.name = name;this.desc = desc;this.matchSpec = matchSpec;}
			public String getDescription() { return desc; }
			public String getName() { return name; }
		}
		
		public AgentComparisonEd(ISimplePropComparisonEd<? super OccProfile, ? super ValT> baseEd) {
			d_baseEd = baseEd;
		guiPanel baseUi = d_baseEd.getUi();
			// hide the base comparison editor when the selected type doesn't match against criteria
			Runnable updateBaseEd = () -> {
			boolean visible = baseUi.isVisible();
			boolean newVisible = ((Type) d_typeCb.getSelectedItem()).matchSpec;
			if (visible != newVisible) {
				baseUi.setVisible(newVisible);
				// force a pack in the enclosing window if possible
				SwingUtilities.invokeLater(() -> {
						// get enclosing window to force a pack on for updates to the dialog
						Window parentWindow = SwingUtilities.getWindowAncestor(this);
						if (parentWindow != null) { parentWindow.pack(); }
					});
			}
		};
		d_typeCb.addItemListener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) { updateBaseEd.run(); } });
			// lay out the type combo box and the base editor
		GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_typeCb, 0);
			gb.addFilledRow(baseUi);
			gb.finalizeRows();
			updateBaseEd.run();
		}

		@Override
		public guiPanel getUi() { return this; }
		@Override
		public void update(Events events) { d_baseEd.update(events); }
		@Override
		public Predicate<? super AgentValue<ValT>> getSimplePredicate() {
			switch ((Type) d_typeCb.getSelectedItem()) {
				case EITHER_AS: {
					Predicate<? super ValT> basePred = d_baseEd.getSimplePredicate();
				return v -> basePred.test(v.value);
				}
				case INHERITED:
				return v -> !v.isLocal;
				case INHERITED_AS: {
					Predicate<? super ValT> basePred = d_baseEd.getSimplePredicate();
				return v -> !v.isLocal && basePred.test(v.value);
				}
				case CUSTOMIZED:
				return v -> v.isLocal;
				case CUSTOMIZED_AS: {
					Predicate<? super ValT> basePred = d_baseEd.getSimplePredicate();
				return v -> v.isLocal && basePred.test(v.value);
				}
				default:
					assert (false);
				return Predicates.alwaysTrue();
			}
		}
	}
}
