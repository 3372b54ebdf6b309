package merlin.data;

import inferno.sim.OccProfileSim;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.data.views.ViewRoot;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.ObjSources;
import merlin.gui.guiUtil;
import merlin.legacy.v0178.data.camera.CameraList;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.BitOptions;
import merlin.util.MerlinDepSnapshot;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Class represents the overall data within a Merlin model.
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj
{
    public static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(MerlinData.class.getSimpleName());
    
    /**
     * Marker to apply to an event or property to indicate whether it is overrideable by the scenario system.
     * That is, if the property emits a change event containing this marker, it is overrideable.
     */
    public static final Object SCENARIO_MARKER = "SCENARIO_OVERRIDABLE";
    
    public static final Object MODEL_RESET = "MODEL_RESET";
    public static final Object MODEL_LOADED = "MODEL_LOADED";
    public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
    public static final Object MODEL_SAVED = "MODEL_SAVED";
    
    /**
     * Indicates that the modified status of the merlin data changed.
     */
    public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
    public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");
    
    public static final Object SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED";
    public static final Object MESH_CHANGED = "MESH_CHANGED";
    
    public static final Object VISIBILITY_MARKER = "VISIBILITY";
    
    /**
     * Carries both markers: scenarios can override it, and visibility-specific handling can
     * recognize its change events.
     */
    public static final DisplayProp<Boolean> VISIBILITY = DisplayProps.build("VISIBILITY", Boolean.class, true, Intl.intl("Visible"), "")
            .attrAddMarkers(SCENARIO_MARKER, VISIBILITY_MARKER)
            .attrFormatValue(vis -> vis ? Intl.intl("Visible") : Intl.intl("Hidden"))
            .attrComparisonEditor(PropComparisons.factory()
                    .booleanCustom(Intl.intl("is visible"), Intl.intl("is hidden")))
            .attrToProp();
    
    public static final Object CHILD_REMOVED = "CHILD_REMOVED";
    public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
    public static final Object CHILD_ADDED = "CHILD_ADDED";
    public static final Object PARENT_CHANGED = "PARENT_CHANGED";
    public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
    public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
    public static final Object MONTE_CARLO_CHANGED = "MONTE_CARLO_CHANGED";
    
    public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");
    
    public static final DisplayProp<Color> COLOR = DisplayProps.build(MerlinData.class.getSimpleName() + ".COLOR", Color.class, null, Intl.intl("Color"), "")
                .attrAddMarkers(SCENARIO_MARKER)
                .attrToProp();
    
    /**
     * Shares COLOR's label and description but has its own key, a colour comparison editor and no
     * SCENARIO_MARKER. It is used for searching, not overriding.
     */
    public static final DisplayProp<Color> SEARCH_COLOR = DisplayProps.build(MerlinData.class.getSimpleName() + ".SEARCH_COLOR", Color.class, null, COLOR.name, COLOR.desc)
            .attrComparisonEditor(PropComparisons.factory().color(true))
            .attrToProp();
    
    /**
     * Comparisons run in percent. For example, an opacity value of 0.25 is compared as 25 %.
     */
    public static final DisplayProp<IOpacity> OPACITY = DisplayProps.build(MerlinData.class.getSimpleName() + ".OPACITY", IOpacity.class, new Opacity(1f), Intl.intl("Opacity"), Intl.intl("The opacity of the object."))
            .attrComparisonEditor(PropComparisons.factory().convert(opac -> new UnitDouble(opac.getValue()*100, NonSI.PERCENT),
                                  PropComparisons.factory().unitdouble(10)))
            .attrAddMarkers(SCENARIO_MARKER)
            .attrFormatValueWithToString()
            .attrToProp();
    
    /**
     * Random number seed, defaults to 0.
     */
    public static final TypedProp<Long> SEED = TypedProps.build(MerlinData.class.getSimpleName() + ".SEED", 0L).attrToProp();
    
    public static final ProfileProps.UnaryProp<Set<Tag>> TAGS = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE,
            MerlinData.class.getSimpleName() + ".TAGS", theUtil.makeGeneric(Set.class, null), theUtil.emptySet(Tag.class),
            Intl.intl("Tags"), Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."))
            .attrSimKey(OccProfileSim.PROP_TAGS.key)
            .attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
            .attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
            .attrAddMarkers(SCENARIO_MARKER)
            .attrToProp();
    
    public static final DisplayProp<String> DESCRIPTION = DisplayProps.build(MerlinData.class.getSimpleName() + ".DESCRIPTION", "", Intl.intl("Description"), "")
            .attrComparisonEditor(PropComparisons.factory().string())
                .attrToProp();
    
    /**
     * A null array compares as the empty set. Entries that are not Material are dropped before
     * comparison.
     */
    private static IPropComparisonEditorSupplier<MerlinData, IMerlinObj, IMaterial[]> 
            getMatComparisonEd() 
    {
        Function<IMaterial[], Collection<? extends Material>> valMapper 
                = mats -> mats == null 
                ? Set.of()
                : Stream.of(mats).filter(m -> m instanceof Material)
                .map(m -> (Material)m)
                .collect(Collectors.toSet());
        return PropComparisons.factory().convert(valMapper,
                PropComparisons.factory().multiObj(
                        PropComparisons.getMaterialSrc(Intl.intl("<none>"))));
    }

    public static final DisplayProp<IMaterial[]> MATERIAL = DisplayProps.build("MATERIAL",
            IMaterial[].class, new IMaterial[0], Intl.intl("Material"), "")
          .attrComparisonEditor(getMatComparisonEd())
          .attrAddMarkers(SCENARIO_MARKER)
          .attrFormatValue(mats -> {
              // Only the first material's name is shown. An empty array, or a first entry that is
              // not an IMerlinObj, shows "<default>".
              if (mats == null || mats.length == 0) {
                  return Intl.intl("<default>");
              }
              else if (mats[0] instanceof IMerlinObj) {
                  return ((IMerlinObj)mats[0]).getName();
              }
              else {
                  return Intl.intl("<default>");
              }
          })
          .attrToProp();
    
    
    public static final Object TOPOLOGY = "TOPOLOGY";
    public static final Object CONNECTION = "CONNECTION";
    public static final DisplayProp<Boolean> ENABLED = DisplayProps.build("ENABLED",
            true, Intl.intl("Enabled"), Intl.intl("Whether the object is enabled."))
        .attrComparisonEditor(PropComparisons.factory().booleanCustom(Intl.intl("is enabled"), Intl.intl("is disabled")))
        .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
        .attrAddMarkers(SCENARIO_MARKER)
        .attrToProp();
    
    /**
     * Transient, so never saved. A deserialized model starts with filename null and modified
     * false.
     */
    public transient String filename = null;
    public transient boolean modified = false;    
    
    /**
     * Callback to examine events sent on the event channel and determine
     * if they mean that the model (file) has been modified
     */
    private final transient IEventObserver d_modifiedListener = new ModifiedListener();

    public ScenarioRoot scenarios = new ScenarioRoot();
    public GeomComposite<IMerlinObj> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
    public FloorComposite floors = new FloorComposite();
    public OccProfileComp profiles = new OccProfileComp();
    public VehicleShapeComp vehicleShapes = new VehicleShapeComp();
    public AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeamComp();
    public EgressAgentComp agents = new EgressAgentComp(Intl.intl("Occupants"));
    public BehaviorRoot behaviors = new BehaviorRoot();
    public QueueObjectComp queues = new QueueObjectComp();
    public ElevatorRoot elevators = new ElevatorRoot();
    @Deprecated
    private CameraList cameras = null;//deprecated, but maintained in memory for migration

    public ViewRoot views = new ViewRoot();
    public JsonGroup json = new JsonGroup("");
    public ScriptGroup customScripts = new ScriptGroup("");
    
    public MeasurementRegions regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
    public OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
    public OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
    public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
    public AttractorComp attractors = new AttractorComp();
    public AttractorTemplateComp attractorTemplates = new AttractorTemplateComp();
    
    
    
    /**
     * Must follow the attractors and attractorTemplates fields: initializers run in declaration
     * order, and earlier placement would pass nulls.
     */
    public AttractorRootComp attractorsRoot = new AttractorRootComp(attractors, attractorTemplates);
    @Deprecated
    public OccTargetComp occLocations = new OccTargetComp();
    public OccTargetComp occTargets = new OccTargetComp();
    public EgressBlockageComp blockages = new EgressBlockageComp();
    
    public TagsComp tags = new TagsComp(Intl.intl("Tags"));
    
    public OccAreaMgr occAreas = new OccAreaMgr();
    
    public final int defaultOccSpacing = 1;
    public final IOccCount defaultOccCount = new ConstOccCount(0);
    
    public final FloorSort floorSortOptions;
    public final ViewProps viewProps;
    
    
    @Deprecated
    public GenerateModelFromBIMProps actionProps;//renamed actionProperties - used to read old files
    public ActionProps actionProperties;
    //note initNameGen must accept and process previous file formats
    public INameGenerator scenarioNameGen;
    public INameGenerator roomNameGen;
    public INameGenerator doorNameGen;
    public INameGenerator stairNameGen;
    public INameGenerator rampNameGen;
    public INameGenerator blockageNameGen;
    public IOccNameGen occNameGen;
    public SequentialNameGen profNameGen;
    public INameGenerator vehicleShapeNameGen;
    public INameGenerator assistedEvacTeamNameGen;
    public INameGenerator viewNameGen;
    public INameGenerator cameraTourNameGen;
    public INameGenerator densityNameGen;
    public INameGenerator occSourceNameGen;
    public INameGenerator occGroupNameGen;
    public INameGenerator occGroupTypeNameGen;
    public INameGenerator customScriptNameGen;
    public INameGenerator queueObjectNameGen;
    public INameGenerator queueServiceNameGen;
    public INameGenerator queuePathNameGen;
    public INameGenerator attractorsNameGen;
    public INameGenerator behaviorNameGen;
    public INameGenerator occTargetsNameGen;
    public INameGenerator blkgNameGen;
    public INameGenerator animNameGen;
    public INameGenerator tagNameGen;
    
    public MerlinSelectionModel selection = new MerlinSelectionModel();
    public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
    public Proxies proxies = new Proxies();
    public SimParams simParams = new SimParams();
    public MonteCarlo monteCarlo;
    public MaterialDB materials;
    public AnimationDB animations;
    
    /**
     * These final transient members are built only by the constructor, so they are null in any
     * deserialized instance.
     */
    public final transient GeomLocation geomLocation;
    public final transient AgentOverlapDetector agentOverlapDetector;
    public final transient EgressTopology topology;
    public final transient DisplayFilter displayFilter;
    public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());
    
    private transient BackupEvtListener d_backupListener;
    
    /**
     * Null after construction until setInitialUnitSystem or setUnitSystem is called. readObject
     * sets it from d_unitSystemInt.
     */
    private transient UnitSystem d_unitSystem;
    /**
     * Saved form of the unit system: 0 means SI, anything else English.
     */
    private int d_unitSystemInt = 0;//legacy support - reading older files
    
    private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();
    
    /** Location option: skip the test against room boundaries */
    public static final int FOPT_SUPPRESS_BOUNDARIES = 2;
    /** Location option: test against the outer points of vehicle shapes */
    public static final int FOPT_ATTACHED_POSITIONS = 4;
    /** Location option: controls which geometry the ray search considers */
    public static final int FOPT_VISIBLE_GEOM_ONLY = 8;
    
    public MerlinData(boolean autosave) 
    {
        this(autosave, true);
    }
    
    public MerlinData(boolean autosave, boolean topologyEnabled) 
    {
        // The event hub is installed first, because the setDomain calls and listener registration
        // below depend on getEvents.
        setEvents(new MerlinEvents());
        initNameGenerators();
        geomLocation = new GeomLocation(this);        
        agentOverlapDetector = new AgentOverlapDetector(this);
        topology = new EgressTopology(this, topologyEnabled);
        floorSortOptions = new FloorSort();
        floorSortOptions.setDomain(this);
        viewProps = new ViewProps();
        viewProps.setDomain(this);
        actionProperties = new ActionProps();
        simParams.setDomain(this);
        monteCarlo = new MonteCarlo(profiles.NO_CHANGE);
        monteCarlo.setDomain(this);
        displayFilter = new DisplayFilter(this);
        File libDir = null;
        File appDataDir = null;
        // With no running application, both directories stay null and are passed to the databases
        // as null.
        if (Application.getApp() != null) {//may be null when no application is running
            libDir = new File(Application.getApp().getInstallDir(), "lib");
            appDataDir = new File(Application.getApp().getAppDataDir());
        }
        materials = new MaterialDB(libDir, appDataDir, Intl.intl("Materials"));
        animations = new AnimationDB(appDataDir, Intl.intl("Animations"));
        setDomain();        
        
        // The backup listener is registered before updateBackup, so later reset, load, save and
        // preference events refresh the settings applied now.
        if (autosave) {
            d_backupListener = new BackupEvtListener();
            getEvents().addObserver(d_backupListener);
            updateBackup();//pick up backup params now that it is registered
        }
    }

    @Override
    public Object clone() 
    {
        // The root model cannot be cloned; this asserts and returns null.
        assert false;
        return null;
    }

    @Override
    public long getResultsId() 
    {
        return 0;
    }
    
    /** Returns if the current thread has the read lock */
    public boolean isReadLockedByCurrentThread() { return d_lock.getReadHoldCount() > 0; }
    
    /**
     * Gets a lock that will prevent other threads from modifying Merlin's data. 
     * The current thread must ensure that the lock has been closed using
     * the close method and should use try with resources.
     * On the event dispatch thread the returned lock does nothing.
     */
    public ReadLock lockRead() { return new ReadLock(!EventQueue.isDispatchThread()); }

    /**
     * On the event dispatch thread this lock is a no-op. Writes are made only on that thread, so
     * its reads cannot race them. It also avoids holding a read lock there when lockWrite is
     * called, which ReentrantReadWriteLock cannot upgrade and would deadlock.
     */
    public class ReadLock implements AutoCloseable
    {
        private boolean d_valid;
        
        private ReadLock(boolean valid) 
        { 
            d_valid = valid;
            
            if (d_valid) {
                d_lock.readLock().lock(); 
            }
        }

        @Override
        public void close() 
        {
            // Clearing d_valid makes a second close a no-op, so the read lock is released only
            // once.
            if (d_valid) {
                d_valid = false;
                d_lock.readLock().unlock(); 
            }
        }
        
    }
    
    /**
     * Gets a lock that will pause data updates and stop other threads from
     * accessing Merlin's data. Updates posted while the lock is active are
     * fired once the lock is released.
     * The lock must be acquired on the event dispatch thread; on any other
     * thread an invalid lock is returned.
     */
    public WriteLock lockWrite() 
    { 
        // Off the dispatch thread the returned lock is invalid: it neither pauses updates nor
        // locks, and closing it does nothing.
        assert EventQueue.isDispatchThread() : "Writes must be performed on the event dispatch thread";
        if (!EventQueue.isDispatchThread()) {
            LOGGER.log(
                    Level.SEVERE, 
                    "Attempting to acquire a write lock on a non-event dispatch thread, which could lead to deadlock. Restructure code to avoid this condition. Returning an invalid lock."); 
        }
        return new WriteLock(EventQueue.isDispatchThread()); 
    }
    
    public class WriteLock extends Object implements AutoCloseable 
    {
        private boolean d_valid;
        
        private WriteLock(boolean valid) 
        { 
            d_valid = valid; 
            
            if (d_valid) {
                // Updates are paused before taking the lock, so changes made under the lock are
                // queued rather than fired while it is held.
                pauseUpdates();
                d_lock.writeLock().lock();
            }
        }
        
        @Override
        public void close() 
        {
            if (d_valid) {
                d_valid = false;
                // Unlock comes before resume. The queued notifications then fire without this lock
                // held; fireNotice takes the write lock itself only around its own steps.
                d_lock.writeLock().unlock();
                resumeUpdates();
            }
        }
    }
    
    /**
     * Gets a list of all exit connectors in the model, or an empty list if there aren't any.
     */
    public List<IEgressConnector> getAllExits() 
    {
        // Only floor members are searched, so exits outside the floors tree are not returned. The
        // result is a fresh list that is never null.
        List<IEgressConnector> connectors = new ArrayList<>();
        
        for (IEgressComp comp : floors.getDeepMembers(IEgressComp.class)) {
            comp.getConnectors(connectors);
        }
        
        List<IEgressConnector> exits = new ArrayList<>();
        
        for (IEgressConnector connector : connectors) {
            if (connector.isExit()) {
                exits.add(connector);
            }
        }
        
        return exits;
    }
    
    /**
     * Invokes callable operation on the UI thread and returns the result or throws an interruption signalling exception;
     * OR if called from the UI thread call operation directly and return result or throw an interruption signalling exception.
     *
     * Any CancellationException exception thrown will be propogated.
     * All other exceptions are handled by the crash handler.
     * 
     * @param <T> operation return type
     * @param worker callable (lambda) to invoke on the UI
     * @return return value of operation
     */
    public <T> T ui(Callable<T> worker) throws CancellationException 
    {
        try {
            if (EventQueue.isDispatchThread()) {                
                return worker.call();
            }
            else {
                final Object[] result = new Object[1];
                // call rethrows CancellationException, and invokeAndWait delivers it wrapped in
                // InvocationTargetException. The catch below unwraps it so cancellation reaches
                // the caller unchanged. The result travels through a one-slot array because the
                // lambda cannot assign a local.
                EventQueue.invokeAndWait(() -> result[0] = call(worker));
                return (T)result[0];
            }
        }
        catch (InvocationTargetException e) {
            // Any other failure on the UI thread goes to the crash handler, which does not return.
            if (e.getCause() instanceof CancellationException) {
                throw (CancellationException)e.getCause();
            }
            MerlinApp.crash(e);
            return null; //never executes
        }
        catch (CancellationException e) {
            throw e;
        }
        catch (Throwable e) {
            MerlinApp.crash(e);
            return null; //never executes
        }
    }
    
    /**
     * Invokes runnable operation on the UI thread or throws an interruption signalling exception;
     * OR if called from the UI thread runs the operation directly.
     *
     * Any CancellationException exception thrown will be propogated.
     * All other exceptions are handled by the crash handler.
     * 
     * @param worker runnable (lambda) to invoke on the UI
     */
    public void ui(Runnable worker) throws CancellationException 
    {
        try {
            if (EventQueue.isDispatchThread()) {                
                worker.run();
            }
            else {
                EventQueue.invokeAndWait(worker);
            }
        }
        catch (InvocationTargetException e) {
            if (e.getCause() instanceof CancellationException) {
                throw (CancellationException)e.getCause();
            }
            MerlinApp.crash(e);
        }
        catch (CancellationException e) {
            throw e;
        }
        catch (Throwable e) {
            MerlinApp.crash(e);
        }
    }
    
    /**
     * Runs on the UI thread for ui(Callable). Cancellation passes through; all other throwables go
     * to the crash handler.
     */
    private <T> T call(Callable<T> worker) throws CancellationException
    {
        try {
            return worker.call();
        }
        catch (CancellationException e) {
            throw e;
        }
        catch (Throwable e) {
            MerlinApp.crash(e);
            return null;//never executes
        }
    }
    
    /**
     * Listener responsible for updating the modification status of the model
     * from the fired events.
     */
    private class ModifiedListener implements IEventObserver
    {
        /**
         * Returns true if any modifying event was recorded.
         */
        private boolean isModifiedEvt(Events events) 
        {
            // Only changes that pass acceptOnlyModifying count. Events built as NonModifyingEvent,
            // such as SELECTION_CHANGED, UNITSYSTEM_CHANGED and PREFS_CHANGED, never mark the
            // model dirty.
            IEventRecord<Object> oevts = events.getEvents(Object.class, AnimationDB.class, Animation.class, UndoFramework.UndoStatus.class);
            
            //check that only non-modifying evts fired on the data structure, if so, then do not mark as dirty
            return !oevts.filterChanges(EventUtil.acceptOnlyModifying()).isEmpty();
        }
        
        /**
         * Returns true if one of the events was explicitly marked to mark the model dirty
         */
        private boolean hasExplicitModify(Events events) 
        {
            IEventRecord<MerlinData> mevts = events.getEvents(MerlinData.class);
            return mevts.hasChangedObjs(MODIFIED_CHANGED);
        }
        
        @Override
        public void update(Events events) 
        {
            // An explicit MODIFIED_CHANGED wins over every other event in the batch. The backup
            // then mirrors the modified field, which reset and loadFrom set before firing it.
            if (hasExplicitModify(events)) {
                // Do what merlin data says
                backup.setModified(modified);
            }
            else if (isModifiedEvt(events)) {
                modified = true;
                backup.setModified(true);
            }
            
        }
    }
    
    /**
     * Sets owners throughout merlin data tree so that events can be properly associated with the root
     */
    public void setDomain()
    {
        // Paused so that owner changes across the whole tree fire as one batch.
        pauseUpdates();
        
        //children
        for (IMerlinObj child : getChildren()) {
            child.setDomain(this, this);
        }
        //not children, but stored in merlinData
        selection.setDomain(this);
        json.setDomain(this);
        customScripts.setDomain(this);
        floorSortOptions.setDomain(this);
        viewProps.setDomain(this);
        
        resumeUpdates();
    }

    /**
     * Creates any missing name generators and migrates renamed base names.
     */
    public void initNameGenerators()
    {
        if(scenarioNameGen == null) scenarioNameGen = new SequentialNameGen(Intl.intl("Scenario"), 2);
        if(roomNameGen == null) roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
        if(doorNameGen == null) doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
        if(stairNameGen == null) stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
        if(rampNameGen == null) rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2); 
        if(blockageNameGen == null) blockageNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
        // Existing generators whose base name is "Blockage" are renamed "Obstacle". The cast
        // assumes blockageNameGen is a SequentialNameGen.
        if(((SequentialNameGen)blockageNameGen).getBaseName().equals(Intl.intl("Blockage"))) {((SequentialNameGen)blockageNameGen).setBaseName(Intl.intl("Obstacle"));}
        if(occNameGen == null) occNameGen = new SeqOccNameGen("", 5);
        if(profNameGen == null) profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
        if(vehicleShapeNameGen == null) vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"), 2);
        if(assistedEvacTeamNameGen == null) assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"), 2);
        if(viewNameGen == null) viewNameGen = new SequentialNameGen(Intl.intl("View"), 2);
        if(cameraTourNameGen == null) cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
        if(densityNameGen == null) densityNameGen = new SequentialNameGen(Intl.intl("Region"), 2);
        if(occSourceNameGen == null) occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"), 2);
        if(occGroupNameGen == null) occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"), 2);
        if(occGroupTypeNameGen == null) occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"), 2);
        if(customScriptNameGen == null) customScriptNameGen = new SequentialNameGen("Script", 2);
        if(queueObjectNameGen == null) queueObjectNameGen = new SequentialNameGen(Intl.intl("Queue"), 2);
        if(queuePathNameGen == null) queuePathNameGen = new SequentialNameGen(Intl.intl("Path"), 2);
        if(queueServiceNameGen == null) queueServiceNameGen = new SequentialNameGen(Intl.intl("Service"), 2);
        if(attractorsNameGen == null) attractorsNameGen = new SequentialNameGen(Intl.intl("Trigger"), 2);
        // Existing generators whose base name is "Attractor" are renamed "Trigger". The cast
        // assumes attractorsNameGen is a SequentialNameGen.
        if(((SequentialNameGen)attractorsNameGen).getBaseName().equals(Intl.intl("Attractor"))) {((SequentialNameGen)attractorsNameGen).setBaseName(Intl.intl("Trigger"));}
        if(behaviorNameGen == null) behaviorNameGen = new SequentialNameGen(Intl.intl("Behavior"), 2);
        if(occTargetsNameGen == null) occTargetsNameGen = new SequentialNameGen(Intl.intl("OccTarget"), 5);
        if(blkgNameGen == null) blkgNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
        if(animNameGen == null) animNameGen = new SequentialNameGen(Intl.intl("Animation"), 2);//support legacy versions
        if(tagNameGen == null) tagNameGen = new SequentialNameGen(Intl.intl("Tag"), 2);
    }
    
    /**
     * Resets data to indicate unmodified initialization state.
     */
    public void reset()
    {
        // Returns the model to the empty, unmodified state. All changes fire as one batch when
        // updates resume.
        pauseUpdates();
        
        scenarios.reset();
        scenarioNameGen.reset();
        floors.reset();
        profiles.reset();
        vehicleShapes.reset();
        assistedEvacTeams.reset();
        agents.reset();
        behaviors.reset();
        queues.reset();
        elevators.reset();
        sceneGeom.reset();
        
        selection.reset();
        occNameGen.reset();
        densityNameGen.reset();

        vehicleShapeNameGen.reset();
        queueObjectNameGen.reset();
        queueServiceNameGen.reset();
        queuePathNameGen.reset();
        assistedEvacTeamNameGen.reset();

        occSourceNameGen.reset();
        occGroupNameGen.reset();
        occGroupTypeNameGen.reset();
        
        roomNameGen.reset();
        doorNameGen.reset();
        stairNameGen.reset();
        rampNameGen.reset();
        blockageNameGen.reset();
        
        simParams.reset();
        monteCarlo.reset(profiles.NO_CHANGE);
        displayFilter.reset();
        floorSortOptions.reset();
        viewProps.reset();
        actionProperties.reset();
        materials.reset();
        animations.reset();
        
        views.reset();
        viewNameGen.reset();
        json.reset();
        customScripts.reset();
        regions.reset();
        occSources.reset();
        occGroups.reset();
        occGroupTypes.reset();
        attractors.reset();
        attractorsNameGen.reset();
        
        attractorTemplates.reset();
        occTargets.reset();
        tags.reset();
        tagNameGen.reset();
        
        occTargetsNameGen.reset();
        blockages.reset();
        blkgNameGen.reset();
        animNameGen.reset();
        
        // Set before MODIFIED_CHANGED so the modified listener pushes false to the backup when the
        // batch fires.
        modified = false;
        filename = null;
        getEvents().changed(this, MODIFIED_CHANGED);
        getEvents().changed(this, MODEL_RESET);
        
        resumeUpdates();
        
        // Repeated after resumeUpdates so the field is false once the flushed notifications have
        // run, whatever they set.
        modified = false;
        filename = null;
        
        System.gc();
    }
    
    /**
     * The copied selection may still refer to md's containers. Those references are swapped for
     * this instance's matching containers.
     */
    private void replaceInSel(Object old, Object repl)
    {
        if (selection.isSelected(old)) {
            selection.deselect(old);
            selection.select(repl);
        }
    }
    
    /**
     * Copies the data from the incoming data structure.
     */
    public void loadFrom(MerlinData md)
    {
        // Copies the loaded model into this instance, which keeps its own listeners, lock,
        // topology and locators; a deserialized model has those null. Updates stay paused until
        // the end so all changes fire as one batch.
        pauseUpdates();
        
        displayFilter.reset();//reset before children
        geomLocation.getLocator().reset();

        scenarios.loadFrom(md.scenarios);
        sceneGeom.loadFrom(md.sceneGeom);
        floors.loadFrom(md.floors);
        profiles.loadFrom(md.profiles);
        vehicleShapes.loadFrom(md.vehicleShapes);
        assistedEvacTeams.loadFrom(md.assistedEvacTeams);
        agents.loadFrom(md.agents);
        behaviors.loadFrom(md.behaviors);
        queues.loadFrom(md.queues);
        elevators.loadFrom(md.elevators);
        
        views.loadFrom(md.views);
        json.loadFrom(md.json);
        customScripts.loadFrom(md.customScripts);
        regions.loadFrom(md.regions);
        occSources.loadFrom(md.occSources);
        occGroups.loadFrom(md.occGroups);
        occGroupTypes.loadFrom(md.occGroupTypes);
        attractors.loadFrom(md.attractors);
        attractorTemplates.loadFrom(md.attractorTemplates);
        occTargets.loadFrom(md.occTargets);
        blockages.loadFrom(md.blockages);
        tags.loadFrom(md.tags);
        selection.loadFrom(md.selection);
        
        //Keep original selections where possible
        replaceInSel(md.scenarios, scenarios);
        replaceInSel(md.agents, agents);
        replaceInSel(md.behaviors, behaviors);
        replaceInSel(md.queues, queues);
        replaceInSel(md.elevators, elevators);
        replaceInSel(md.sceneGeom, sceneGeom);
        replaceInSel(md.floors, floors);
        replaceInSel(md.profiles, profiles);
        replaceInSel(md.vehicleShapes, vehicleShapes);
        replaceInSel(md.assistedEvacTeams, assistedEvacTeams);
        
        replaceInSel(md.views, views);
        replaceInSel(md.json, json);
        replaceInSel(md.customScripts, customScripts);
        replaceInSel(md.regions, regions);
        replaceInSel(md.occSources, occSources);
        replaceInSel(md.occGroups, occGroups);
        replaceInSel(md.occGroupTypes, occGroupTypes);
        // attractorsRoot is not copied from md, but a selected root is still remapped to this
        // instance's root.
        replaceInSel(md.attractorsRoot, attractorsRoot);
        replaceInSel(md.attractors, attractors); 
        replaceInSel(md.attractorTemplates, attractorTemplates);
        replaceInSel(md.occTargets, occTargets);
        replaceInSel(md.blockages, blockages);
        replaceInSel(md.tags, tags);
        
        // The replaced objects are detached before md's instances are adopted and attached to this
        // model.
        simParams.setDomain(null);
        simParams = md.simParams;        
        simParams.setDomain(this);
        
        monteCarlo.setDomain(null);
        monteCarlo = md.monteCarlo;
        monteCarlo.setDomain(this);
        
        // Name generators are taken from md by reference, not copied; md and this model share them
        // after the call. Generators not listed here keep their current state.
        scenarioNameGen = md.scenarioNameGen;
        occNameGen = md.occNameGen;
        roomNameGen = md.roomNameGen;
        doorNameGen = md.doorNameGen;
        stairNameGen = md.stairNameGen;
        rampNameGen = md.rampNameGen;
        blockageNameGen = md.blockageNameGen;
        viewNameGen = md.viewNameGen;
        densityNameGen = md.densityNameGen;
        occSourceNameGen = md.occSourceNameGen;
        occGroupNameGen = md.occGroupNameGen;
        occGroupTypeNameGen = md.occGroupTypeNameGen;
        attractorsNameGen = md.attractorsNameGen;
        occTargetsNameGen = md.occTargetsNameGen;
        blkgNameGen = md.blkgNameGen;
        animNameGen = md.animNameGen;
        tagNameGen = md.tagNameGen;
        floorSortOptions.loadFrom(md.floorSortOptions);
        viewProps.loadFrom(md.viewProps);
        actionProperties.loadFrom(md.actionProperties);
        materials.loadFrom(md.materials);
        animations.loadFrom(md.animations);
        
        // Fires UNITSYSTEM_CHANGED into the paused batch, with the other load events.
        setUnitSystem(md.getUnitSystem());
        
        // The modified flag comes from md. The MODIFIED_CHANGED fired next makes the backup follow
        // that value, not the many changes made above.
        modified = md.modified;        
        getEvents().changed(this, MODIFIED_CHANGED);
        getEvents().changed(this, MODEL_LOADED);
        
        resumeUpdates();
        
        // The loaded model has no file name afterwards; the caller assigns one if needed.
        filename = null;
        
        System.gc();
    }
    
    /**
     * With no file name the result is a localized "untitled" plus suffix, relative to the working
     * directory.
     */
    public Path getNewFilePath(String suffix)
    {
        try {
            if (filename == null) {
                return Path.of(Intl.intl("untitled") + suffix);
            }
            
            try {
                // With a file name, the path lies inside the active scenario's output directory.
                // Its parent directories are created here.
                SimOutputDir scenarioDir = ScenarioUtil.getOutputDir(filename, scenarios.getActive().getName(), scenarios.flatten(Scenario.class).size(), 0, 1);
                Path path = scenarioDir.current.getFilePath(Path.of(suffix));
                Files.createDirectories(path.getParent());
                return path;
            }
            catch (IOException ex) {
                // If the directories cannot be created, the path falls back to the model file name
                // without extension plus suffix.
                return Path.of(guiUtil.getFileNameNoExt(filename) + suffix);
            }            
        }
        catch (InvalidPathException ex) {
            // An invalid path falls back to an unlocalized "untitled" name.
            return Path.of("untitled" + suffix);
        }
    }
    
    /**
     * Returns an OccSpec with the default spacing and occupant count.
     */
    public OccupancySpec getDefaultOccupancySpec()
    {
        OccupancySpec occ = new OccupancySpec();
        occ.setSpacing(defaultOccSpacing);
        occ.setOccCount(defaultOccCount);
        return occ;
    }
    
    /**
     * Updates the dirty (moved or created) elements in the agent overlap
     * detector and the geometry locator.
     */
    public void updateSearches()
    {
        agentOverlapDetector.updateDirty();//update first before location update if both are dirty
        geomLocation.updateDirty();
    }
    
    /**
     * Rebuilds the egress topology.
     */
    public void updateTopology()
    {
        topology.update();
    }
    
    /**
     * Event hub for the model. Every batch of notifications is routed to the UI thread through
     * fireNotification.
     */
    private class MerlinEvents extends Events
    {        
        private void fireNotice()
        {
            Application app = Application.getApp();//null in test environment
            
            if(app != null){app.beginWaitCursor();}
            
            try
            {            
                // Topology is rebuilt under the write lock before anything else, so observers
                // fired below see the updated topology.
                d_lock.writeLock().lock();
                try {
                    // The rebuild's events come in the next batch: after a load, reset or save
                    // they keep the modified status this batch set.
                    if (topology.isDirty() && getEvents(MerlinData.class).hasChangedObjs(MODIFIED_CHANGED))
                        changed(MerlinData.this, MODIFIED_CHANGED);
                    updateTopology();
                }
                finally {
                    d_lock.writeLock().unlock();
                }
                
                // pause updates so that all updates occur at once
                pauseUpdates(false);
                
                // Removed objects are dropped from the selection under the write lock. The
                // resulting selection events are queued by the pause and applied by resumeUpdates.
                d_lock.writeLock().lock();
                try {
                    for (EventChannel<?> channel : getAffectedChannels(Object.class)) {
                        selection.deselectAll(channel.getRemovedObjs());
                    }
                }
                finally {
                    d_lock.writeLock().unlock();
                }                
                
                resumeUpdates(); // apply updates
        
                // Called directly, not registered as an observer. It sees this same batch before
                // external observers are notified.
                d_modifiedListener.update(this); // apply file modified status
                
                super.fireNotification(); // now fire all external notifications
            }
            finally
            {
                if(app != null){app.endWaitCursor();}
            }
        }

        @Override
        protected void fireNotification()
        {
            Runnable noticer = new Runnable()
            {
                @Override
                public void run()
                {
                    fireNotice();
                }
            };
            // From a worker thread this blocks until the notification has run on the UI thread.
            ui(noticer);
        }
    }
    
    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv core data objects vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    
    /**
     * Returns the floor that is active.
     */
    public Floor activeFloor(){return floors.getActive();}
    
    @Override
    public boolean isComposite(){return true;}
    
    //will only send out top level tree items
    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        // Order sets the order of top-level tree items and of setDomain and dependency traversal.
        // selection, json, customScripts, floorSortOptions and viewProps are not children.
        return Arrays.asList(new AMerlinObj[]{scenarios, materials, animations, views, sceneGeom, profiles, vehicleShapes, assistedEvacTeams, behaviors, queues, occSources, agents, occGroups, occGroupTypes, occTargets, attractorsRoot, blockages, elevators, floors, regions, tags, actionProperties, monteCarlo});            
    }
    
    @Override
    public MerlinData getDomain(){return this;}    
    
    @Override
    public void setDomain(MerlinData owner, IMerlinObj parent){}
    
    @Override
    public void setDomain(MerlinData owner){}
    
    @Override
    public boolean changedEvt(Object... changes)
    {
        return false;
    }
    
    public void pauseUpdates(){getEvents().pause();}
    
    public boolean resumeUpdates(){return getEvents().resume();}    

    public AgentOverlapDetector getOverlapDetector(){return agentOverlapDetector;}    

    //^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^core data objects^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
    
    /**
     * Finds a valid location on a floor straight below given location, or a location at the given
     * point (if nothing is found below), using the shape and shoulder width of the given profile.
     * 
     * @param options - bit options (FOPT_*)
     * @return OccLocation result
     */
    public OccLocation findValidOccLocation(OccProfile prof, long profileSeed, Point3d loc, double orient, int options, Predicate<EgressAgent> toIgnore)
    {
        UnitDouble shoulderWidth = EgressAgent.getShoulderWidth(prof, profileSeed);
        // Shoulder width doubles as maxZDist, so the downward search reaches no deeper than one
        // shoulder width below loc.
        return findValidOccLocation(prof.get(OccProfile.PROP_SHAPE), loc, EgressAgent.getShoulderWidth(prof, profileSeed), shoulderWidth.getValue(Geometry.LENGTH_UNIT), orient, options, EgressAgent.getRoomFilter(prof), toIgnore);
    }
    
    /** Convenience method to find occupant location without maxZDist parameter */
    public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth, double angle, int options, Predicate<IEgressOccupiable> roomFilter)
    {
        // Uses the shoulder width as the search depth and ignores no agents in the overlap test.
        return findValidOccLocation(shape, loc, shoulderWidth, shoulderWidth.getValue(Geometry.LENGTH_UNIT), angle, options, roomFilter, Filters.alwaysFalse());
    }
    
    /**
     * Finds an occupant location by searching straight down from the given location, at most
     * maxZDist. If nothing is found, evaluates the given location itself without the wall test.
     * @param maxZDist
     * @param loc
     * @param shoulderWidth
     * @return 
     */
    public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth, double maxZDist, double angle, int options, Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore)
    {
        double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
        // The ray starts 1e-6 above loc and runs 1e-6 further, so a floor lying exactly at loc.z
        // is still hit. Example: loc.z = 3.0 and maxZDist = 0.5 give a ray from 3.000001 down to
        // 2.5.
        Point3d begin = new Point3d(loc.x, loc.y, loc.z + 1e-6);
        OccLocation occLoc = findValidOccLocation(shape, begin, GeomConstants.VEC3D_ZNEG, maxZDist + 1e-6, shoulderWidth, angle, options, roomFilter, toIgnore);
        
        // Fallback evaluates loc itself with no room. getValidOccLoc then reports no wall overlap
        // and no filter failure, and only agent overlaps can mark it invalid.
        if (occLoc == null) {
            options |= FOPT_SUPPRESS_BOUNDARIES;//skip the wall test
            double radius = shoulderWidthVal * 0.5;
            occLoc = getValidOccLoc(shape, null, loc, radius, angle, options, roomFilter, toIgnore);
        }
        
        return occLoc;
    }
    
    /**
     * Finds an occupant location by searching from given point along the given direction.
     * Returns the first valid location, otherwise the closest one found, or null if nothing
     * was hit or the hit object does not allow occupants.
     * 
     * @param rayBegin
     * @param rayDirN normalized ray direction vector
     * @param shoulderWidth
     * @param maxDist
     * @return 
     */
    public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d rayBegin, Vector3d rayDirN, double maxDist, UnitDouble shoulderWidth, double angle, int options, Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore)
    {
        double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
        double radius = shoulderWidthVal * 0.5;
        // Locator options depend only on whether FOPT_VISIBLE_GEOM_ONLY is set. The other FOPT
        // bits do not reach the locator; they are passed on to getValidOccLoc.
        int finderOptions = ((options & FOPT_VISIBLE_GEOM_ONLY) == 0 ? 3 : 0);
        Collection<Pair<IEgressOccupiable, Point3d>> isects = findRayIsects(rayBegin, rayDirN, maxDist, IEgressOccupiable.class, finderOptions);
        
        if (!isects.isEmpty()) {
            OccLocation first = null;
            
            // Hits arrive nearest first. The first hit that forbids occupants ends the search with
            // null, even if a valid floor lies farther along the ray.
            for (Pair<IEgressOccupiable, Point3d> isect : isects) {
                if (!isect.v1.getOccupantsAllowed()) {
                    return null;
                }
                
                OccLocation loc = getDomain().getValidOccLoc(shape, isect.v1, isect.v2, radius, angle, options, roomFilter, toIgnore);
                
                // A location is accepted only if it has a room, touches no wall, passes the room
                // filter and overlaps no agent. Otherwise the nearest candidate is kept as the
                // fallback result.
                if (loc.room != null && !loc.overlapsWalls && !loc.failsFilter && loc.getOverlappingAgents().isEmpty()) {
                    return loc;
                }
                else if (first == null) {
                    first = loc;
                }
            }
            
            // Holds because a non-empty hit list either returns inside the loop or sets first on
            // its first pass.
            assert first != null;
            return first;
        }
        
        return null;
    }
    
    /**
     * Does a quick isect test for requested geometry belonging to the data tree and returns the results ordered from closest to farthest.
     * 
     * @param <T>
     * @param p1
     * @param rayDirN
     * @param maxDist
     * @param type
     * @param options 
     * @return 
     */
    private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findRayIsects(Point3d p1, Vector3d rayDirN, double maxDist, Class<T> type, int options)
    {
        // Keyed by squared distance, so iteration runs nearest to farthest without taking square
        // roots. Two hits at exactly the same distance share a key, and the later one replaces the
        // earlier.
        final Map<Double, Pair<T, Point3d>> isects = new TreeMap<>();
        // The box test limits the locator walk to boxes the ray reaches within maxDist, using a
        // 1e-6 tolerance.
        final RayAABoxTest tester = new RayAABoxTest(p1, rayDirN, maxDist, 1e-6);
        
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
        {
            List<Point3d> d_points = new ArrayList<>();
            IIsectCollector d_isects = new IIsectCollector()
            {
                @Override
                public void validate() throws CancellationException
                {
                    
                }

                public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
                {
                    d_points.add(p);
                }

                @Override
                public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps)
                {
                    d_points.add(p);
                }

                @Override
                public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
                {
                    d_points.add(p);
                }
            };
            final DefaultFilter d_filter = new DefaultFilter(GeomType.FACE);
            
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt)
            {
                if (!type.isInstance(obj)) {
                    return;
                }
                
                // Points are collected per object, so the buffer is cleared before each pickPoints
                // call. Otherwise earlier objects' points would be paired with this one.
                d_points.clear();
                ((IMerlinGeomSrc)type.cast(obj)).pickPoints(d_isects, d_filter, p1, rayDirN, maxDist, tester);
                
                for (Point3d p : d_points) {
                    double dist = p1.distanceSquared(p);
                    isects.put(dist, new Pair(type.cast(obj), p));                    
                }                
            }
        };
        
        geomLocation.getLocator().find(tester, result, options);
        
        return isects.values();
    }
    
    /**
     * Generates location state for given point.  Does not change the point in any way.
     */
    private OccLocation getValidOccLoc(OccProfile.OccShape shape, IEgressOccupiable room, Point3d loc, double radius, double angle, int options, Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore)
    {
        BitOptions opts = new BitOptions(options);
        Collection<EgressAgent> overlappingOccs = agentOverlapDetector.detectOverlap(shape, loc, radius, angle, opts.get(FOPT_ATTACHED_POSITIONS), toIgnore);
        // The room filter applies only when a room was found; with no room the location never
        // fails the filter.
        boolean failsFilter = room != null && !roomFilter.test(room);
        boolean overlapsWall = false;
        
        // quick isect test with room boundaries, but only if found a room
        if (room != null && !opts.get(FOPT_SUPPRESS_BOUNDARIES)) {
            // A null shape is treated like a cylinder. It overlaps a wall when any nearby boundary
            // comes strictly closer than radius, half the shoulder width, to loc.
            if (shape == null || shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {        
                ITest<AABox> test = new BoundingSphere(loc, radius);
                List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);

                for (ICurve boundarySeg : nearBounds) {
                    Point3d nearestPt = boundarySeg.project(loc, 1e-6);

                    if (loc.distance(nearestPt) < radius) {
                        overlapsWall = true;
                        break;
                    }
                }
            } else {
                // get faces to check
                Point3d[] pointsOnFace = shape.vehicleShape.getBodyPoints(loc, angle);

                // Attached positions use the shape's outer points in place of the body points, for
                // both the boundary search box and the overlap tests.
                if (opts.get(FOPT_ATTACHED_POSITIONS)) {
                    pointsOnFace = shape.vehicleShape.getOuterPoints(loc, angle);
                }

                //checking point in poly is not sufficient for the body, so add check for line in poly also
                ITest<AABox> test = new AABox(pointsOnFace);
                List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);

                for (ICurve boundarySeg : nearBounds) {
                    //test point in poly
                    Mesh segments = boundarySeg.getSegments(1e-6);

                    // A boundary vertex inside the footprint counts as overlap. The edge test
                    // below also catches boundaries that cross the footprint without a vertex
                    // inside.
                    for (Point3d p : segments.vertices) {
                        if (Inter3D.pointInPoly(1e-6, p, pointsOnFace)) {
                            overlapsWall = true;
                            break;
                        }
                    }

                    //test intersections
                    Collection<IGeom> lineSegs = segments.explode(new ArrayList<>());

                    for (IGeom l : lineSegs) {
                        if (!(l instanceof LineSeg)) {
                            continue;
                        }

                        LineSeg lineSeg = (LineSeg) l;

                        // The modulo closes the polygon: the last edge runs from the final point
                        // back to the first.
                        for (int i = 0; i < pointsOnFace.length; i++) {
                            Point3d p1 = pointsOnFace[i];
                            Point3d p2 = pointsOnFace[(i + 1) % pointsOnFace.length];
                            if (Inter3D.getLineSegLineSegIntersection(lineSeg.p1, lineSeg.p2, p1, p2, 1e-6, 1e-6) != null) {
                                overlapsWall = true;
                                // break leaves only the innermost loop. Later checks can only set
                                // the flag again, so the result is the same.
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        
        return new OccLocation(room, overlappingOccs, overlapsWall, failsFilter, loc);
    }
    
    /**
     * Returns if given object (assumes it belongs to this data structure's tree)
     * is not hidden by the current global filters.  Just because an object is 
     * non-hidden and therefore passes this test does not mean it is visible
     * in the scene.
     */
    public boolean isVisible(Object obj)
    {
        // IMerlinObj uses its entry point's rule. Other displayable sources need both their own
        // visible flag and to pass the display filter; anything else only needs to pass the
        // filter.
        if (obj instanceof IMerlinObj) {
            return isVisible((IMerlinObj)obj);
        }
        else if (obj instanceof IDisplayableGeomSrc) {
            boolean basevis = ((IDisplayableGeomSrc)obj).isVisible();
            return basevis && !displayFilter.filter(obj);
        }
        else {
            return !displayFilter.filter(obj);
        }
    }
    
    /**
     * Returns if the given object is visible according to its entry point.
     */
    public boolean isVisible(IMerlinObj obj)
    {
        return EntryPointFactory.get(obj).isVisible(this, obj);
    }
    
    /*
        Unit systems
    */
    /**
     * Use only for initialization, when setUnitSystem would fire an event.
     * @param us
     */
    public void setInitialUnitSystem(UnitSystem us)
    {
        // Sets the unit system and its saved form without firing an event.
        d_unitSystem = us;
        d_unitSystemInt = us == SIUS.getInstance() ? 0 : 1;
    }
    
    /**
     * Sets the unit system and fires a unit system change event.
     * @param us
     */
    public void setUnitSystem(UnitSystem us)
    {
        d_unitSystem = us;
        // Only SI maps to 0. Every other system is stored as 1 and reads back as English.
        d_unitSystemInt = us == SIUS.getInstance() ? 0 : 1;
        getEvents().changed(this, UNITSYSTEM_CHANGED);
    }
    
    /**
     * Returns the unit system. It is saved as an int in the file.
     * @return
     */
    public UnitSystem getUnitSystem()
    {
        return d_unitSystem;
    }
    
    /**
     * Generates a snapshot of all the objects that possess dependencies
     * for all scenarios.
     * @return 
     */
    public MerlinDepSnapshot takeFullDependencySnapshot()
    {
        return takeDependencySnapshot(MerlinDepSnapshot.ALL_SCENARIOS, Collections.emptySet());
    }
    
    /**
     * Generates a snapshot of all the objects that possess dependencies.
     * @param scenarios
     * @param interestingTargets
     * @return 
     */
    public MerlinDepSnapshot takeDependencySnapshot(Predicate<? super Scenario> scenarios, Collection<?> interestingTargets)
    {
        MerlinDepSnapshot deps = new MerlinDepSnapshot(this, scenarios, interestingTargets);
        deps.start(this, getChildren());
        return deps;
    }
    
    /**
     * Analyzes the model to identify which materials are in use.
     * @param scenarios scenarios to consider
     * @return materials used within the model
     */
    public Set<Material> getMaterialsInUse(Predicate<? super Scenario> scenarios)
    {
        // Materials are the interesting targets. Only materials that something depends on directly
        // are returned, in an identity-based set.
        MerlinDepSnapshot deps = takeDependencySnapshot(scenarios, materials.flatten(Material.class));
        Set<Material> result = new LinkedIdentityHashSet();
        result.addAll(theUtil.filter((Collection) deps.getAllDirectDependedOn(), Material.class));
        return result;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        /*
            always create something. Older files will not contain 
            this but newer ones always will.
         */
        actionProperties = new ActionProps();
        
        // Constructors and field initializers of this class do not run for a deserialized
        // instance. So d_lock, backup, hierarchy, topology, geomLocation, displayFilter and both
        // listeners stay null, and filename is null and modified false. Only d_unitSystem is
        // restored, just below.
        in.defaultReadObject();
        
        // Only 0 maps to SI. Any other stored value reads back as English, matching setUnitSystem,
        // which writes 1 for every non-SI system.
        if (d_unitSystemInt == 0) {
            d_unitSystem = SIUS.getInstance();
        }
        else {
            d_unitSystem = EnglishUS.getInstance();
        }
        
        // Older files keep the BIM props in the renamed field. They are moved under the
        // "GenerateModelFromBIMProps" key and the old field is cleared, so a later save writes
        // null there.
        if (actionProps != null) {
            actionProperties.setActionProps("GenerateModelFromBIMProps", actionProps);
            actionProps = null;
        }
    }
    
    /**
     * Updates the backup settings when the model is reset, loaded, saved or prefs change.
     */
    private class BackupEvtListener implements IEventObserver 
    {
        
        @Override
        public void update(Events events)
        {
            if (events.getEvents(MerlinData.class).hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED)) {
                updateBackup();
            }
        }
    }
    
    /**
     * Updates backup settings from prefs.
     */
    private void updateBackup() 
    {
        UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
        backup.setAutosavePeriod(autosavePeriod);
        
        backup.setFilename(filename);
        
        boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
        backup.setAutosaveEnabled(autosaveEnabled);

        boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
        backup.setBackupEnabled(backupEnabled);

        boolean customBackDirEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
        backup.setUseCustomBackupDir(customBackDirEnabled);
        // The custom directory path is pushed only while the option is on. Turning it off leaves
        // the backup's previous path in place.
        if(customBackDirEnabled) {
            String customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
            backup.setCustomBackupDir(customBackupDir);
        }
    }
    
    /**
     * The root neither restores from nor supplies a restore object. Undo of whole-model state does
     * not pass through these methods.
     */
    @Override
    public void restoreFrom(Object obj) {assert false;}

    @Override
    public Object getRestoreObj() {assert false; return null;}    

    /**
     * Returns the cameras read from older files.
     * @return 
     */
    public CameraList getPre179Cameras(){return cameras;}

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() 
    {
        assert false;
        return null;
    }

    @Override
    public String getName() 
    {
        return MerlinData.class.getSimpleName();
    }

    @Override
    public void setName(String name) 
    {
        assert false;
    }

    @Override
    public boolean isSetNameSupported() 
    {
        return false;
    }

    @Override
    public Set<TypedProp<?>> getSupportedProps(SupportMode mode) 
    {
        assert false;
        return Set.of();
    }

    @Override
    public <T> void set(TypedProp<T> prop, T val) 
    {
        assert false;        
    }

    @Override
    public <T> PropValue<T> getWithDetails(TypedProp<T> prop) 
    {
        return PropValue.unsupported();
    }
}
