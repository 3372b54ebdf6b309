/*
 * Represents a walkable egress room whose floor geometry is a mutable Model and whose links to
 * agents, doors, corridors, blockages and scripting objects are kept in a per-category topology
 * map. Geometry edits (merge, subtract, boundary insertion, subdivision, separation) work on a
 * clone. The clone is swapped into d_geometry only after the edit succeeds, and then
 * topology-dirty and area events are fired. Display geometry is derived lazily from the model plus
 * the shared edges of enabled doors and corridors, and is cached in a soft reference that every
 * geometry change clears. Topology is transient: readObject empties it, writeTopology and
 * readTopology carry it across several stream versions, and connectTo and disconnectFrom keep it
 * current while firing a category-specific event.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Topology entries are grouped under the first class in s_topTypes that the connected object's
 * class is assignable to, so the order of that array decides the bucket.
 */
public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable, ISurrogate,
    IDirectDependent<MerlinData> {

  /**
   * Version identifier for java serialization functionality.
   */
  static final long serialVersionUID = 1L;

  public static final Logger LOGGER = Logger.getLogger(EgressRoom.class.getSimpleName());

  /**
   * Starts from an empty Model and passes cleanup options 0 rather than the default mask.
   */
  public EgressRoom(String name) {
    this(name, new Model( ), 0);
  }


  /**
   * Uses DEFAULT_CLEANUP_OPTIONS for the initial cleanup.
   */
  public EgressRoom(String name, Model model) {
    this(name, model, DEFAULT_CLEANUP_OPTIONS);
  }

  public EgressRoom(String name, Model geometry, int cleanupOptions) {
    super(name);
    // The raw model is stored first and then replaced by the cleaned copy that RoomUtil.cleanup
    // returns, with an always-true edge predicate.
    d_geometry = geometry;
    // perform model cleanup
    d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue( ));

    d_speedModifier = null;

    // The topology starts empty, and connections are added later through connectTo or
    // readTopology.
    d_topology = new ListMap<>( );
    d_speedModifier = SpeedModifier.DEFAULT;

    // Predefined tags start empty, while custom tags take their field initializer.
    d_tags = Collections.emptySet( );
  }

  /**
   * d_topology is transient, so it must be recreated here or later topology calls would hit null;
   * d_customTags may be null when the stream lacks that field.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject( );

    // restore the transient fields.
    d_topology = new ListMap<>( );
    // Falls back to an empty set so getCustomOccTags never returns null after deserialization.
    if (d_customTags == null) {
      d_customTags = Collections.emptySet( );
    }
  }


  /**
   * Returns a point inside the first face for which the model can find one; if no face yields a
   * point, including an empty model, the origin is returned.
   */
  @Override
  public Point3d astarGetTestPoint() {
    for (Face face : d_geometry.getFaces( )) {
      Point3d p = d_geometry.findPointInFace(face);
      if (p != null) {
        return p;
      }
    }
    return new Point3d( );
  }


  /**
   * A directly connected object maps to the point shared with it. Otherwise p is snapped to the
   * nearest shared point over all connections, measured by squared distance.
   */
  @Override
  public Point3d astarProject(IEgressObj obj, Point3d p) {
    if (isConnected(obj)) {
      return astarGetSharedPt(obj);
    }

    // projPt stays null when the room has no connections, and that case falls through to
    // astarGetTestPoint.
    Point3d projPt = null;
    double minDistSq = Double.POSITIVE_INFINITY;
    for (Set<IEgressObj> top : d_topology.values( )) {
      for (IEgressObj adj : top) {
        Point3d sharedPt = astarGetSharedPt(adj);
        double distsq = p.distanceSquared(sharedPt);
        if (distsq < minDistSq) {
          minDistSq = distsq;
          projPt = sharedPt;
          // A squared distance of at most 1e-12, which is a distance of 1e-6, counts as
          // coincident, so the scan stops early.
          if (distsq <= 1e-12) {
            return projPt;
          }
        }
      }
    }

    return (projPt == null) ? astarGetTestPoint( ) : projPt;
  }


  /**
   * Delegates to the adjacent object so that the shared point is computed from the other side.
   */
  @Override
  public Point3d astarGetSharedPt(IEgressObj adj) {
    return adj.astarGetSharedPt(this);
  }


  @Override
  public Set<String> getPredefinedOccTags() {
    return d_tags;
  }


  /**
   * Skips the event when the sets are equal, and otherwise stores the caller's set itself.
   */
  @Override
  public void setPredefinedOccTags(Set<String> tags) {
    if (theUtil.setsEqual(tags, d_tags)) {
      return;
    }
    d_tags = tags;
    changedEvt(PREDEFINED_OCC_TAGS);
  }


  @Override
  public Set<Tag> getCustomOccTags() {
    return d_customTags;
  }


  @Override
  public void setCustomOccTags(Set<Tag> tags) {
    if (theUtil.setsEqual(tags, d_customTags)) {
      return;
    }
    d_customTags = tags;
    changedEvt(CUSTOM_OCC_TAGS);
  }


  public Predicate<SpeedModifier.Type> getPropTypeFilter() {
    return ALLOWED_SPEED_MOD_TYPES;
  }


  /**
   * Writes the whole category map as one object, which is the layout the newest branch of
   * readTopology reads back.
   */
  @Override
  public void writeTopology(ObjectOutputStream oos) throws IOException {
    oos.writeObject(d_topology);
  }


  /**
   * Reads must follow the write order of each stream version; older layouts are replayed through
   * addTop so they land in the current category buckets.
   */
  @Override
  public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Streams before VER_0018 hold separate sets for agents, connectors and corridors, read in
    // that order.
    if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0018)) {
      d_topology.clear( );
      @SuppressWarnings({ "unchecked" }) Set<EgressAgent> agents = (Set<EgressAgent>)ois.readObject( );
      agents.forEach(this::addTop);

      @SuppressWarnings({ "unchecked" }) Set<IEgressConnector> connectors =
          (Set<IEgressConnector>)ois.readObject( );
      connectors.forEach(this::addTop);

      @SuppressWarnings({ "unchecked" }) Set<EgressCorridor> corridors =
          (Set<EgressCorridor>)ois.readObject( );
      corridors.forEach(this::addTop);

      // Behavior-action targets are present only when MerlinOIS.isVersion reports VER_0006, and
      // only those that are IEgressObj instances are added.
      if (MerlinOIS.isVersion(ois, MerlinIO.Version.VER_0006)) {

        @SuppressWarnings({ "unchecked" }) Set<IBehaviorAction> targets =
            (Set<IBehaviorAction>)ois.readObject( );
        theUtil.filter(targets, IEgressObj.class).forEach(this::addTop);
      }
    } else {
      // Between VER_0018 and VER_0108 the topology is a single flat set that gets rebucketed.
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0108)) {  // Merlin before 0.108 used Set
        d_topology.clear( );
        @SuppressWarnings({ "unchecked" }) Set<IEgressObj> tops = (Set<IEgressObj>)ois.readObject( );
        tops.forEach(this::addTop);
      } else {
        // From VER_0108 on, the stored map replaces d_topology directly without passing through
        // addTop.
        @SuppressWarnings({ "unchecked" }) Map<Class<? extends IEgressObj>, Set<IEgressObj>> topPre152 =
            (Map<Class<? extends IEgressObj>, Set<IEgressObj>>)ois.readObject( );
        d_topology = topPre152;
      }
      // older files store blockage topology separately -- read it into this room
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0152)) {
        // Assumes the stream is a MerlinOIS, which then reads the separately stored blockage
        // topology into this room.
        MerlinOIS mois = (MerlinOIS)ois;
        mois.readPre152BlockageTopology(this);
      }
    }
  }


  /**
   * Creates the category's set on first use and returns false when the object was already present,
   * which lets connectTo skip the event for duplicates.
   */
  private boolean addTop(IEgressObj obj) {
    return d_topology.computeIfAbsent(getTopType(obj), newSet).add(obj);
  }


  /**
   * Drops the category key once its set becomes empty, so getConnections and its single-category
   * shortcut only ever see non-empty buckets.
   */
  private boolean removeTop(IEgressObj obj) {
    Class<? extends IEgressObj> type = getTopType(obj);
    Set<? extends IMerlinObj> set = d_topology.get(type);
    if (set != null && set.remove(obj)) {
      if (set.isEmpty( )) {
        d_topology.remove(type);
      }
      return true;
    }
    return false;
  }

  /**
   * Agents change the occupant count, connectors and corridors change what is drawn, and any other
   * object only changes connectivity.
   */
  private void fireTopologyEventFor(IEgressObj obj) {
    boolean geomChanged = obj instanceof IEgressConnector || obj instanceof EgressCorridor;

    if (obj instanceof EgressAgent) {
      changedEvt(OCC_COUNT);
    } else if (geomChanged) {
      // geomChanged is true in this branch, so this calls the boolean overload, which clears the
      // display cache and fires an area event.
      changedEvt(geomChanged);
    } else {
      changedEvt(MerlinData.CONNECTION);
    }
  }


  /**
   * Scans s_topTypes in order and returns the first category that the object's runtime class is
   * assignable to.
   */
  private static Class<? extends IEgressObj> getTopType(IEgressObj obj) {
    Class<? extends IEgressObj> otype = (Class<? extends IEgressObj>)obj.getClass( );
    for (Class<? extends IEgressObj> type : s_topTypes) {
      if (type.isAssignableFrom(otype)) {
        return type;
      }
    }
    // Reached only for a class outside every category; with assertions disabled the method returns
    // null, which isConnected checks for.
    assert false;
    return null;
  }


  @Override
  public boolean getOccupantsAllowed() {
    return true;
  }


  /**
   * Fires a change event. If updateDisplay is true, marks the display geometry dirty and fires an area change event
   * instead of a general change event.
   * 
   * @param updateDisplay
   *          true if the room geometry has changed.
   */
  private void changedEvt(boolean updateDisplay) {
    if (updateDisplay) {
      markDisplayDirty( );
      changedEvt(AREA, Events.EVT_GENERAL);
    } else {
      changedEvt( );
    }
  }


  private void markDisplayDirty() {
    d_displayGeom = null;
  }


  @Override
  public EgressRoom clone() {
    return (EgressRoom)super.clone( );
  }


  @Override
  public boolean updateTopo() {
    return false;
  }


  @Override
  public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
    return true;
  }


  /**
   * Topology dirtiness is only signalled with a TOPOLOGY event; nothing is recomputed here.
   */
  private void markTopoDirty() {
    changedEvt(MerlinData.TOPOLOGY);
  }


  @Override
  public Class<? extends IEgressObj>[] getTopoTypes() {
    return s_topTypes;
  }


  /**
   * Unrecognized object types report as not connected instead of failing.
   */
  public boolean isConnected(IEgressObj obj) {
    Class<? extends IEgressObj> type = getTopType(obj);
    if (type == null) {
      return false;
    }
    return d_topology.getOrDefault(type, Collections.<IEgressObj> emptySet( )).contains(obj);
  }


  /**
   * Returns an empty list for no connections, and the single bucket itself when there is one
   * category. Only with several categories does it build a flattened view.
   */
  @Override
  public Collection<? extends IEgressObj> getConnections() {
    if (d_topology.isEmpty( )) {
      return Collections.emptyList( );
    }
    if (d_topology.size( ) == 1) {
      return d_topology.values( ).iterator( ).next( );
    }
    return theUtil.<IEgressObj> flatMap(d_topology.values( ), top -> top);
  }


  /**
   * Events fire only when the object was newly added.
   */
  @Override
  public void connectTo(IEgressObj obj) {
    if (addTop(obj)) {
      fireTopologyEventFor(obj);
    }
  }


  /**
   * Events fire only when the object was actually present.
   */
  @Override
  public void disconnectFrom(IEgressObj obj) {
    if (removeTop(obj)) {
      fireTopologyEventFor(obj);
    }
  }


  /**
   * Adds nothing to the supplied collection.
   */
  @Override
  public void getConnectors(Collection<? super IEgressConnector> connectors) {}


  @Override
  public SpeedModifier getSpeedModifier() {
    return d_speedModifier;
  }


  /**
   * Uses Objects.equals, so setting null over null fires no event.
   */
  @Override
  public void setSpeedModifier(SpeedModifier mod) {
    if (Objects.equals(d_speedModifier, mod)) {
      return;
    }
    d_speedModifier = mod;
    changedEvt(SPEED_MODIFIER);
  }


  /**
   * Returns the geometry for this room as a Thunderhead Engineering <tt>Model</tt>.
   *
   * @return geometry for this room.
   */
  @Override
  public Model getModel() {
    return d_geometry;
  }


  @Override
  public boolean isModelCached() {
    return true;
  }


  /**
   * Sets the geometry for this room from a Thunderhead Engineering <tt>Model</tt>.
   *
   * @param geometry
   *          new room geometry.
   */
  public void setModel(Model geometry) {
    // The model is stored before the notifications so that listeners see the new geometry.
    d_geometry = geometry;
    // The topology, area and MODEL notifications are issued inside one event pause that the try
    // block closes.
    try (IDomainObject.EventPause paused = openPause( )) {
      markTopoDirty( );
      changedEvt(true);
      changedEvt(MODEL);
    }
  }


  public boolean getModificationsAllowed() {
    return true;
  }


  /**
   * Merges a room with the current one. The two rooms must be adjacent.
   * 
   * @param comp2
   *          The room to be added to this one.
   * 
   * @return true if the rooms were merged, false if they share no edges.
   */
  public boolean add(EgressRoom comp2) {
    // Both models are cloned so that a failed merge, one with no shared edges, leaves both rooms
    // untouched.
    Model model1 = d_geometry.clone( );
    Model model2 = comp2.d_geometry.clone( );

    // Make sure the room ids do not clash
    int t1 = Integer.MAX_VALUE;
    // t1 is Integer.MAX_VALUE (2147483647) and tags this room's faces; t2 is 2147483646 and tags
    // comp2's faces, so after merging each face's origin can still be told apart.
    int t2 = t1 - 1;
    // Groups are added rather than replaced, so the faces keep their existing group ids.
    for (Face face : model2.getFaces( )) {
      face.addGroup(t2);
    }
    for (Face face : model1.getFaces( )) {
      face.addGroup(t1);
    }
    model1.merge(model2);

    // get the edges that have 2 or more adjacent faces.  One will be from each room.
    List<Edge> sharedEdges = new ArrayList<>( );
    // An edge counts as shared only when its adjacent faces include at least one from each room.
    for (Edge edge : model1.getEdges( )) {
      if (edge.faces.size( ) > 1) {
        boolean m1Found = false;
        boolean m2Found = false;
        for (Face face : edge.faces) {
          if (face.partOfGroup(t1)) {
            m1Found = true;
          }
          if (face.partOfGroup(t2)) {
            m2Found = true;
          }
        }
        if (m1Found && m2Found) {
          sharedEdges.add(edge);
        }
      }
    }

    // Returns before touching d_geometry, so non-adjacent rooms leave this room unchanged.
    if (sharedEdges.isEmpty( )) {
      return false;
    }

    // Every matched shared edge receives the same single-element array { 0 } as its group list.
    int[] nonBoundGroup = { 0 };
    for (Edge edge : sharedEdges) {
      if (edge.partOfGroup(1) || edge.partOfGroup(t2)) {
        edge.groups = nonBoundGroup;
      }
    }

    // Clean up the faces and edges
    int[] remGroups = { t1, t2 };
    // The temporary origin groups t1 and t2 are stripped so that they do not leak into the stored
    // model.
    for (Face face : model1.getFaces( )) {
      face.removeGroups(remGroups);
    }

    // The merged model is swapped in first, and then the events are issued between pauseUpdates
    // and resumeUpdates.
    d_geometry = model1;
    pauseUpdates( );
    markTopoDirty( );
    changedEvt(true);
    resumeUpdates( );
    return true;
  }


  /**
   * Subtracts a room from the current one. The two rooms must be overlapping.
   * 
   * @param comp2
   *          The room to be subtracted from this one.
   * 
   * @return true if any part of this room was removed.
   */
  public boolean sub(EgressRoom comp2) {
    return this.subtract(comp2.getModel( ), false);
  }


  /**
   * Subtracts a volume from the current room. The two must be overlapping.
   *
   * @param volume
   *          The volume to be subtracted from this room.
   *
   * @return true if any part of this room was removed.
   */
  public boolean subVolume(Model volume) {
    return this.subtract(volume, true);
  }


  /**
   * Faces carrying the Integer.MAX_VALUE tag came from the subtracted model and are always
   * deleted. For a volume, a room face is also deleted when its interior point lies inside
   * subModel or when no interior point can be found.
   */
  private static boolean delFace(Model model1, Model subModel, Face face, boolean isVolume) {
    if (face.partOfGroup(Integer.MAX_VALUE)) {
      return true;
    }
    if (!isVolume) {
      return false;
    }
    Point3d testP = model1.findPointInFace(face);
    return (testP == null || subModel.contains(testP));

  }


  /**
   * Tests a subtraction without modifying the room: subModel's faces are tagged, merged into a
   * clone of the geometry, and the common faces are returned.
   */
  public List<Face> haveCommonFaces(Model subModel, boolean isVolume) {
    Model model2 = subModel.clone( );

    // All faces share one array holding Integer.MAX_VALUE, which replaces their previous groups.
    int[] tempGroup = { Integer.MAX_VALUE };
    for (Face face : model2.getFaces( )) {
      face.groups = tempGroup;
    }

    Model model1 = d_geometry.clone( );
    model1.merge(model2);

    return haveCommonFaces(model1, model2, isVolume, new ArrayList<Face>( ));
  }

  /**
   * Fills delFaces with every face that delFace selects and returns the subset that is also in
   * group 0. An empty result means no overlap that the caller will act on.
   */
  private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean isVolume, List<Face> delFaces) {
    List<Face> commonFaces = new ArrayList<>( );
    for (Face face : mergeModel.getFaces( )) {
      if (delFace(mergeModel, subModel, face, isVolume)) {
        delFaces.add(face);
        // Only deletable faces in group 0 count toward the non-empty result that subtract
        // requires.
        if (face.partOfGroup(0)) {
          commonFaces.add(face);
        }
      }
    }

    return commonFaces;
  }


  /**
   * For a plain model, the merged faces of subModel are removed. For a volume, room faces inside
   * the volume are removed as well. Any single-sided edge left behind that is not internal becomes
   * boundary group 1.
   */
  public boolean subtract(Model subModel, boolean isVolume) {
    Model model2 = subModel.clone( );

    // Overwrites the groups of the clone's faces with { Integer.MAX_VALUE } so that delFace can
    // recognize them after the merge.
    int[] tempGroup = { Integer.MAX_VALUE };
    for (Face face : model2.getFaces( )) {
      face.groups = tempGroup;
    }

    Model model1 = d_geometry.clone( );
    model1.merge(model2);

    // Find the faces that have common faces with the subtracted area - these will be removed.
    List<Face> delFaces = new ArrayList<>( );
    // The untagged original subModel is used for the containment tests; when nothing qualifies,
    // the room is left unchanged and false is returned.
    if (haveCommonFaces(model1, subModel, isVolume, delFaces).isEmpty( )) {
      return false;
    }

    // Faces are deleted only after the scan has finished, so the face collection is not modified
    // while it is being iterated.
    for (Face delFace : delFaces) {
      model1.deleteFace(delFace, true, true);
    }

    // After the deletion, an edge with exactly one adjacent face that the face does not report as
    // internal lies on the new outline and gets group { 1 }.
    int[] boundGroup = { 1 };
    for (Edge edge : model1.getEdges( )) {
      if (edge.faces.size( ) == 1) {
        Face face = edge.faces.get(0);
        if (!face.isInternalEdge(edge)) {
          edge.groups = boundGroup;
        }
      }
    }

    // Updates are paused before the swap so that the geometry change and its events are seen
    // together.
    pauseUpdates( );
    d_geometry = model1;
    markTopoDirty( );
    changedEvt(true);
    resumeUpdates( );
    return true;
  }


  private static LineSeg3D toLineSeg3D(LineSeg ls) {
    return new LineSeg3D(ls.p1, ls.p2);
  }


  public Predicate<Edge> getInUseEdgeFilter() {
    return getInUseEdgeFilter(Predicates.alwaysTrue( ));
  }


  /**
   * Collects the room-side edges of doors and corridors accepted by usingComps, and returns a
   * predicate that tests model edges against them.
   */
  public Predicate<Edge> getInUseEdgeFilter(Predicate<? super IEgressComp> usingComps) {
    Set<LineSeg3D> inUseEdges = new LinkedHashSet<>( );
    // Coordinates are rounded to 9 decimal places, so endpoints that differ only by floating-point
    // noise still compare equal in the set.
    final BiFunction<? super Point3d, ? super Point3d, LineSeg3D> round =
        (ep1, ep2) -> new LineSeg3D(Util3D.round(ep1, 9), Util3D.round(ep2, 9));

    Consumer<LineSeg3D> addEdge = e -> inUseEdges.add(round.apply(e.p1, e.p2));
    // A door can attach this room as room1, room2 or both, and each matching side contributes its
    // own edge.
    for (EgressDoor door : theUtil.filter(getDoors( ), EgressDoor.class, usingComps)) {
      if (door.getRoom1( ) == this) {
        addEdge.accept(door.getEdge1( ));
      }
      if (door.getRoom2( ) == this) {
        addEdge.accept(door.getEdge2( ));
      }
    }

    // Corridor door edges are LineSeg objects and are converted to LineSeg3D before being rounded.
    for (EgressCorridor corr : theUtil.filter(getCorridors( ), EgressCorridor.class, usingComps)) {
      EgressCorridor.DoorInfo d1 = corr.getDoor1( );
      EgressCorridor.DoorInfo d2 = corr.getDoor2( );
      if (d1.getRoom( ) == this) {
        addEdge.accept(toLineSeg3D(d1.getEdge( )));
      }
      if (d2.getRoom( ) == this) {
        addEdge.accept(toLineSeg3D(d2.getEdge( )));
      }
    }
    // With no in-use edges, a constant-false predicate is returned and no per-edge test is built.
    if (inUseEdges.isEmpty( )) {
      return Predicates.alwaysFalse( );
    }
    return new Predicate<Edge>() {

      @Override
      public boolean test(Edge o) {
        // Only linear edges can match, because the stored keys are straight segments.
        if (!o.curve.isLinear( )) {
          return false;
        }
        // Tries both the vertex locations and the curve's endpoints at parameters 0 and 1, so the
        // edge matches under either representation.
        return inUseEdges.contains(round.apply(o.v1.loc, o.v2.loc)) ||
            inUseEdges.contains(round.apply(o.curve.get(0.0), o.curve.get(1.0)));
      }
    };
  }


  /**
   * Cleans up a room model
   * 
   * @param model
   *          model to clean up.
   * @return the cleaned up model.
   */
  public Model cleanup(Model model) {
    return cleanup(model, Predicates.alwaysTrue( ));
  }


  /**
   * Runs RoomUtil.cleanup with option mask 31, while edges used by doors and corridors that pass
   * usingTest are reported through the in-use filter.
   */
  public Model cleanup(Model model, Predicate<? super IEgressComp> usingTest) {
    return RoomUtil.cleanup(model, 31, getInUseEdgeFilter(usingTest));
  }


  public void cleanupModel() {
    cleanupModel(Predicates.alwaysTrue( ));
  }


  /**
   * Goes through setModel, so the cleaned model triggers topology, area and MODEL events.
   */
  public void cleanupModel(Predicate<? super IEgressComp> usingTest) {
    setModel(cleanup(getModel( ), usingTest));
  }


  /**
   * Cleans up the room models.
   *
   * @param md
   *          Merlin data object whose topology is updated first.
   * @param rooms
   *          Collection of room objects whose geometry should be cleaned up.
   */
  public static void cleanup(MerlinData md, Collection<? extends EgressRoom> rooms) {
    if (rooms.isEmpty( )) {
      return;
    }
    // The topology on md is updated before any room builds its in-use edge filter, which reads
    // that room's door and corridor connections.
    md.updateTopology( );
    rooms.forEach(EgressRoom::cleanupModel);
  }


  /**
   * A point counts as walkable exactly when the model finds a face containing it.
   */
  @Override
  public boolean isWalkable(Point3d p) {
    return d_geometry.findFace(p) != null;
  }


  /**
   * Adds boundary edges to the room model and separates the new room if needed.
   *
   * @param boundary
   *          Collection of new boundary curves.
   * @param edgeError
   *          Edge error.
   * @return The rooms resulting from the separation, biggest first.
   */
  public List<EgressRoom> addBoundary(Collection<? extends ICurve> boundary, double edgeError) {
    // Unlike the other edits, this one works on the live model: new edges are inserted under the
    // temporary group Integer.MAX_VALUE.
    d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));
    List<Edge> toDelete = new ArrayList<>( );
    int[] boundaryid = { 1 };

    // New edges with no adjacent face lie outside the room and are queued for deletion; the rest
    // become boundary edges with group { 1 }.
    for (Edge edge : d_geometry.getEdges( )) {
      boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);
      // Deletion is deferred until the scan ends so that the edge collection is not changed during
      // iteration.
      if (newEdge && edge.faces.isEmpty( )) {
        toDelete.add(edge);
      } else if (newEdge) {
        edge.groups = boundaryid;
      }
    }
    for (Edge delEdge : toDelete) {
      d_geometry.deleteEdge(delEdge, true);
    }

    markTopoDirty( );
    changedEvt(true);
    // If the new boundary splits the room, separate returns clones with the biggest first;
    // otherwise it returns a list holding only this room.
    List<EgressRoom> separated = this.separate( );
    return separated;
  }


  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getRoomGeom( ));
  }


  /**
   * Includes blockage faces, because getGeom(true) accepts every face.
   */
  public EgressModelGeom getRoomGeom() {
    return getGeom(true);
  }


  /**
   * Without blockages, faces go through getFaceFilter. Option bit 1, plus bit 2 when modifications
   * are allowed, is passed on to EgressModelGeom together with the in-use and boundary edge
   * filters.
   */
  public EgressModelGeom getGeom(boolean includeBlockages) {
    Predicate<Face> fFilter = includeBlockages ? Filters.acceptAll(Face.class) : getFaceFilter( );
    int options = 1;
    if (getModificationsAllowed( )) {
      options |= 2;
    }
    return new EgressModelGeom(d_geometry, getInUseEdgeFilter( ), fFilter,
        getBoundaryEdgeFilter( ), options);
  }


  /**
   * Flattens the node and uses its local geometry; anything that is not an EgressModelGeom is
   * ignored by the overload.
   */
  @Override
  public void setGeom(IGeomNode node) {
    IGeom geom = node.flatten( ).getLocalGeom( );
    setGeom(geom);
  }


  /**
   * Adopts the model from the given geometry directly, without cloning it, and fires topology and
   * area events.
   */
  public void setGeom(IGeom geom) {
    if (!(geom instanceof EgressModelGeom)) {
      return;
    }
    EgressModelGeom mg = (EgressModelGeom)geom;
    d_geometry = mg.model;
    markTopoDirty( );
    changedEvt(true);
  }


  private IPrimProps getFaceProps(IMerlinDispProps props) {
    return props.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getColor( ),
        getOpacity( ));
  }


  private IPrimProps getBoundaryProps(IMerlinDispProps props) {
    return props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity( ));
  }


  /**
   * Display properties that are not Merlin-specific yield an empty display.
   */
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
    if (!(dprops instanceof IMerlinDispProps)) {
      return DisplayGeom.EMPTY;
    }

    IMerlinDispProps props = (IMerlinDispProps)dprops;
    Model dispModel = null;
    // The cached model may have been cleared by the garbage collector or by markDisplayDirty, and
    // either case leads to a rebuild.
    if (d_displayGeom != null) {
      dispModel = d_displayGeom.get( );
    }

    // The display copy adds the shared edges of enabled doors and corridors so that they are
    // drawn, while the stored room model stays unchanged.
    if (dispModel == null) {
      dispModel = d_geometry.clone( );
      List<IParametric3D> sharedEdges = new ArrayList<>( );
      // Passing true excludes disabled doors and corridors.
      for (IEgressConnector conn : getDoors(true)) {
        sharedEdges.addAll(conn.getSharedEdges(this));
      }
      for (EgressCorridor corr : getCorridors(true)) {
        sharedEdges.addAll(corr.getSharedEdges(this));
      }

      // Inserted edges are first tagged Integer.MAX_VALUE so that they can be found, and then all
      // receive the single group { 0 }.
      if (!sharedEdges.isEmpty( )) {
        dispModel.addEdges(Integer.MAX_VALUE, sharedEdges);
        int[] group = { 0 };
        for (Edge edge : dispModel.getEdges( )) {
          if (edge.partOfGroup(Integer.MAX_VALUE)) {
            edge.groups = group;
          }
        }
      }
      d_displayGeom = new SoftReference<>(dispModel);
    }
    // Option mask 5, plus bit 2 when modifications are allowed, goes to the display geometry,
    // which rejects every ordinary edge.
    int options = 5;
    if (getModificationsAllowed( )) {
      options |= 2;
    }
    EgressModelGeom geom = new EgressModelGeom(dispModel, Filters.rejectAll(Edge.class),
        getFaceFilter( ), getBoundaryEdgeFilter( ), options);

    // Category 1 supplies the face count and category 2 the boundary edge count; each count sizes
    // its property block in the builder.
    int numFaces = geom.getNumPrims(1);
    int numBEdges = geom.getNumPrims(2);

    // load the face and edge props and texture coordinates and assemble property sources.
    IPrimProps fprops = getFaceProps(props);
    IPrimProps bprops = getBoundaryProps(props);

    // Face props are added before boundary props, each with the number of primitives it covers.
    PropsBuilder propsSrc = new PropsBuilder( );
    propsSrc.add(fprops, numFaces);
    propsSrc.add(bprops, numBEdges);

    IPropsSrc finalProps = propsSrc.finalizeProps( );
    IGeomNode node = GeomNodeUtil.newNode(geom);
    node = GeomUtil.finalizeTexCoords(node, finalProps);
    return new DisplayGeom(node, finalProps);
  }

  /**
   * Subclasses can override this to hide faces; it is used by getGeom(false) and by the display
   * geometry.
   */
  protected Predicate<Face> getFaceFilter() {
    return Filters.acceptAll( );
    // default face filter -- nothing filtered
  }


  /**
   * Builds the exported shapes from a clone that has the extra geometry of enabled doors merged
   * in, and then lets each intersected blockage add its own shapes.
   */
  @Override
  public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
    List<EgressRoom> areas = new ArrayList<>(1);
    // Add the effective areas of all the connectors
    EgressRoom shape1 = this.clone( );

    // Intersect the room with blockages -- returns blockages intersected with this room.
    RoomBlockageInfo blockages = this.intersectBlockages(shape1.d_geometry,
        this.getTop(EgressBlockage.class));

    // Only enabled doors contribute, and a null extra geometry is skipped.
    for (IEgressConnector conn : this.getDoors( )) {
      if (conn.isEnabled( )) {
        EgressRoom extraGeom = conn.getExtraGeom(this);
        if (extraGeom != null)
          areas.add(extraGeom);
      }
    }

    // Each extra shape is first cut from shape1, then shape1 is cut from it, and the remainder is
    // merged back so that the overlap is not doubled.
    for (EgressRoom shape2 : areas) {
      shape1.sub(shape2);
      shape2.sub(shape1);
      shape1.add(shape2);
    }

    // The trailing true argument selects a cleanup variant not used elsewhere in this class.
    Model cleanedModel = RoomUtil.cleanup(shape1.getModel( ),
        DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue( ), true);
    shape1.setModel(cleanedModel);

    // reset the intersected shapes to the new geometry so we can find the correct faces.
    blockages = new RoomBlockageInfo(blockages.blkgIdMap, cleanedModel);
    // The open-area and boundary entries share this geometry and differ only in type and props.
    IGeom roomGeom = shape1.getGeom(true);
    geoms.add(new InfernoGeom(this, InfernoType.OPEN, roomGeom, getFaceProps(dprops)));
    geoms.add(
        new InfernoGeom(this, InfernoType.BOUNDARY, roomGeom, getBoundaryProps(dprops)));

    // The rebuilt info keeps the original blockage id map but points at the cleaned model, so face
    // lookups by id use the final faces.
    for (Map.Entry<EgressBlockage, Integer> blockage : blockages.blkgIdMap.entrySet( )) {
      blockage.getKey( ).getInfernoGeom(geoms::add, dprops, this, blockages);
    }
  }


  /**
   * When the model splits into several pieces, each becomes a clone of this room that takes over
   * its visibility, color, opacity and tags; the largest clone is moved to index 0. For example,
   * clones [A, B, C] with B largest become [B, A, C].
   */
  public List<EgressRoom> separate() {
    List<Model> separatedModels = RoomUtil.separate(d_geometry);

    // One piece or none returns this room itself, not a clone.
    if (separatedModels.size( ) <= 1) {
      return Arrays.asList(this);
    }

    List<EgressRoom> separatedRooms = new ArrayList<>(separatedModels.size( ));

    for (Model model : separatedModels) {
      // clone() supplies every other state, and the piece's model is assigned directly without
      // firing events.
      EgressRoom newRoom = this.clone( );
      newRoom.d_geometry = model;
      newRoom.setVisible(this.isVisible( ));
      newRoom.setColor(this.getColor( ));
      newRoom.setOpacity(this.getOpacity( ));
      newRoom.setPredefinedOccTags(this.getPredefinedOccTags( ));
      newRoom.setCustomOccTags(this.getCustomOccTags( ));
      separatedRooms.add(newRoom);
    }

    // Removing the biggest room and inserting it at index 0 keeps the other rooms in their
    // original order.
    int biggestRoomIx = getBiggestRoom(separatedRooms);

    EgressRoom biggestRoom = separatedRooms.get(biggestRoomIx);
    separatedRooms.remove(biggestRoomIx);
    separatedRooms.add(0, biggestRoom);

    return separatedRooms;
  }


  /**
   * Starts from an area of -1, so the first room with non-negative area wins; ties keep the lower
   * index. For example, areas [5, 12, 12] give index 1.
   */
  private static int getBiggestRoom(List<EgressRoom> rooms) {
    UnitDouble biggestRoomArea = new UnitDouble(-1.0, SIUS.unit(4));
    int biggestRoom = 0;
    for (int m = 0; m < rooms.size( ); m++) {
      UnitDouble area = rooms.get(m).getArea( );

      if (area.compareTo(biggestRoomArea) > 0) {
        biggestRoomArea = area;
        biggestRoom = m;
      }
    }

    return biggestRoom;
  }


  /**
   * Connectors that are not AEgressComp are always kept, because they have no enabled flag to
   * test.
   */
  public Set<IEgressConnector> getDoors(boolean excludeDisabled) {
    if (excludeDisabled) {
      return theUtil.filter(getDoors( ), d -> {
        return !(d instanceof AEgressComp) || ((AEgressComp)d).isEnabled( );
      });
    }
    return getDoors( );
  }


  public Set<IEgressConnector> getDoors() {
    return getTop(IEgressConnector.class);
  }


  public Set<EgressCorridor> getCorridors(boolean excludeDisabled) {
    if (excludeDisabled) {
      return theUtil.filter(getCorridors( ), d -> d.isEnabled( ));
    }
    return getCorridors( );
  }


  public Set<EgressCorridor> getCorridors() {
    return getTop(EgressCorridor.class);
  }


  @Override
  public Set<EgressAgent> getOccupants() {
    return getTop(EgressAgent.class);
  }


  @Override
  public Set<GotoWaypoint> getWaypoints() {
    return getTop(GotoWaypoint.class);
  }


  /**
   * Returns a read-only view of the category's bucket, or an empty set if there is none; the
   * assertion only rejects types that are not category keys.
   */
  private <T extends IEgressObj> Set<T> getTop(Class<T> type) {
    assert s_topTypesSet.contains(type);
    return Collections.unmodifiableSet((Set<T>)d_topology.getOrDefault(type, Collections.EMPTY_SET));
  }


  /**
   * An exact category key goes straight to getTop. Any other type flattens every bucket whose key
   * is a subtype of it, so a type narrower than every key returns nothing.
   */
  @Override
  public <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type) {
    if (s_topTypesSet.contains(type)) {
      return getTop(type);
    }
    return theUtil.flatMap(theUtil.filter(d_topology.entrySet( ), entry -> type.isAssignableFrom(entry.getKey( ))),
        entry -> entry.getValue( ));
  }


  @Override
  public Occupancy getOccupancy() {
    return new Occupancy(this);
  }


  /**
   * Sums the face areas in the model and expresses the total in Geometry.AREA_UNIT; an empty model
   * gives 0.
   */
  @Override
  public UnitDouble getArea() {
    double area = 0.0;
    for (Face face : d_geometry.getFaces( )) {
      area += face.getArea( );
    }
    UnitDouble areau = new UnitDouble(area, Geometry.AREA_UNIT);
    return areau;
  }


  public double getRoomArea() {
    return getArea( ).getRawValue( );
  }


  /**
   * Breaks the curves into line segments with toParms before subdividing.
   */
  public int subdivide(EgressRoom.IFaceClassifier classifier, Collection<? extends ICurve> boundary,
      double edgeError, int newId) throws Exception {
    return subdivide(classifier, toParms(boundary, edgeError), newId);
  }


  /**
   * Each curve's mesh indices are read in pairs, so indices {0, 1, 1, 2} give the segments v0-v1
   * and v1-v2.
   */
  protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
    List<IParametric3D> parms = new ArrayList<>(curves.size( ));
    for (ICurve curve : curves) {
      Mesh segments = curve.getSegments(edgeError);
      for (int m = 0; m < segments.indices.length; m += 2) {
        parms.add(new LineSeg3D(segments.vertices[segments.indices[m]],
            segments.vertices[segments.indices[m + 1]]));
      }
    }
    return parms;
  }


  /**
   * Inserts the boundary into a clone and flood-fills the face regions it closes. Regions accepted
   * by the classifier are tagged newId and the clone is adopted; if no face carries newId the
   * result is -1 and the room is unchanged.
   */
  public int subdivide(EgressRoom.IFaceClassifier classifier, Collection<? extends IParametric3D> boundary,
      int newId) throws Exception {

    // Integer.MAX_VALUE temporarily marks the inserted edges so that they act as the flood-fill
    // barrier.
    final int tempEdgeId = Integer.MAX_VALUE;
    final Predicate<Edge> boundaryEdgeTest = e -> e.partOfGroup(tempEdgeId);

    Model newGeom = d_geometry.clone( );
    newGeom.addEdges(tempEdgeId, boundary);
    List<Edge> newEdges = new ArrayList<>(
        newGeom.getGroup(tempEdgeId, false, true, false).edges);

    // Faces that were already flood-filled are skipped, so each region is classified only once.
    Set<Face> closedFaces = new LinkedIdentityHashSet<>( );

    for (Edge edge : newEdges) {
      for (Face f : edge.faces) {
        if (closedFaces.contains(f)) {
          continue;
        }
        // Collects the faces reachable from f without crossing a new boundary edge.
        Set<Face> touching = GeomUtil.findTouchingFaces(f, boundaryEdgeTest,
            Predicates.<Face> alwaysFalse( ));
        closedFaces.addAll(touching);
        // An accepted region must not lie on both sides of the same new edge. If it does, the
        // boundary fails to enclose the region and an exception is thrown before any face is
        // tagged.
        if (classifier.test(newGeom, touching)) {
          int adjCount = 0;
          for (Face eface : edge.faces) {
            if (touching.contains(eface)) {
              adjCount++;
            }
          }
          // adjCount greater than 1 means two faces on this edge belong to the region.
          if (adjCount > 1) {
            throw new Exception(String.format(
                Intl.intl("Boundary does not completely enclose a region in room %s."),
                getName( )));
          }
          for (Face touchingFace : touching) {
            touchingFace.addGroup(newId);
          }
        }
      }
    }

    // Faces that already carried newId before this call also count toward this check.
    if (newGeom.getGroup(newId, true, false, false).faces.isEmpty( )) {
      return -1;
    }

    // Removes the temporary group from the new edges so that only newId remains as a lasting
    // marker.
    int[] remIds = { tempEdgeId };
    for (Edge edge : newEdges) {
      edge.removeGroups(remIds);
    }
    // put the new geometry 
    setGeom(new EgressModelGeom(newGeom));
    return newId;
  }


  public IMaterial getMaterial() {
    return d_material;
  }


  /**
   * Fires MATERIAL only on a real change, so setting null over null fires nothing.
   */
  public void setMaterial(IMaterial material) {
    if (Objects.equals(d_material, material)) {
      return;
    }
    d_material = material;
    changedEvt(MATERIAL);
  }


  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }


  @Override
  public IOccCount getCapacity() {
    return d_capacity;
  }


  /**
   * Fires PROP_CAPACITY only when the new value differs by Objects.equals.
   */
  @Override
  public void setCapacity(IOccCount capacity) {
    if (!Objects.equals(d_capacity, capacity)) {
      d_capacity = capacity;
      changedEvt(PROP_CAPACITY);
    }
  }


  @Override
  public boolean getCapacityEnabled() {
    return d_capacityEnabled;
  }


  @Override
  public void setCapacityEnabled(boolean capacityEnabled) {
    if (d_capacityEnabled != capacityEnabled) {
      d_capacityEnabled = capacityEnabled;
      changedEvt(PROP_CAPACITY_ENABLED);
    }
  }

  /**
   * Returns collection of all merlin objects connected or otherwise connected whose enabled states should be linked
   * from the room capacity check to all occupants in the room.
   * 
   * @param md
   *          Merlin data object.
   * @param deps
   *          Function returning a dependency snapshot.
   * @return the linked objects.
   */
  @Override
  public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md,
      Supplier<MerlinDepSnapshot> deps) {
    // Collects occupants, every connected component, and the objects that connected doors and
    // corridors report in turn.
    Collection<AMerlinObj> connObjects = new ArrayList<>( );
    connObjects.addAll(this.getOccupants( ));

    // Every IEgressComp connection is cast to AEgressComp.
    for (IEgressObj obj : this.getConnections( )) {
      if (obj instanceof IEgressComp) {
        connObjects.add((AEgressComp)obj);
      }
      // Doors and corridors are expanded one level through their own getConnObjectsForEnable.
      if (obj instanceof EgressCorridor || obj instanceof EgressDoor) {
        connObjects.addAll(((AEgressComp)obj).getConnObjectsForEnable(md, deps));
      }
    }

    // Add all occ tag sources to the collection so the room dependencies are automatically
    // enabled/disabled.

    Set<AMerlinObj> allReferences = deps.get( ).getAncestors(AMerlinObj.class, this);
    // Only ancestors that are OccSourceObj instances are added from the dependency snapshot, which
    // is fetched once.
    IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
    connObjects.addAll(occSources);

    return connObjects;
  }


  /**
   * Intersects blockages with the room geometry and returns information about the blockage faces on the room model.
   * 
   * @param blockages
   *          Collection of blockages to be intersected with the room.
   * @return Information about the blockage faces on the room model. If there are no blockages, the info holds an
   *         empty map and the room's own model.
   */
  public RoomBlockageInfo intersectBlockages(Collection<? extends EgressBlockage> blockages) {
    // With no blockages, the info wraps the room's live model and no clone is made.
    if (blockages.isEmpty( )) {
      return new RoomBlockageInfo(Collections.emptyMap( ), d_geometry);
    }
    return this.intersectBlockages(d_geometry.clone( ), blockages);
  }


  /**
   * Intersects on the given model through GeomUtil and returns the resulting model together with
   * each blockage's face id.
   */
  private static RoomBlockageInfo intersectBlockages(Model model,
      Collection<? extends EgressBlockage> blockages) {

    GeomUtil.RoomObjectIsectInfo<EgressBlockage> isects = GeomUtil.isectRoomWithObjects(model, blockages,
        EgressBlockage::getSearchModel);

    return new RoomBlockageInfo(isects.objIdMap, isects.model);
  }

  /**
   * Decides whether a closed region of faces in the model should be tagged by subdivide.
   */
  public interface IFaceClassifier {
    boolean test(Model m, Collection<Face> touching);
  }

  /**
   * Pairs a model with the face group id that each blockage was assigned on it.
   */
  public static class RoomBlockageInfo implements Serializable {

    /**
     * Version identifier for java serialization functionality.
     */
    private static final long serialVersionUID = 1L;

    public final Model model;

    public final Map<EgressBlockage, Integer> blkgIdMap;


    /**
     * The map and model are stored as given, without copies.
     */
    public RoomBlockageInfo(Map<EgressBlockage, Integer> idBlkgMap, Model model) {
      this.blkgIdMap = idBlkgMap;
      this.model = model;
    }


    /**
     * Returns -1 for a blockage that is not in the map.
     */
    public int getFaceId(EgressBlockage blkg) {
      return this.blkgIdMap.getOrDefault(blkg, -1);
    }


    /**
     * Returns an empty list for an unmapped blockage; otherwise it returns the model's faces
     * carrying that blockage's id.
     */
    public Collection<Face> getFaces(EgressBlockage blkg) {
      Integer id = this.blkgIdMap.get(blkg);
      if (id == null) {
        return Collections.emptyList( );
      }
      return model.getFaces(id.intValue( ));
    }
  }

  /**
   * Cleanup mask used by the two-argument constructor and by getInfernoGeom; cleanup(Model,
   * Predicate) uses 31 instead.
   */
  public static final int DEFAULT_CLEANUP_OPTIONS = 23;

  public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";

  public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";

  public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

  /**
   * Room geometry, which edits replace as a whole rather than change in place, except addBoundary,
   * which inserts edges into it directly.
   */
  @SkipDep
  private Model d_geometry; // room geometry

  /**
   * Set to SpeedModifier.DEFAULT by the constructor.
   */
  private SpeedModifier d_speedModifier;
  @SkipDep
  private transient SoftReference<Model> d_displayGeom;

  /**
   * Predefined occupant tags; empty after construction.
   */
  private Set<String> d_tags;
  private Set<Tag> d_customTags = Collections.emptySet( );

  /**
   * A new room gets a constant capacity of 50, with the capacity check disabled.
   */
  private IOccCount d_capacity = new ConstOccCount(50);
  private boolean d_capacityEnabled = false;

  @SkipDep
  private IMaterial d_material;

  /**
   * Maps each category class from s_topTypes to the objects connected under it; buckets are
   * removed when they become empty.
   */
  @SkipDep
  private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;

  /**
   * Supplies a new LinkedIdentityHashSet for each new topology category in addTop.
   */
  private static Function<Class<? extends IEgressObj>, Set<IEgressObj>> newSet =
      type -> new LinkedIdentityHashSet<>( );


  /**
   * Category keys, tested in this order by getTopType.
   */
  @SuppressWarnings({ "unchecked" })
  private static final Class<? extends IEgressObj>[] s_topTypes = new Class[] {
      EgressAgent.class,
      IEgressConnector.class,
      EgressCorridor.class,
      EgressRoom.class,
      GotoWaypoint.class,
      QueueService.class,
      QueuePathNode.class,
      Attractor.class,
      OccTarget.class,
      EgressBlockage.class,
      CreateAttractor.class };

  /**
   * Lets getTop and getConnections(Class) check membership among the category keys.
   */
  private static final Set<Class<? extends IEgressObj>> s_topTypesSet =
      Sets.fromArrayLHS(s_topTypes);

  /**
   * Property: PROP_TYPES
   */
  public static final PropertyDefs<EgressRoom> PROP_TYPES =
      PropertyDefs.defsInheritPropsOnlyMultiple(EgressRoom.class,
          PropertyDefs.legacy(room -> room.markDisplayDirty( )),
          List.of(AEgressComp.PROP_TYPES, IEgressOccupiable.PROPS),
          Filters.acceptAll( ));

  /**
   * Exposes getPropTypeFilter as a read-only property under SpeedModifier.PROP_TYPE_FILTER.
   */
  public static final TypedProp<Predicate<SpeedModifier.Type>> PROP_TYPE_FILTER = PROP_TYPES
      .storeAsReadOnly(SpeedModifier.PROP_TYPE_FILTER)
      .<Predicate<SpeedModifier.Type>, EgressRoom> attrGetter(EgressRoom::getPropTypeFilter, Stream.empty( ))
      .attrFinish( );

  /**
   * The room's single material is exposed as a one-element array.
   */
  public static final DisplayProp<IMaterial[]> MATERIAL =
      (DisplayProp<IMaterial[]>)PROP_TYPES.storeAsPlainOldData(MerlinData.MATERIAL)
          .attrGetter(obj -> new IMaterial[] { obj.getMaterial( ) }, Stream.empty( ))
          .<IMaterial[]> attrSetter((obj, mats) -> {
            // An empty array leaves the material unchanged.
            if (mats.length >= 1) {
              obj.setMaterial(mats[0]);
            }
          }, null)
          .attrDependency(prop -> GeomUtil.newMatDependency( ))
          .attrSurrogateEquals(null)
          .attrFinish( );

  protected static final CompositeProp CAPACITY_PROPS = IEgressOccupiable.CAPACITY_PROPS;

  /**
   * The first setter goes through setModel with its events, while the second assigns d_geometry
   * directly; restored values are clones of the model.
   */
  public static final TypedProp<Model> MODEL = TypedProps.build("EgressRoom.MODEL", Model.class, null)
      .<EgressRoom> attrStoreAsMutable(PROP_TYPES)
      .attrGetter(EgressRoom::getModel, Stream.empty( ))
      .attrSetter(EgressRoom::setModel, (obj, val) -> obj.d_geometry = val)
      .<Model> attrCloneAndRestoreValue((obj, mod) -> mod.clone( ))
      .attrSurrogateEquals(null)
      .attrFinish( );

  /**
   * The bounding box is recomputed from the model and depends on MODEL.
   */
  protected static final TypedProp<AABox> GEOM_BOUNDS = TypedProps.build("EgressRoom.GEOM_BOUNDS",
      AABox.class, null)
      .attrStoreAsReadOnly(PROP_TYPES)
      .attrGetter(room -> room.d_geometry.getBoundingBox( ), Stream.of(MODEL))
      .attrSurrogateEquals(PropertyDefsFramework::defaultSurrogateEquals)
      .attrFinish( );

  /**
   * The topology map is exposed as an indirect topology property whose default store value is an
   * empty ListMap.
   */
  protected static final TypedProp<Map<Class<? extends IEgressObj>, Set<IEgressObj>>> PROP_TOPOLOGY =
      TypedProps
          .build("EgressRoom.PROP_TOPOLOGY",
              theUtil.<Map<Class<? extends IEgressObj>, Set<IEgressObj>>> makeGeneric(Map.class),
              new ListMap<Class<? extends IEgressObj>, Set<IEgressObj>>( ))
          .attrStoreAsTopologyIndirect(PROP_TYPES, obj -> new ListMap<>( ))
          .attrGetter(obj -> obj.d_topology, Stream.empty( ))
          .<Map<Class<? extends IEgressObj>, Set<IEgressObj>>, EgressRoom> attrSetter((prop,
              obj, topo) -> {
                // An equal map is ignored; otherwise it replaces d_topology and an event is fired
                // for this property.
                if (obj.d_topology.equals(topo)) {
                  return;
                }
                obj.d_topology = topo;
                obj.changedEvt(prop);
              }, (prop, obj, topo) -> {
                obj.d_topology = topo;
              })
          .attrSurrogateEquals(null)
          .attrFinish( );

  /**
   * Constant speed modifiers are rejected for rooms, and every other type is allowed.
   */
  public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters.reject(
      SpeedModifier.Type.CONSTANT);

  /**
   * Identity transform created once in the static initializer.
   */
  private static final Matrix4d s_identity;

  static {
    s_identity = new Matrix4d( );
    s_identity.setIdentity( );
  }

}
