/*
 * Reads a serialized evacuation model and upgrades data saved in older file formats into the
 * current object model. The constructor reads a header: a format number, then, from VER_0011 on, a
 * second format number and a revision string. While readModel pulls in the MerlinData root,
 * resolveClass maps old class names to replacement classes and resolveObject swaps legacy objects
 * for converted ones. Those hooks fill identity maps and sets that the version-gated conversion
 * steps in readModel consume afterwards, in ascending version order. Each step may add entries to
 * a shared warning report and reports whether it changed the model. Static helpers let objects
 * being read ask any ObjectInputStream which format version they are reading.
 */
package merlin.io;

import static merlin.io.MerlinIO.Version.*;

import common.data.SpeedInSmoke;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.animation.AnimationDB;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.views.ViewRoot;
import merlin.io.MerlinIO.Version;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0009.OccLocation;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0029.data.egress.geom.EgressScript;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.legacy.v0109.data.material.PlanarCoordMapper;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0147.data.egress.agents.OccLocObj;
import merlin.legacy.v0147.data.egress.agents.OccLocObjComp;
import merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs;
import merlin.legacy.v0147.data.egress.scripting.GotoOccLoc;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;
import merlin.legacy.v0156.data.egress.scripting.WaitUntil;
import merlin.legacy.v0156.data.egress.scripting.WaitUntilEnd;
import merlin.legacy.v0159.inferno.elevator.IElevator;
import merlin.legacy.v0160.data.egress.elevators.ITimingModel;
import merlin.legacy.v0173.data.RestorableProperties;
import merlin.legacy.v0178.data.camera.Camera;
import merlin.legacy.v0178.data.camera.CameraList;
import merlin.legacy.v0178.data.camera.CameraTour;
import merlin.legacy.v0178.data.camera.CameraTourKeyFrame;
import merlin.legacy.v0178.data.camera.ICameraObj;
import merlin.legacy.v0178.data.camera.IViewObj;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.TeciIO;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * One instance reads one model: construct it over the stream, call readModel once, then collect
 * getWarnings; the legacy state fields are filled during that single read and are not reset.
 */
public class MerlinOIS extends ObjectInputStream {
	private final static Logger LOGGER = Logger.getLogger(MerlinOIS.class.getName());

	/**
	 * File format number from the first int of the header; every version gate in this class
	 * compares against it, and isNewer compares it with Version.curr().
	 */
	private final int d_version;
	/**
	 * Empty for files older than VER_0011, which store no revision; otherwise the string read from
	 * the header.
	 */
	private String d_revision;
	/**
	 * Built from the header's second number, or 1 for files older than VER_0011; resolveClass
	 * consults it after d_classLookup, and resolveObject hands it every object no earlier branch
	 * handled.
	 */
	private final TeciIO d_teciio;
	/**
	 * Maps old class names to the classes used to read them, built for this file's version in the
	 * constructor.
	 */
	private final LegacyDictionary d_classLookup;
    /**
     * Shared by every legacy geometry converted in resolveObject, so all their fromLegacy calls
     * draw on one pool.
     */
    private final HashPool<IPrimProps> d_propsPool;
	/**
	 * Collects every warning raised while loading; nothing here clears it, so callers read the
	 * full list after readModel returns.
	 */
	private final WarningReport<Warning> d_warnings;

	/**
	 * Receives a progress object and the overlap check from warnPre112OverlappingRooms; that
	 * method reads the check's results as soon as accept returns, so the callback must have run
	 * the Runnable to completion by then.
	 */
	private final BiConsumer<TaskProgress, Runnable> d_runValidationTask;
	
	// state used while converting legacy data
	private Map<EgressAgent, Set<EgressDoor>> d_pre17AgentExitMap;
	/**
	 * Filled by resolveObject for each legacy door it converts and read by
	 * correctPre0009LegacyRefs; identity keys match the exact legacy objects that agents still
	 * hold.
	 */
	private Map<merlin.legacy.v0009.EgressDoor, EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<>();
	/**
	 * Only rooms whose legacy form had blockages get an entry (see addPre152Room);
	 * addPre0152Blockages and readPre152BlockageTopology read it.
	 */
	private Map<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> d_pre152Rooms = new IdentityHashMap<>();
	/**
	 * Insertion-ordered identity set, so rooms are cleaned in the order they were added and a room
	 * added twice is cleaned once; cleanupRooms processes it near the end of readModel.
	 */
	private Set<EgressRoom> d_roomsNeedingCleanup = new LinkedIdentityHashSet<>();
	/**
	 * Constructor flag; getResetResultsId reports true when it is set, even for files from
	 * VER_0153 on.
	 */
	private final boolean d_resetResultsIds;
	
	// decisions about legacy conversions that may be delegated to the user
	public static class DecisionMaker {
		/**
		 * Consulted at most once per load, lazily, by decidePre104Defaults; true moves profiles
		 * onto the new defaults.
		 */
		public BooleanSupplier pre104UseNewDefaults = () -> true;
		/**
		 * Asked only when promptPre139SocialDistancing finds a conflicting spacing; the default
		 * false leaves the model's spacing settings as they are.
		 */
		public BooleanSupplier pre139ConvertToSocialDistance = () -> false;
	}
	
	/**
	 * Seeded with 0 in the constructor, so each load of the same file hands out the same seed
	 * sequence, in the order objects call nextPre155OccSourceSeed.
	 */
	private final Random d_pre155OccSourceSeedGen;

	/**
	 * Path the model was opened from; may be null, in which case updateSmvDataFileName cannot
	 * search for a missing data file.
	 */
	private final String d_pthFilePath;

	/**
	 * Shared instance holding the field defaults: new pre-104 defaults are used and the pre-139
	 * social distance conversion is declined.
	 */
	public static final DecisionMaker DM_DEFAULT = new DecisionMaker();

	/**
	 * The header reads must run in this order, after super has consumed the serialization stream
	 * header, since each readInt takes the next value written at save time.
	 */
	public MerlinOIS(
	    InputStream in, boolean resetResultsIds, String pthFilePath, BiConsumer<TaskProgress, Runnable> runValidationTask
    ) throws IOException {
		super(in);
		d_resetResultsIds = resetResultsIds;
		d_pthFilePath = pthFilePath;
		
		// Read before anything else because the rest of the header layout and the legacy
		// dictionary both depend on it.
		int version = this.readInt();
		d_version = version;
		
        d_propsPool = new HashPool<>();
		// A fixed seed keeps occupant source seeds reproducible across repeated loads of the same
		// file.
		d_pre155OccSourceSeedGen = new Random(0);
		
		// The last argument is passed as 0; the report starts empty.
		d_warnings = new WarningReport<Warning>(
			Warning.class, Warning.getWarningInfoTypes(),
			Warning.getWarningInfoDescriptions(), 0
		);

		// Files older than VER_0011 end their header after the format number, so nothing more is
		// read here.
		if(d_version < Version.VER_0011.num) {
			d_teciio = new TeciIO(1);
			d_revision = "";
		}
		else {
			int teciver = this.readInt();
			d_teciio = new TeciIO(teciver);
			// The revision is stored as a serialized String object; a ClassNotFoundException is
			// not expected for a String, so the catch asserts and falls back to an empty revision.
			try { d_revision = (String)this.readObject(); }
			catch(ClassNotFoundException x1) {
				assert(false);
				d_revision = "";
			}
		}
		
		// Without this call ObjectInputStream never invokes resolveObject, and legacy objects
		// would reach the model unconverted.
		this.enableResolveObject(true);
		// Built only after the version is known because the dictionary is constructed for that
		// version.
		d_classLookup = initLegDictionary(version);
		d_runValidationTask = runValidationTask;
	}
	
	/**
	 * Streams of any other type report Integer.MAX_VALUE, so they count as the newest format:
	 * isPrior returns false and isSameOrLater returns true for every version.
	 */
	public static int getVersion(ObjectInputStream is) {
		return (is instanceof MerlinOIS) ? ((MerlinOIS)is).getVersion() : Integer.MAX_VALUE;
	}
	
	/**
	 * isPrior, isVersion and isLater compare the stream's version strictly with the given
	 * version's number; with a file at 150, isPrior(VER_0152) is true and isLater(VER_0152) is
	 * false.
	 */
	public static boolean isPrior(ObjectInputStream is, Version version) { return getVersion(is) < version.num; }
	public static boolean isVersion(ObjectInputStream is, Version version) { return getVersion(is) == version.num; }
	public static boolean isLater(ObjectInputStream is, Version version) { return getVersion(is) > version.num; }
	public static boolean isSameOrLater(ObjectInputStream is, Version version) { 
		return getVersion(is) >= version.num; 
	}
	/**
	 * Half-open range: true when version1Inc <= version < version2NInc, so a file exactly at
	 * version2NInc is excluded.
	 */
	public static boolean isBetween(ObjectInputStream is, Version version1Inc, Version version2NInc) {
		int version = getVersion(is);
		return version1Inc.num <= version && version < version2NInc.num;
	}
	
	/**
	 * Streams of another type always get 0; this stream gets the next value from its seeded
	 * generator, so seeds depend on the order in which callers ask.
	 */
	public static long nextPre155OccSourceSeed(ObjectInputStream is) {
		return (is instanceof MerlinOIS) ? ((MerlinOIS)is).d_pre155OccSourceSeedGen.nextLong() : 0;
	}
	
	public boolean getResetResultsIds() { return d_resetResultsIds; }

	/**
	 * True for files older than VER_0153, for any stream that is not a MerlinOIS, or when the
	 * constructor flag was set; a foreign stream fails the version test (its version counts as
	 * newest) and is caught by the instanceof test.
	 */
	public static boolean getResetResultsId(ObjectInputStream is) {
		return isPrior(is, Version.VER_0153) || !(is instanceof MerlinOIS) || ((MerlinOIS)is).getResetResultsIds();
	}

	/**
	 * readModel refuses to load when this is false; here it is always true.
	 */
	public boolean canOpenVersion() { return true; }
	public boolean isNewer() { return d_version > Version.curr().num; }
	public int getVersion() { return d_version; }
	public String getRevision() { return d_revision; }
	/**
	 * Only files older than VER_0009 report true.
	 */
	public boolean isTopologyResetNeeded() { return d_version < Version.VER_0009.num; }
	public WarningReport<Warning> getWarnings() { return d_warnings; }
	
	/**
	 * Reads the MerlinData root, then patches it step by step: first components missing from older
	 * formats are created, then each conversion whose gate matches this file runs, and finally
	 * checks that only warn. Each step's change flag is ORed into md.modified, so a caller can
	 * tell that the loaded model differs from what was stored.
	 */
	public MerlinData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException {
        LOGGER.log(Level.FINE, "Loading model (v " + d_version + ") " + d_revision + "...");
		if(!this.canOpenVersion()) {
			throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."),
					getClass().getName()));
		}
		
		// Needed only for pre-0017 files; newer files never reach the steps that use it, so it
		// stays null for them.
		if(d_version < Version.VER_0017.num) d_pre17AgentExitMap = new IdentityHashMap<>();
		
		// Deserializing the root runs resolveClass and resolveObject for every nested object,
		// which fills d_pre0009ConvertedDoors before the steps below read it.
		MerlinData md = (MerlinData)this.readObject();
		boolean modified = false;
		// Name generators are set up before any step that adds named objects or reads
		// md.profNameGen.
		md.initNameGenerators();
        
		// Files before VER_0027 get an empty material database; files from VER_0027 up to VER_0100
		// store the database after the root, so it is read from this stream next and the model is
		// flagged as modified.
		if(d_version < Version.VER_0027.num) { md.materials = new MaterialDB(null); }
		else if(d_version < Version.VER_0101.num) {
			md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
			modified = true;
		}
		
		// Each of the following lines creates an empty component for a part of the model that
		// files older than the given version never stored, so later steps and the rest of the
		// program can assume the field is set.
		if(d_version < Version.VER_0106.num) { md.json = new JsonGroup(""); }
		if(d_version < Version.VER_0113.num) { md.regions = new MeasurementRegions(Intl.intl("Measurement Regions")); }
		if(d_version < Version.VER_0141.num) { md.queues = new QueueObjectComp(); }
		if(d_version < Version.VER_0146.num) { md.attractors = new AttractorComp(); }
		if(d_version < Version.VER_0147.num) { md.occTargets = new OccTargetComp(); }
		else if(d_version == Version.VER_0147.num) {
			// Files at exactly VER_0147 stored targets under the occLocations field; they are
			// moved to occTargets, the old field is cleared, and the group takes the default name
			// of a new OccTargetComp.
			md.occTargets = md.occLocations;
			md.occLocations = null;
			md.occTargets.setName(new OccTargetComp().getName());
		}
		
		// viewProps is a final field, so a missing value is filled in through reflection; any
		// reflection failure is rethrown as an IOException, which aborts the load.
		if(md.viewProps == null) {
			try { theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps()); }
			catch(Exception x) { throw new IOException(x.getLocalizedMessage()); }
		}
		if(d_version < Version.VER_0132.num) { md.customScripts = new ScriptGroup(""); }
		if(d_version < Version.VER_0152.num) { md.blockages = new EgressBlockageComp(); }
		// The attractor root wraps the existing attractors together with the newly created empty
		// template group.
		if(d_version < Version.VER_0162.num) { 
			md.attractorTemplates = new AttractorTemplateComp();
			md.attractorsRoot = new AttractorRootComp(md.attractors, md.attractorTemplates);
		}
		if(d_version < Version.VER_0166.num) { md.animations = new AnimationDB(null); }
		if(d_version < Version.VER_0167.num) { md.tags = new TagsComp(); }
		if(d_version < Version.VER_0172.num) { md.scenarios = new ScenarioRoot(); }
		// Built with the profile group's NO_CHANGE profile, so md.profiles must already exist
		// here.
		if(d_version < Version.VER_0176.num) { md.monteCarlo = new MonteCarlo(md.profiles.NO_CHANGE); }
		// Pre-0179 cameras and tours are converted into views, once the empty view root exists to
		// receive them.
		if(d_version < Version.VER_0179.num) {
			md.views = new ViewRoot();
			modified |= convertPre179CamerasToViews(md);
		}

		// Conversions run in ascending version order because later ones expect data already in the
		// shape that earlier ones produce; for example, createPre17Behaviors uses exits recorded
		// by correctPre0009LegacyRefs and reads the initial delay that convertPre26Profiles later
		// removes.
		if(d_version < Version.VER_0007.num) modified |= checkPre7DoorsAndStairs(md);
		if(d_version < Version.VER_0009.num) correctPre0009LegacyRefs(md);
		if(d_version < Version.VER_0014.num) {
			try { theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort()); }
			catch(Exception x) { throw new IOException(x.getLocalizedMessage()); }
		}
		if(d_version < Version.VER_0016.num) modified |= reorganizePre16Data(md);	
		if(d_version < Version.VER_0017.num) {
			// make sure this is set to something
			md.behaviors = new BehaviorRoot();
			
			// Runs only after the empty BehaviorRoot is in place, because it adds the behaviors it
			// creates to md.behaviors.
			createPre17Behaviors(md);
		}
		// Files before VER_0020 get an empty elevator root here, so the nominal-load loop just
		// below finds no elevators for them; in practice it recalculates only files from VER_0020
		// through VER_0022.
		if(d_version < Version.VER_0020.num) md.elevators = new ElevatorRoot();
		if(d_version < Version.VER_0023.num) {
			// replace elevator nominal load
			double globalSizeFactor = md.simParams.get(SimParams.ELEVATOR_SIZE_FACTOR).doubleValue();
			// Each elevator's nominal load is recomputed from its discharge room's floor area and
			// the global elevator size factor from the simulation parameters.
			for(Elevator elev : md.elevators.getDeepMembers(Elevator.class)) {
				UnitDouble area = elev.getDischargeRoom().getArea();
				double nomLoad = Elevator.getNominalLoad(area, globalSizeFactor);
				elev.setNominalLoad(new UnitDouble(nomLoad, SIUS.unit(9)));
			}
		}
		if(d_version < Version.VER_0025.num) convertPre25Transparency(md);
		if(d_version < Version.VER_0026.num) convertPre26Profiles(md);
		if(d_version < Version.VER_0029.num) modified |= convertPre29SimParams(md);
		if(d_version < Version.VER_0032.num) correctPre32Materials(md);
		// Every room of files before VER_0033 is queued for geometry cleanup; the work itself
		// waits for cleanupRooms after all other conversions.
		if(d_version < Version.VER_0033.num) d_roomsNeedingCleanup.addAll(md.floors.getDeepMembers(EgressRoom.class));
		if(d_version < Version.VER_0102.num) modified |= fixPre102FacePlanes(md);
		if(d_version < Version.VER_0103.num) modified |= fixPre103FaceOrients(md);
		if(d_version < Version.VER_0104.num) modified |= decidePre104Defaults(md, decisionMaker);
		if(d_version < Version.VER_0110.num) modified |= generatePre110Elements(md);
		if(d_version < Version.VER_0111.num) modified |= reorganizePre111UV(md);
		if(d_version < Version.VER_0114.num) modified |= generatePre114Elements(md);
		if(d_version < Version.VER_0116.num) {
			modified |= generatePre116Elements(md);
			modified |= fixOccProfileRefs(md);
		}
		if(d_version < Version.VER_0123.num) modified |= generatePre123Elements(md);
		// Runs for every file version; it only adds warnings and always returns false, so overlaps
		// never mark the model as modified.
		modified |= warnPre112OverlappingRooms(md);
		if(d_version < Version.VER_0119.num) modified |= convertPre119AssistedEvac(md);
		if(d_version < Version.VER_0126.num) modified |= fixPre126SelectionModel(md);
		if(d_version < Version.VER_0127.num) modified |= fixPre127ElevatorDoors(md);
		if(d_version < Version.VER_0128.num) modified |= fixPre128OccSources(md);
		if(d_version < Version.VER_0129.num) modified |= fixPre129Selection(md);
		if(d_version < Version.VER_0130.num) modified |= fixDoorsNullBoundary(md);
		if(d_version < Version.VER_0131.num) {
			modified |= fixOccProfileMinSqueezeFactor(md);
			fixOccProfileReduceGeomDiam(md);
		}
		if(d_version < Version.VER_0134.num) modified |= generateBehaviorColors(md);
		// May throw CancellationException from the decision callback, which ends readModel without
		// returning a model.
		if(d_version < Version.VER_0139.num) { modified |= promptPre139SocialDistancing(md, decisionMaker); }
		if(d_version < Version.VER_0145.num) modified |= fixPre145ElevatorInitRoom(md);
		if(d_version < Version.VER_0146.num) modified |= addPre146MissingTerminalActions(md);
		if(d_version < Version.VER_0150.num) modified |= handlePre0150VelInSmoke(md);
		if(d_version < Version.VER_0152.num) modified |= addPre0152Blockages(md);
		if(d_version < Version.VER_0153.num) modified |= regeneratePre0153ResultsIds(md);
		if(d_version < Version.VER_0156.num) modified |= convertSmvPathToRelative(md);
		if(d_version < Version.VER_0158.num) modified |= warnPre0158CongestionCalculation(md);
		if(d_version < Version.VER_0168.num) modified |= upgradePre168Tags(md);
		if(d_version < Version.VER_0169.num) modified |= fixPre169InfiniteUrnZeroWeights(md);
		if(d_version < Version.VER_0170.num) modified |= upgradePre170Tags(md);
		if(d_version < Version.VER_171.num) modified |= convertPre171QueueFilters(md);
		// Gated on VER_0174 exactly, not on older files.
		if(d_version == Version.VER_0174.num) modified |= fixPhantomRefs(md);
		// Placed after all conversions so rooms queued by any earlier step or by addPre152Room are
		// cleaned in one pass.
		modified |= cleanupRooms(md);
		// These four checks only add warnings or fix data-file links; none of them contributes to
		// the modified flag.
		checkForCustomScripts(md);
		checkForTours(md);
		checkForMeasurementRegions(md);
		checkSmvFileLink(md);
		// Outside development builds, two simulation parameters are forced back to their defaults;
		// only the time step change adds a warning, and only when the stored value differed from
		// the default.
		if(!MerlinApp.isDev()) {
			expungeOldProperty(md, Collections.singleton(md.simParams), SimParams.SHOW_RUNTIME_VIS);
			
			if(expungeOldProperty(md, Collections.singleton(md.simParams), SimParams.DT_SIM)) {
				d_warnings.addWarning(new Warning(
					Intl.intl("Manually setting the simulator's Time Step Size is no longer supported."),
					Intl.intl("A default simulator time step will be applied.")));
			}
		}
		// Runs last so it sees the final parameter values; it throws a RuntimeException when a
		// stored value matches neither unit system.
		localizePersUnits(md);
		// Set after all steps so one flag reports any change made during loading.
		md.modified = modified;
		
		return md;
	}

    /**
     * Resets the property to its default on each object whose value differs, and, for display
     * properties, also asks the scenarios to drop references to it; returns true when either
     * changed something, e.g. a non-default value on the single SimParams object yields true.
     */
    private static <PropT> boolean expungeOldProperty(MerlinData md, Collection<? extends IMerlinObj> objs, TypedProp<PropT> propToRemove) {
        boolean isChanged = false;
        for (IMerlinObj obj : objs) {
            // Objects.equals lets null values and defaults compare without a null check.
            if (!Objects.equals(obj.get(propToRemove), propToRemove.defVal)) {
                obj.set(propToRemove, propToRemove.defVal);
                isChanged = true;
            }
        }
        if (propToRemove instanceof IDisplayProp<?> dp) isChanged |= md.scenarios.purgeLegacyPropReferences(md, objs, dp);
        return isChanged;
    }


	private void addWarning(String warning, String actionTaken) {
		d_warnings.addWarning(new Warning(warning, actionTaken));
	}

	/**
	 * Returns false immediately when no room was queued; otherwise each room's model is cleaned
	 * and replaced, and the result is true when at least one cleanup returned a different Model
	 * instance.
	 */
	private boolean cleanupRooms(MerlinData md) {
		if(d_roomsNeedingCleanup.isEmpty()) return false;
		
		// create a second md to ensure that it doesn't mess up
		// the original loaded md topology (could happen from cleaning up a room twice)
		MerlinData tempmd = new MerlinData(false);
		// The temporary model is loaded from md and its topology is rebuilt before any room is
		// cleaned, so the cleanup runs while that topology is in place.
		tempmd.loadFrom(md);
		tempmd.updateTopology();
		
		boolean modified = false;
		for(EgressRoom room : d_roomsNeedingCleanup) {
			Model m = room.cleanup(room.getModel());
			// Compared by identity: a cleanup that returns the same Model object counts as no
			// change.
			modified |= m != room.getModel();
			room.setModel(m);
		}
		
		// clear temp md to prevent memory leaks
		tempmd.loadFrom(new MerlinData(false));
		
		return modified;
	}
	
	/*
	 * Check doors and stairs for invalid geometry. Invalid doors are made valid, invalid stairs are deleted,
	 * and a warning lists the affected objects.
	 */
	private boolean checkPre7DoorsAndStairs(MerlinData md) {
		// Names of fixed doors and removed stairs are gathered so one warning can list them all.
		List<String> invalidObjs = new ArrayList<>();
		
		// check doors
		for(EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
			if(!door.getDoorGeom().isValid()) {
				door.makeGeomValid();
				invalidObjs.add(door.getName());
			}
		}
		
		// check stairs
		List<EgressStair> stairsToDel = new ArrayList<>();
		// Invalid stairs are only collected here; removal happens in a separate loop so the
		// collection being iterated is not changed underneath it.
		for(EgressStair stair : md.floors.getDeepMembers(EgressStair.class)) {
			if(!stair.getStairGeom().isValid()) {
				// can't fix - delete
				stairsToDel.add(stair);
				invalidObjs.add(stair.getName());
			} 
		}
		
		// delete bad stair geometry
		for(EgressStair stair : stairsToDel) {
			// A stair whose parent is not found is left in place, but its name still appears in
			// the warning.
			Composite<?> parent = findParent(md.floors, stair);
			if(parent != null) parent.remove(stair);
		}

		// if any invalid doors/stairs were detected...
		if(!invalidObjs.isEmpty()) {
			// Joins the names with ", "; for ["Door 1", "Stair 2"] the result is "Door 1, Stair
			// 2".
			String invalidObjsStr = "";
			for(int m = 0; m < invalidObjs.size(); m++) {
				if(m > 0) invalidObjsStr += ", ";
				invalidObjsStr += invalidObjs.get(m);
			}
			
			String m = String.format( Intl.intl("Some objects had invalid geometry: %s"), invalidObjsStr);
			String a = Intl.intl("These objects may have been deleted.  Please check.");				
			d_warnings.addWarning(new Warning(m, a));		
			// Returns true whenever any door or stair was invalid, because fixing or deleting them
			// changed the model.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Depth-first search from group: returns the first composite that directly contains the stair,
	 * or null when no composite under group holds it.
	 */
	private Composite<?> findParent(Composite<?> group, EgressStair stair) {
		if(group.contains(stair)) return group;
		
		Collection<Composite> childGroups = group.getMembers(Composite.class);
		for(Composite<?> childGroup : childGroups) {
			Composite<?> parent = findParent(childGroup, stair);
			if(parent != null) return parent;
		}
		
		return null;
	}
	
	/* fix exit references, which MUST be here in order for everything else to work after file load */
	private void correctPre0009LegacyRefs(MerlinData md) {
		// Maps each agent's legacy pre-0009 exit to the door that resolveObject converted it into,
		// for createPre17Behaviors to turn into a behavior later.
		for(EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			// must call regardless, to clear out reference
			Object exit = agent.getAndClearPre9ExitObj();
		
			// Exit objects of any other type are dropped; those agents get no entry and later fall
			// back to an empty exit set.
			if(exit instanceof merlin.legacy.v0009.EgressDoor) {
				// The lookup relies on resolveObject having recorded every legacy door it
				// converted; the assert marks a door that was never converted.
				EgressDoor cdoor = d_pre0009ConvertedDoors.get(exit);
				assert(cdoor != null);
				// The single converted door becomes the agent's only exit.
				d_pre17AgentExitMap.put(agent, Collections.singleton(cdoor));
			}
		}
	}
	
	/**
	 * Moves raster images and imported geometry out of the floors into sceneGeom, rebuilding their
	 * group chains there, and then deletes the groups the moves left empty. Returns true, and adds
	 * one warning, only when something was moved.
	 */
	private boolean reorganizePre16Data(MerlinData md) {
		// groups that are already empty are kept
		Set<Composite<? extends IMerlinObj>> nonDelGroups = findEmptyGroups(md.floors);
		// Floors are added to the keep set as well, so a floor emptied by the moves is not
		// deleted.
		nonDelGroups.addAll(md.floors.getMembers(Floor.class)); // this one can have 0 members
		
		// The parent map is built before anything moves, so lookups below reflect the original
		// placement even after earlier items have been removed.
		MerlinHierarchy hierarchy = constructHierarchy(md.floors);
		
		// move all images to sceneGeom
		List<RasterImage> moveImages = new ArrayList<RasterImage>(md.floors.getDeepMembers(RasterImage.class));
		// The image group is created only when there are images, and it is inserted at index 0 of
		// sceneGeom.
		if(!moveImages.isEmpty()) {
			// put in image group at top of sceneGeom
            ImageGroup ig = new ImageGroup();
			md.sceneGeom.insert(Arrays.asList(ig), 0);
			
			for(RasterImage image : moveImages) {
				// The hierarchy records each image's original parent, which is the group it is
				// removed from.
				Composite<?> parent = (Composite<?>)hierarchy.getParent(image);
				parent.remove(image);
				ig.add(image);
			}
		}
		
		// move all geoms to sceneGeom
		Map<Composite<?>, Composite<?>> groupMap = new IdentityHashMap<Composite<?>, Composite<?>>();
		// groupMap maps each original floor group to its copy under sceneGeom, so geoms that
		// shared a group stay together after the move.
		List<ImportedGeom> moveGeom = new ArrayList<ImportedGeom>(md.floors.getDeepMembers(ImportedGeom.class));
		for(ImportedGeom geom : moveGeom) {
			Object path[] = hierarchy.getPath(geom);
			Composite<?> moveGroup;
			// path[0] = root, path[1] = floor, ... path[N - 1] = this geom, path[N - 2] = parent group of this geom
			if(path.length <= 2) continue;
			
			assert(path[0] == md.floors && path[1] instanceof Floor);
			// Drops the root, the floor and the geom itself, leaving only the intermediate groups;
			// for a path [floors, Floor 1, Group A, geom] the geom is moved into a copy of Group A
			// under sceneGeom, and a geom lying directly in a floor has an empty chain and goes
			// into sceneGeom itself.
			Object relpath[] = Arrays.copyOfRange(path, 2, path.length - 1);
			moveGroup = copyGroups(relpath, md.sceneGeom, groupMap);
			
			((Composite<?>)path[path.length - 2]).remove(geom);
			moveGroup.add(geom);
		}	
		
		// remove empty floors and then any other empty groups
		delEmptyGroups(md.floors, nonDelGroups);
		
		// When nothing moved, the empty-group deletion above is still applied, but the step
		// reports no change and adds no warning.
		if(moveImages.isEmpty() && moveGeom.isEmpty()) return false;
		
		d_warnings.addWarning(new Warning(Intl.intl("All imported data is now stored in the \"Imported Geometry\" group."),
				Intl.intl("Imported data and background images have been moved.")));
		return true;
	}
	
	/**
	 * Walks the chain from outermost to innermost group, creating a GeomComposite with the same
	 * name under the current target when none has been made for that group yet, and returns the
	 * innermost copy; an empty chain returns target unchanged.
	 */
	private static Composite<?> copyGroups(Object groups[], Composite<?> target, Map<Composite<?>, Composite<?>> groupMap) {
		for(Object group : groups) {
			Composite<?> comp = (Composite<?>)group;
			
			// Reusing the copy from groupMap keeps a second geom from the same group from creating
			// a duplicate group.
			Composite<?> newGroup = groupMap.get(comp);
			if(newGroup == null) {
				newGroup = new GeomComposite<>(comp.getName());
				groupMap.put(comp, newGroup);
				target.add(newGroup);
			}
			target = newGroup;
		}
		return target;
	}
	
	/**
	 * Returns a parent map covering every member at every depth under root.
	 */
	private static MerlinHierarchy constructHierarchy(Composite<?> root) {
		MerlinHierarchy hierarchy = new MerlinHierarchy();
		constructHierarchy(root, hierarchy);
		return hierarchy;
	}

	/**
	 * Registers root's direct members under root, then recurses into each child composite, so
	 * every object is recorded with its immediate parent.
	 */
	private static void constructHierarchy(Composite<? extends IMerlinObj> root, MerlinHierarchy hierarchy) {
		hierarchy.addAllToHierarchy(root, root.getMembers());
		for(Composite<? extends IMerlinObj> obj : root.getMembers(Composite.class))
			constructHierarchy(obj, hierarchy);
	}
	
	/** delete all empty groups, *except* ones in nonDelGroups */
	private static void delEmptyGroups(Composite<? extends IMerlinObj> group, Set<Composite<? extends IMerlinObj>> nonDelGroups) {
		// Groups to delete are gathered first and removed after the loop, so the member list being
		// iterated is not changed during iteration.
		List<Composite<?>> delGroups = new ArrayList<>();
		for(Composite<?> childGroup : group.getMembers(Composite.class)) {
			// Recursion runs before the emptiness test, so a group whose only children were empty
			// groups becomes empty and is deleted in the same pass.
			delEmptyGroups(childGroup, nonDelGroups);
			if(childGroup.isEmpty() && !nonDelGroups.contains(childGroup))
				delGroups.add(childGroup);
		}
		for(Composite<?> delGroup : delGroups) group.remove(delGroup);
	}
	
	/**
	 * Only deep members are examined, so root itself is never in the returned set even when empty.
	 */
	private static Set<Composite<? extends IMerlinObj>> findEmptyGroups(Composite<? extends IMerlinObj> root) {
		Set<Composite<? extends IMerlinObj>> empty = new LinkedIdentityHashSet<>();
		for(Composite<? extends IMerlinObj> group : root.getDeepMembers(Composite.class))
			if(group.isEmpty()) empty.add(group);
		return empty;
	}
	
	
	/** create behaviors from the pre-0017 agent exits and initial delays */
	private void createPre17Behaviors(MerlinData md) {
		// From VER_0009 on, exits are stored on the agents and are read here; older files had
		// their exits recorded by correctPre0009LegacyRefs instead.
		if(d_version >= Version.VER_0009.num) {
			// fill in the exits for the pre17AgentExitMap
			for(EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
				Set<EgressDoor> exits = agent.getAndClearPre17Exits();
				d_pre17AgentExitMap.put(agent, exits);
			}
		}
		
		// Existing behaviors are indexed by exits and initial delay, so an agent whose combination
		// matches reuses that behavior instead of getting a new one.
		Map<BehaviorKey, Behavior> map = new HashMap<>();
		for(Behavior behavior : md.behaviors.getDeepMembers(Behavior.class)) {
			// The key uses the exits of the last GotoExits action found, since each one overwrites
			// the previous value; a behavior without one gets an empty exit set.
			Set<EgressDoor> exits = Collections.emptySet();
			for(GotoExits ge : behavior.flatten(GotoExits.class))
				exits = ge.get(GotoExits.PROP_EXITS);
			BehaviorKey bk = new BehaviorKey(exits, behavior.getInitialDelay());			
			// When two behaviors share a key, the first one encountered is the one agents get.
			map.putIfAbsent(bk, behavior);
		}
		// A fixed seed gives new behaviors the same colors on each load of the same file.
		Random crand = new Random(2851616818L);
		for(EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			Set<EgressDoor> exits = d_pre17AgentExitMap.get(agent);
			// Agents without recorded exits get an empty set, which produces a "Goto Any Exit"
			// behavior.
			if(exits == null) exits = Collections.EMPTY_SET;

			// The delay is read from the legacy profile property, which convertPre26Profiles
			// removes later in readModel; this step must therefore run first.
			ICurve iniDelay = agent.getProfile().retrieveProfileValue(
					merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY, true);
			BehaviorKey bk = new BehaviorKey(exits, (IDistributedVal<UnitDouble>)iniDelay);
			Behavior behavior = map.get(bk);
			
			if(behavior == null) {
				String name;
				if(exits.isEmpty()) name = Intl.intl("Goto Any Exit");
				else if(exits.size() == 1) name = String.format(
					Intl.intl("Goto %s"),
					exits.iterator().next().getName()
				);
				else name = Intl.intl("Goto Exits");

				// A new behavior goes into the lookup map as well as into md.behaviors, so later
				// agents with the same exits and delay share it.
				behavior = new Behavior(name, (IDistributedVal<UnitDouble>)iniDelay, new GotoExits(exits));
				behavior.setColor(MerlinUtil.newRandomOccColor(crand));
				map.put(bk, behavior);
				md.behaviors.add(behavior);
			}
			agent.setBehavior(behavior);
		}
	}
	
	/**
	 * Moves the alpha channel from each egress component's color into its opacity; for an RGBA
	 * color of (1, 0, 0, 0.5) the component becomes opaque red with opacity 0.5, and a null color
	 * leaves the color unset with opacity 1.
	 */
	private void convertPre25Transparency(MerlinData md) {
		Composite<?> groups[] = new Composite<?>[] {md.floors, md.elevators};
		for(Composite<? extends IMerlinObj> group : groups) {
			// One buffer is reused for every component; getComponents fills all four entries each
			// time.
			float comps[] = new float[4];
			for(IEgressComp comp : group.getDeepMembers(IEgressComp.class)) {
				Color c = comp.getColor();
				float alpha = 1;
				if(c != null) {
					c.getComponents(comps);
					alpha = comps[3];
					// The opaque replacement color is fetched through ColorPool rather than kept
					// as a new instance.
					comp.setColor(ColorPool.get(new Color(comps[0], comps[1], comps[2])));
				}
				comp.setOpacity(alpha);				
			}
		}
	}
	
	private void convertPre26Profiles(MerlinData md) {
		
		// must do this BEFORE removing custom values from the profile
		for(OccProfile prof : md.profiles.getDeepMembers(OccProfile.class))
			prof.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		// Agents' own profiles carry the same legacy property and are cleared too, so the copies
		// made below do not carry it over.
		for(EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile profile = agent.getProfile();
			profile.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		}
		
		// Every agent ends with a new profile derived from a parent profile that exists in the
		// model; the existing assert expects legacy agent profiles to have no parent yet.
		for(EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile oldProfile = agent.getProfile();
			assert(oldProfile.getProfParent() == null);
			
			if(md.profiles.containsDeep(oldProfile)) { 
				// the profile is already in the model, derive from it
				agent.setProfile(new OccProfile(oldProfile));
				continue;
			}
			
			// Otherwise the closest model profile becomes the parent, and only the four listed
			// properties are copied from the old profile.
			OccProfile bestMatch = getBestPre26ProfileMatch(md, agent, oldProfile);
				
			OccProfile newProfile = new OccProfile(bestMatch);
			
			for(ProfileProps.Prop prop : PRE26_CUSTOM_PROFILE_PROPS) {
				Object val = oldProfile.get(prop);
				
				// Distributed values are sampled with the agent's own seeds and stored back as a
				// profile value, so the agent keeps the value it had rather than the whole
				// distribution.
				if(prop instanceof IProfilePropDist) {
					IProfilePropDist dprop = (IProfilePropDist)prop;
					val = oldProfile.toOccValue(dprop, agent.getProfileSeed(), agent.getOrientSeed());
					newProfile.set(prop, dprop.toProfileValue(val));
				}
				else newProfile.set(prop, val);
			}
			agent.setProfile(newProfile);
		}
	}
	/**
	 * The four properties a pre-26 agent could customize; they are used both for choosing the best
	 * parent and for copying values onto the new profile.
	 */
	private final static ProfileProps.Prop<?,?> PRE26_CUSTOM_PROFILE_PROPS[] = new ProfileProps.Prop<?,?>[] {
			OccProfile.PROP_COLOR, OccProfile.PROP_DIAMETER, OccProfile.PROP_MAXVEL, OccProfile.PROP_OCCMODEL
	};
	
	/**
	 * With exactly one profile it is returned without comparison. Otherwise the profile matching
	 * the most of the four properties wins; the strict > keeps the earliest profile on ties, and
	 * the starting value of -1 ensures a profile with zero matches is still chosen. With no
	 * profiles at all the result is null.
	 */
	private static OccProfile getBestPre26ProfileMatch(MerlinData md, EgressAgent agent, OccProfile agentProf) {
		Collection<OccProfile> available = md.profiles.getDeepMembers(OccProfile.class);
		if(available.size() == 1)
			return available.iterator().next();
		
		// an exact match should contain all 4 props
		int mostMatches = -1;
		OccProfile bestMatch = null;
		for(OccProfile base : md.profiles.getDeepMembers(OccProfile.class)) {
			int numMatches = 0;
			for(ProfileProps.Prop<?, ?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
				if(isMatch(agent, agentProf, base, prop))
					numMatches++;
			}
			if(numMatches > mostMatches) {
				mostMatches = numMatches;
				bestMatch = base;
			}
		}
		return bestMatch;
	}
	
	/**
	 * Exact equality counts first; for distributed properties two different distributions still
	 * match when they yield equal values for this agent's profile and orientation seeds.
	 */
	private static boolean isMatch(EgressAgent agent, OccProfile agentProf, OccProfile baseProf, ProfileProps.Prop prop) {
		Object agentVal = agentProf.get(prop);
		Object baseVal = baseProf.get(prop);
		// first look for an exact match
		if(agentVal.equals(baseVal)) return true;
		if(prop instanceof IProfilePropDist) {
			// for distributed property, compare the values both would produce for this agent
			IProfilePropDist dprop = (IProfilePropDist)prop;
			assert(baseVal instanceof IDistributedVal);
			// Both profiles are sampled with the same two seeds so the comparison reflects what
			// this particular agent would actually get.
			Object v1 = agentProf.toOccValue(dprop, agent.getProfileSeed(), agent.getOrientSeed());
			Object v2 = baseProf.toOccValue(dprop, agent.getProfileSeed(), agent.getOrientSeed());
			if(v1.equals(v2)) return true;
		}
		return false;
	}
	
	/**
	 * Always overwrites the steering flow rate; returns true, with a warning, only when inertia
	 * had to be turned on or collision handling forced a switch to steering mode.
	 */
	private boolean convertPre29SimParams(MerlinData md) {
		SimParams sp = md.simParams;
		
		// steering now uses SFPE, so the max flow rate is set to the SFPE maximum
		sp.set(SimParams.SPECIFIC_FLOW_STEERING, SIUS.newud(1.32, 12));
		
		// check for compatibility
		if(sp.get(SimParams.REACTIVE_STEERING).booleanValue()) {		
			// Door queues are turned off for steering mode without a warning or a change flag.
			sp.set(SimParams.USE_DOOR_QUEUES, false);
			
			if(!sp.get(SimParams.INERTIA)) {
				sp.set(SimParams.INERTIA, true);
				
				addWarning(
					Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off."),
					Intl.intl("Inertia is turned on.")
				);
				return true;
			}
		}
		else if(sp.get(SimParams.HANDLE_COLLISIONS)) {
			// Collision handling in the other mode is replaced by steering mode with inertia on.
			addWarning(
				Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode."),
				Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates.")
			);
			sp.set(SimParams.REACTIVE_STEERING, true);
			sp.set(SimParams.INERTIA, true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces legacy DefMaterial attributes on imported geometry with the model's Material
	 * objects, then converts each Material's attributes into the current form. The map must be
	 * built first, keyed by the legacy attribute objects, because the final loop replaces exactly
	 * those keys.
	 */
	private void correctPre32Materials(MerlinData md) {
		Map<IMaterial, Material> matMap = new LinkedIdentityHashMap<>();
		// Only materials whose attributes are legacy DefMaterial objects enter the map, and they
		// are keyed by identity.
		for(Material mat : md.materials.flatten(Material.class)) {
			if(mat.getAttributes() instanceof DefMaterial) matMap.put((DefMaterial)mat.getAttributes(), mat);
		}
		
		for(ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
			int numPrims = ig.getGeom().getNumPrims(7);
			PropsBuilder pbuilder = new PropsBuilder();
			IPropsSrc props = ig.getDisplayProps();
			int ucount, offset = 0;
			// Walks the primitive properties in runs of equal values: with 10 primitives whose
			// first 4 share one value, the builder gets (props, 4), offset moves to 4, and the
			// next run starts there.
			while(offset < numPrims) {
				IPrimProps pprops = props.get(offset);
				if(pprops.getMaterial() != null) {
					IMaterial mat = pprops.getMaterial();
					assert(mat instanceof DefMaterial);
					// Each legacy material is swapped for the Material that held it; the assert
					// marks a material that no Material held.
					mat = matMap.get(mat);
					assert(mat != null);
					pprops = pprops.setMaterial(mat);
				}
				ucount = props.getUniformCount(offset, numPrims - offset);
				pbuilder.add(pprops, ucount);
				offset += ucount;
			}
			// The rebuilt properties replace the old ones, even for geometry whose primitives had
			// no material.
			ig.setDisplayProps(pbuilder.finalizeProps());
		}
		
		for(Material mat : matMap.values()) {
			IMatAttrs attrs = mat.getAttributes();
			// Done after all geometry has been rewritten, since the geometry lookup above needed
			// the legacy attributes as map keys.
			attrs = ((DefMaterial)attrs).toMatAttrs();
			mat.setAttributes(attrs);
		}
	}
	
	/**
	 * Recomputes every face plane of each room; a room where a plane really changed has its face
	 * orientation corrected and raises a warning.
	 */
	private boolean fixPre102FacePlanes(MerlinData md) {
		for(EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Model model = room.getModel();
			
			// check for discrepancy between saved and calculated plane
			boolean modified = false;
			for(Face face : model.getFaces()) {
				// The stored plane is kept so it can be compared with the recomputed one and
				// restored if they agree.
				Plane3d oldPlane = face.plane;
				
				face.calcPlane();
				
				// Within 1e-9 the old plane object is put back, so faces that only differ by
				// rounding keep their stored plane.
				if(oldPlane.epsilonEquals(face.plane, 1e-9))
					// doesn't need to be corrected
					face.plane = oldPlane;
				else {
					modified = true;
					LOGGER.log(Level.WARNING, String.format("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n",
						room.getName(), oldPlane, face.plane));
				}
			}
			
			if(modified) {
				// fix face orientations to match new face planes
				if(RoomUtil.ensureProperFaceOrient(model)) {
					// The corrected model is set back on the room so the room registers the
					// change.
					room.setModel(model); // replace

					String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have caused occupants to be omitted from the simulation."),
							room.getName());
					String fix = Intl.intl("Fixed the room's geometry.");
					d_warnings.addWarning(new Warning(msg, fix));
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks each room's face orientation and, on the first room that needs correction, replaces
	 * its model, adds a warning and returns true.
	 */
	private boolean fixPre103FaceOrients(MerlinData md) {
		for(EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Model model = room.getModel();

			if(RoomUtil.ensureProperFaceOrient(model)) {
				room.setModel(model); // replace

				String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have prevented occupants from moving through one-way doors properly."),
						room.getName());
				String fix = Intl.intl("Fixed the room's geometry.");
				d_warnings.addWarning(new Warning(msg, fix));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores two simulation parameters in the unit system whose conversion leaves the stored
	 * number unchanged, trying the English units first; a value that fits neither system aborts
	 * the load with a RuntimeException.
	 */
	private void localizePersUnits(MerlinData md) {
		QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>> fix = (name, unit, getter, setter) -> {
			UnitDouble old = getter.get();
			// keep whichever unit system converts without changing the stored value
			UnitDouble si = old.convert(SIUS.unit(unit));
			UnitDouble en = old.convert(EnglishUS.unit(unit));
			
			// Exact double comparison: conversion to the unit the value is already stored in
			// returns the same number, while conversion to the other system changes it.
			if(old.getValueNoUnit() == en.getValueNoUnit())
				setter.accept(en);
			else if(old.getValueNoUnit() == si.getValueNoUnit())
				setter.accept(si);
			else
				throw new RuntimeException(String.format("Unable to localize %s: %s", name, old.getUnit().toString()));
		};

		
		// The integer unit codes are handed to SIUS.unit and EnglishUS.unit as they stand.
		fix.accept("simParams.specificFlowSteering", 12, () -> md.simParams.get(SimParams.SPECIFIC_FLOW_STEERING), v -> md.simParams.set(SimParams.SPECIFIC_FLOW_STEERING, v));
		fix.accept("simParams.densityMax", 3, () -> md.simParams.get(SimParams.DENSITY_MAX), v -> md.simParams.set(SimParams.DENSITY_MAX, v));
	}
	/**
	 * Four-argument counterpart of BiConsumer, used only for the localizing lambda above.
	 */
	private interface QuadConsumer<T1, T2, T3, T4> {
		public void accept(T1 name, T2 unit, T3 getter, T4 setter);
	}
	
	/**
	 * The type parameter ties each value to its property's type at compile time, even though the
	 * map itself is untyped.
	 */
	private static <T> void putPre104(Map<TypedProp<?>, Object> map, TypedProp<T> prop, T val) {map.put(prop, val);}
	
	/**
	 * For each profile and each property in the table of pre-0104 defaults, a property that is
	 * inherited or still equal to the old default is either removed locally so the new default
	 * applies, or pinned locally to the old default. Only removals count as changes.
	 */
	private boolean decidePre104Defaults(MerlinData md, DecisionMaker decisions) {
		// pre-0104 defaults; profiles that still use them may switch to the new defaults
		Map<TypedProp<?>, Object> oldDefaults = new LinkedIdentityHashMap<>();
		putPre104(
			oldDefaults, OccProfile.PROP_SPACING, 
			new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST, new ConstantCurve(new UnitDouble(1.0, NonSI.FOOT)))
		);
		putPre104(
			oldDefaults, OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve(new UnitDouble(0, SI.METER))
		);
		putPre104(
			oldDefaults, OccProfile.PROP_FUNDAMENTAL, 
			new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(SIUS.newud(0.0, 3), new UnitDouble(1, Unit.ONE)), new PiecewiseFunction1d.Entry(SIUS.newud(1.0, 3), new UnitDouble(1, Unit.ONE)))
		);
		
		// check each profile to see if it matches an old default
		Boolean useNewDefault = null;
		// null means the decision has not been requested yet, so the callback runs at most once,
		// and only when some profile actually needs it.
		boolean modified = false;
		for(OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			for(Map.Entry<TypedProp<?>, Object> entry : oldDefaults.entrySet()) {
				TypedProp key = entry.getKey();
				Object oldDefault = entry.getValue();
				// An inherited property counts as a match as well, because such a profile would
				// otherwise pick up whichever default is currently in effect.
				if(!profile.isDefinedLocally(key) || Objects.equals(profile.get(key), oldDefault)) {
					// Later profiles reuse the cached answer, so the decision applies to the whole
					// model.
					if(useNewDefault == null) useNewDefault = decisions.pre104UseNewDefaults.getAsBoolean();
					if(useNewDefault) {
						profile.remove(key);
						modified = true;
					}
					else 
						profile.set(key, oldDefault);
				}
			}
		}
		return modified;
	}
	
	/**
	 * Generates crease elements for each imported geometry from its facet orientation and applies
	 * them to the geometry node; returns true when any node was replaced.
	 */
	private boolean generatePre110Elements(MerlinData md) {
		Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
		if(importedGeom.isEmpty()) return false;
		
		LOGGER.log(Level.FINE, "Generating creases for imported geometry...");
		theTimer timer = new theTimer();
		boolean modified = false;
		// Leaf nodes that share the same local geometry share one crease generator, and the map's
		// insertion order follows the order of the geometries.
		Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();
		for(ImportedGeom ig : importedGeom) {
			IGeomNode node = ig.getGeom();
			IElemSource<Boolean> creaseSrc;
			// Non-leaf nodes, and nodes whose local geometry is the shared empty instance, are
			// flattened and get a fresh generator instead.
			if(node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf()) {
				// reuse the generators if the geoms are the same
				creaseSrc = creases.computeIfAbsent(node.getLocalGeom(), 
					g->Elements.generateCreasesFromFacets(g, (IElemSource)node.getLocalElements().get(Elements.ORIENT))
				);
			}
			else {
				// not leaf: create a new generator with the node's flattened elements
				IGeomNode fnode = node.flatten(2);				
				creaseSrc = Elements.generateCreasesFromFacets(
					fnode.getLocalGeom(), (IElemSource)fnode.getLocalElements().get(Elements.ORIENT)
				);
			}
			// When every edge is a crease, the geometry is left unchanged and does not count as
			// modified.
			if(creaseSrc == Elements.ALL_CREASE) continue;
			
			IGeomNode newNode = node.applyElements(Elements.CREASE, 
				(pix, oldCrease)->creaseSrc.getPrimSource(pix)
			);
			
			// applyElements may return the same node, which does not count as a change.
			modified |= newNode != node;
			ig.setGeom(newNode);
		}
		
		LOGGER.log(Level.FINE, String.format("Creases complete (%g s)%n", timer.curr()));
		return modified;
	}
	
	/**
	 * Files before VER_0114 have neither component; both are created empty, and the step always
	 * reports a change.
	 */
	private boolean generatePre114Elements(MerlinData md) {
		md.vehicleShapes = new VehicleShapeComp();
		md.assistedEvacTeams = new AssistedEvacTeamComp();
		return true;
	}
	
	private boolean generatePre116Elements(MerlinData md) {
		md.occSources = new OccSourceObj.OccSourceComp();
		return true;
	}
	
	private boolean generatePre123Elements(MerlinData md) {
		md.occGroups = new OccGroupObj.OccGroupComp();
		md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
		return true;
	}
	
	/**
	 * Runs a topology rebuild on a temporary copy of the model with disabled elevator doors
	 * enabled for its duration, then disables them again. Returns true whenever any elevator door
	 * was disabled.
	 */
	private boolean fixPre127ElevatorDoors(MerlinData md) {
		MerlinData tempmd = new MerlinData(false);
		tempmd.loadFrom(md);
		
		List<ElevatorDoor> disabledDoors = new ArrayList<>(tempmd.elevators.flatten(
		    ElevatorDoor.class, d -> !d.isEnabled()
        ));
		// With no disabled doors, the topology is not rebuilt at all.
		if(!disabledDoors.isEmpty()) {
			// temporarily enable the disabled doors while the topology is rebuilt
			for(ElevatorDoor elevatorDoor : disabledDoors) elevatorDoor.setEnabled(true);
			tempmd.updateTopology();
			// restore the disabled state
			for(ElevatorDoor elevatorDoor : disabledDoors) elevatorDoor.setEnabled(false);
		}
		
		// drop temp md
		tempmd.loadFrom(new MerlinData(false));
		return !disabledDoors.isEmpty();
	}
	
	/**
	 * Converts each occupant source's legacy group proportion into weights of the group template
	 * urn. With a proportion of 25% and template weights {A: 2, B: 1}, the new urn holds A 0.5, B
	 * 0.25 and the no-group type 0.75. Always reports a change.
	 */
	private boolean fixPre128OccSources(MerlinData md) {
		// The no-group type must exist before any source can reference it below.
		md.occGroupTypes.initNoGroupType();
		
		// A local definition of the legacy property, keyed by its stored name, so its value can be
		// pulled out of each source.
		TypedProp<UnitDouble> PROP_GROUP_PROPORTION = TypedProps.build(
    		"OccGroupObj.SLOWDOWN_TIME", UnitDouble.class, new UnitDouble(0, NonSI.PERCENT)
    	).attrToProp();
		
		for(OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			// Reading also removes the value from the source; percent is converted to a fraction,
			// so 25% becomes 0.25.
			double groupProportion = 0.01 * source.removeLegacyValue(PROP_GROUP_PROPORTION).get(NonSI.PERCENT);
			
			// use no group if no group proportion
			if(!theUtil.gt0(groupProportion, 1e-6)) {
				// Proportions not above 0 within a 1e-6 tolerance give a source that always picks
				// the no-group type.
				source.set(
					OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
					UrnUtil.newUrn(Collections.singletonMap(md.occGroupTypes.NO_GROUP_TYPE, 1.0))
				);
				continue;
			}
			
			// calculate new weights to actively partition populations between groups
			Map<OccGroupTypeObj, Double> groupTemplates = source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
			// Identity map so distinct group types with equal contents keep separate weights.
			Map<OccGroupTypeObj, Double> newGroupTemplates = new IdentityHashMap<>(groupTemplates.size());
			
			groupTemplates.forEach((k,v)->newGroupTemplates.put(k, v * groupProportion));
			// The remaining share goes to the no-group type; weights are not renormalized here.
			newGroupTemplates.put(md.occGroupTypes.NO_GROUP_TYPE, 1 - groupProportion);
			
			source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newGroupTemplates));
		}
		
		return true;
	}
	
	/**
	 * Deselects selected objects that are not deep members of any top-level composite of the
	 * model; returns true when anything was deselected.
	 */
	private boolean fixPre129Selection(MerlinData md) {
	    IFilteredCollection<IMerlinObj> selectedObjs = md.selection.flatten(IMerlinObj.class);
	    Collection<? extends IMerlinObj> composites = md.getChildren();
	    
	    // look for objects selected that aren't found anywhere in the root of the simulation data
	    Set<IMerlinObj> toDeselect = new HashSet<>();
	    for(IMerlinObj obj : selectedObjs) {
	    	boolean exists = false;
	        for(IMerlinObj composite : composites) {
	            // Non-composite children of the model cannot contain anything and are skipped.
	            if(composite instanceof Composite && ((Composite<?>)composite).containsDeep(obj)) {
	                exists = true;
	                break;
	            }
	        }
	        
	        if(!exists) toDeselect.add(obj);
	    }
	    
	    // Deselection happens after the scan, so the selection is not changed while it is being
	    // iterated.
	    md.selection.deselectAll(toDeselect);
	    return !toDeselect.isEmpty();
	}
	
	/**
	 * Gives each door with a null boundary a zero-length boundary at the midpoint of its first
	 * edge, rebuilding its geometry with all other fields kept, and warns for each door.
	 */
	private boolean fixDoorsNullBoundary(MerlinData md) {
		boolean modified = false;
		for(EgressDoor door : md.floors.flatten(EgressDoor.class)) {
			Point3d bounds[] = door.getBoundary();
			if(bounds == null) {
				// treat this as a collapsed boundary!
				Point3d p = door.getEdge1().getMidpoint();
				// Two separate copies are made so the two boundary points are distinct objects.
				bounds = new Point3d[] {new Point3d(p), new Point3d(p)};
				
				EgressDoor.DoorGeom geom = door.getDoorGeom();
				// Every other field of the old door geometry is passed through unchanged.
				door.setGeom(new EgressDoor.DoorGeom(geom.d_room1, geom.d_room2, geom.d_attachedEdge1, geom.d_attachedEdge2, 
						bounds, geom.d_dirVec, geom.d_allowManip), true);
				
				addWarning(
					String.format(Intl.intl("Door \"%s\" has invalid boundary."), door.getName()),
					Intl.intl("Boundary was collapsed to the middle of the door.")
				);
				modified = true;
			}
		}
		return modified;
	}
	
	/**
	 * Replaces the legacy distributed reduction factor with a constant equal to its average, first
	 * on model profiles and then on agent profiles. A profile with a non-constant distribution
	 * adds a warning; only those cases count as changes, and agent profiles never warn.
	 */
	private boolean fixOccProfileMinSqueezeFactor(MerlinData md) {
		boolean modified = false;
		// Local definition of the legacy property by its stored key name, so values saved under it
		// can be read back.
		ProfileProps.DistProp<UnitDouble, ICurve> PROP_MIN_SQUEEZE_FACTOR = OccProfile.newCurveProp(
			ProfileProps.Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087l,
			new ConstantCurve(new UnitDouble(0.7, Unit.ONE)), Intl.intl("Reduction Factor"), "", true, -1
		).attrToProp();
		
		for(OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			// Only locally defined values are converted; inherited ones follow the parent
			// profile's converted value.
			if(!prof.isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR)) continue; // if not defined, it will be default
			
			ICurve redFactor = prof.retrieveProfileValue(PROP_MIN_SQUEEZE_FACTOR, true);
			// For a constant factor of 0.7 the average is 0.7, so constants convert without loss
			// and without a warning.
			prof.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));
			
			if(!(redFactor instanceof ConstantCurve)) {
				addWarning(String.format(Intl.intl("Profile \"%s\" has distributed reduction factor, which is no longer supported."), prof.getName()),
				    Intl.intl("Reduction factor was set to the average of the distribution."));
				modified = true;
			}
		}
		
		for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			OccProfile prof = agent.getProfile();
			if(!prof.isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR)) continue; // if not defined, it will be default
			
			ICurve redFactor = prof.retrieveProfileValue(PROP_MIN_SQUEEZE_FACTOR, true);
			prof.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));
		}
		
		return modified;
	}
	
	
	/**
	 * Assigns every behavior a new color from a fixed seed, in the order flatten returns them, so
	 * the same model gets the same colors on each load; always reports a change.
	 */
	private boolean generateBehaviorColors(MerlinData md) {
		Random crand = new Random(10492479479715L);
		
		for(Behavior behavior : md.behaviors.flatten(Behavior.class))
			behavior.setColor(MerlinUtil.newRandomOccColor(crand));
		return true;
	}
	
	/**
	 * For every profile whose shape type is not POLYGON, the geometric diameter is cleared to
	 * null.
	 */
	private void fixOccProfileReduceGeomDiam(MerlinData md) {
		for(OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			if(prof.get(OccProfile.PROP_SHAPE).type.equals(VehicleShape.ShapeType.POLYGON)) continue;
			prof.set(OccProfile.PROP_GEOM_DIAMETER, null);
		}
	}
	
	/**
	 * Applies the legacy UV fix to each imported geometry's node tree; returns true when any node
	 * was replaced.
	 */
	private boolean reorganizePre111UV(MerlinData md) {
		// fix uv attribute
		boolean modified = false;
		Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
		if(importedGeom.isEmpty()) return false;
		
		// Shared across all geometries, so each distinct element set is fixed once and every node
		// that used it gets the same fixed instance.
		Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<>();
		for(ImportedGeom ig : importedGeom) {
			IGeomNode node = ig.getGeom();
			IGeomNode newNode = fixPre111NodeUV(node, elMap);
			
			modified |= newNode != node;
			ig.setGeom(newNode);
		}
		
		return modified;
	}
	
	/**
	 * Rebuilds a node tree with fixed element sets. A leaf whose elements needed no fix is
	 * returned as is; any other node is rebuilt with the new elements and its children, which are
	 * replaced only where a child itself changed.
	 */
	private static IGeomNode fixPre111NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap) {
		IPropertySet elements = node.getLocalElements();
		IPropertySet newElements = elMap.computeIfAbsent(elements, e->Elements.fixLegacy(e));
		// Nodes with children are always rebuilt, even when nothing in them changed, which is why
		// the caller compares by identity.
		if(elements == newElements && node.getChildren().isEmpty()) return node;
		elements = newElements;
		
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		
		int ix = 0;
		for(IGeomNode child : children) {
			IGeomNode newChild = fixPre111NodeUV(child, elMap);
			if(newChild != child) {
				// The child list is copied only when the first child changes; for children [a, b,
				// c] where only b changes, the copy becomes [a, b', c].
				if(newChildren == null) newChildren = new ArrayList<IGeomNode>(node.getChildren());
				newChildren.set(ix, newChild);
			}
			ix++;
		}
		
		if(newChildren != null) children = newChildren;
		// Keeps the node's local transform and geometry and combines them with the new elements
		// and children.
		return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children);
	}
	
	/**
	 * Looks for pairs of rooms that share faces, using a temporary copy of the model, and adds one
	 * warning per pair with the bounding box of the shared faces. Always returns false, so the
	 * warnings do not mark the model as modified.
	 */
	private boolean warnPre112OverlappingRooms(MerlinData md) {
		// work on a second md so the original loaded md topology isn't changed
		MerlinData tempmd = new MerlinData(false, false);
		tempmd.loadFrom(md);
		
		// Passed to the validation callback together with the check so progress can be reported
		// while the rooms are scanned.
		TaskProgress progress = new TaskProgress();
		progress.setMessage(Intl.intl("Checking for errors..."));
		
		// Insertion-ordered, so warnings come out in the order the overlaps were found.
		Map<UnorderedPair<EgressRoom, EgressRoom>, AABox> conflicts = new LinkedHashMap<>();
		// The check runs inside the callback; the conflicts map is read right after accept
		// returns.
		d_runValidationTask.accept(progress, (()->{
			Collection<EgressRoom> rooms = tempmd.floors.getDeepMembers(EgressRoom.class);
			progress.setMax(rooms.size());
			
			for(EgressRoom room : rooms) {
				progress.incrementAndCheck();
				// For each room, SubtractAction's replace map pairs candidate rooms with the rooms
				// they would be subtracted against; the integer argument is passed through as it
				// stands.
				Map<EgressRoom, List<EgressRoom>> subMap = SubtractAction.getReplaceMap(MerlinApp.getApp(), tempmd, 
					4, Arrays.asList(room)
				);
				
				for(Map.Entry<EgressRoom, List<EgressRoom>> entry1 : subMap.entrySet()) {
					EgressRoom potSubtractor = entry1.getKey();
					if(!potSubtractor.getModificationsAllowed()) continue; // prevent from duplicate of geometry reported against parent
					for(EgressRoom subtract : entry1.getValue()) {
						progress.check();
						
						// UnorderedPair makes (A, B) and (B, A) the same key, so each overlapping
						// pair is reported once.
						UnorderedPair<EgressRoom, EgressRoom> up = new UnorderedPair<>(potSubtractor, subtract);
						if(conflicts.containsKey(up)) continue; // prevent duplicates
						
					    // Only pairs with at least one common face are recorded.
					    List<Face> commonFaces = potSubtractor.haveCommonFaces(subtract.getModel(), false);
						if(commonFaces.isEmpty()) continue;
					
						// The bounds grow to cover every shared face; the warning prints the box's
						// minimum and maximum corners.
						AABox bounds = new AABox();
						for(Face f : commonFaces) bounds.add(f.getBounds());
						
						conflicts.put(up, bounds);
					}
				}
			}
		}));
		
		for(Map.Entry<UnorderedPair<EgressRoom, EgressRoom>, AABox> entry : conflicts.entrySet()) {
			d_warnings.addWarning(new Warning(guiUtil.escapeHTML(String.format(
			    Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"), 
			    entry.getKey().v1.getName(), entry.getKey().v2.getName(),
			    entry.getValue().getMin().toString(), entry.getValue().getMax().toString()
			)), Intl.intl("Manual fix recommended.")));
		}
		
		// clear temp md to prevent memory leaks
		tempmd.loadFrom(new MerlinData(false));
		
		// Only warns; any fix is left to the user.
		return false;
	}
	
	/**
	 * Replaces the legacy per-profile assisted evacuation role with behaviors. Agents who assist
	 * get behaviors that begin with an assist action for their team, and agents who need help get
	 * behaviors that begin with a wait for assistance from their teams. Occupant sources are
	 * reweighted to use the new behaviors, replaced behaviors no longer referenced by any scenario
	 * are deleted, and the new behaviors are added under unique names.
	 */
	private static boolean convertPre119AssistedEvac(MerlinData md) {
		boolean modified = false;

		// A local definition of the legacy role property by its stored key, so values saved under
		// it can be read and removed.
		ProfileProps.UnaryProp<merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE = ProfileProps.buildUnaryProp(
				ProfileProps.Group.NONE, "OccProfile.ASSISTED_EVAC_ROLE", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class,
				merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.NONE,
				Intl.intl("Assisted Evacuation Role"),
				"")
				.attrMarkGeometric()
				.attrFormatValueWithToString()
				.attrToProp();

		// Clients in the order they were found, so teams that assist everyone visit them in that
		// order.
		Set<EgressAgent> agentsNeedingAssistance = new LinkedIdentityHashSet<>();
		Map<EgressAgent, AssistedEvacTeam> assistantTeams = new LinkedIdentityHashMap<>();
		for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			// retrieve set nodes first
			boolean definedLocally = agent.getProfile().isDefinedLocally(PROP_ASSISTED_EVAC_ROLE);
			
			// Read before the removal on the next line, which would otherwise hide the value;
			// definedLocally is captured for the same reason.
			merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = agent.getProfile().retrieveProfileValue(PROP_ASSISTED_EVAC_ROLE, true);
			// remove from profile
			agent.getProfile().remove(PROP_ASSISTED_EVAC_ROLE);

			// A NONE role skips the copy below, so such agents keep no local assistance setting.
			switch(role.type) {
				case NONE: continue;
				case ASSISTING:{
					assistantTeams.put(agent, role.d_assistWithTeam);
					break;
				}
				case NEEDS_ASSISTANCE: {
					assert(role.d_requiresAssistance);
					agentsNeedingAssistance.add(agent);
					break;
				}
			}
			// copy any defined-locally effect not overridden by the assistant/needs values
			if(definedLocally) agent.getProfile().set(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn(role.d_requiresAssistance));
		}
			
		// assemble the clients and their teams
		Map<EgressAgent, Set<AssistedEvacTeam>> clientTeams = new LinkedIdentityHashMap<>();
		// Identity sets per client keep team lists in the order the teams were processed.
		Function<EgressAgent, Set<AssistedEvacTeam>> newClientTeamSet = a->new LinkedIdentityHashSet<>();
		Set<AssistedEvacTeam> assistAllTeams = new IdentityHashSet<>();

		Collection<AssistedEvacTeam> allTeams = md.assistedEvacTeams.flatten(AssistedEvacTeam.class);
		for(AssistedEvacTeam team : allTeams) {
			// All three legacy team properties are removed as they are read, so no team keeps
			// them.
			boolean assistAll = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
			AssistOccupantsOrder order = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);
			List<EgressAgent> toAssist = team.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);
			
			// A team marked to assist all serves every agent needing assistance; otherwise it
			// serves only its explicit list.
			Collection<EgressAgent> assist = assistAll ? agentsNeedingAssistance : toAssist;
			for(EgressAgent agent : assist) {
				clientTeams.computeIfAbsent(agent, newClientTeamSet).add(team);
			}
			
			// if order preference was already set, add the custom order
			if(order == AssistOccupantsOrder.INPUT_PREFERENCE)
				team.set(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, toAssist);
			
			if(assistAll) assistAllTeams.add(team);
			
			// all teams are being rewritten
			modified = true;
		}
		
		// if a client is assisted by every team, treat it like the default
		for(Set<AssistedEvacTeam> clientTeam : clientTeams.values()) {
			// A client served by every team gets an empty team set; for 3 teams and a client on
			// all 3, the set is cleared. The same rule is applied to the assist-all set just
			// below.
			if(clientTeam.size() == allTeams.size())
				clientTeam.clear(); // we'll use default behavior which covers everyone
		}
		if(assistAllTeams.size() == allTeams.size()) assistAllTeams.clear();

		// collect all replaced behaviors
		Set<Behavior> oldBehaviors = new IdentityHashSet<>();
		
		// map all new behaviors
		List<Behavior> newBehaviors = new ArrayList<>();
		// Fixed seed so the converted behaviors get the same colors on each load.
		Random crand = new Random(8688608595224859195l);
		// Builds a behavior named like the old one that starts with the assist action, then a Wait
		// for the old initial delay unless it is a constant 0, then all the old actions. The new
		// behavior is created without an initial delay because the Wait now stands in for it.
		BiFunction<Behavior, IBehaviorAction, Behavior> convertBehavior = (oldBehavior, assistAction) -> {
			IDistributedVal<UnitDouble> initDelay = oldBehavior.getInitialDelay();
			Behavior newBehavior;
			
			// if no initial delay, the wait action isn't necessary
			newBehavior = new Behavior(oldBehavior.getName());
			newBehavior.setColor(MerlinUtil.newRandomOccColor(crand));
			// The assist action comes before the Wait, so the delay applies after assistance
			// begins or completes rather than before it.
			newBehavior.add(assistAction); // place assist action first, so it's right after init delay
			if(!(
				(initDelay instanceof ConstantCurve) && 
				((ConstantCurve)initDelay).getValue().getRawValue() == 0
			))  newBehavior.add(new Wait(initDelay));
			
			// copy over previous actions
			newBehavior.addAll(oldBehavior.getMembers());
			
			// Collected here for naming and insertion into md.behaviors at the end, not added
			// right away.
			newBehaviors.add(newBehavior);
			return newBehavior;
		};
		// Keyed by (team set, old behavior), so clients with the same teams and the same old
		// behavior share one new behavior.
		Map<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> newClientBehaviors = new HashMap<>();
		Function<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> convertClientBehavior = pair -> {
			Set<AssistedEvacTeam> teams = pair.v1;
			Behavior oldBehavior = pair.v2;
			
			return convertBehavior.apply(oldBehavior, new WaitForAssistance(teams));
		};
		
		// update all the clients
		for(Map.Entry<EgressAgent, Set<AssistedEvacTeam>> entry : clientTeams.entrySet()) {
			EgressAgent agent = entry.getKey();
			
			Behavior oldBehavior = agent.getBehavior();
			// Both the client loop and the occupant source step below draw from this cache, so an
			// agent and a source with the same combination reuse one behavior.
			Behavior newBehavior = newClientBehaviors.computeIfAbsent(
					new Pair<>(entry.getValue(), oldBehavior), convertClientBehavior);
			
			// will remove the old behaviors if unref'ed
			oldBehaviors.add(oldBehavior);
			agent.setBehavior(newBehavior);
			
			modified = true;
		}
		
		// update all the assistants
		Map<Pair<AssistedEvacTeam, Behavior>, Behavior> newAssistantBehaviors = new HashMap<>();
		Function<Pair<AssistedEvacTeam, Behavior>, Behavior> convertAssistantBehavior = pair -> {
			AssistedEvacTeam team = pair.v1;
			Behavior oldBehavior = pair.v2;
			
			return convertBehavior.apply(oldBehavior, new AssistOccupants(team));
		};
		
		// Assistants are handled the same way, keyed by (team, old behavior).
		for(Map.Entry<EgressAgent, AssistedEvacTeam> entry : assistantTeams.entrySet()) {
			EgressAgent agent = entry.getKey();
			
			Behavior oldBehavior = agent.getBehavior();
			Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(
					new Pair<>(entry.getValue(), oldBehavior), convertAssistantBehavior);
			
			// will remove the old behaviors if unref'ed
			oldBehaviors.add(oldBehavior);
			agent.setBehavior(newBehavior);
			
			modified = true;
		}
		
		// Merges weights when several (profile, behavior) pairs map to the same new behavior.
		BiFunction<Double, Double, Double> addDbls = (v1, v2)->v1 + v2;
		// update any occ source that must generate assistants or clients
		for(OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
			// Each source's new behavior weight for a (profile, behavior) pair is the profile
			// weight times the behavior weight, routed to the converted behavior that matches the
			// profile's role. With profiles {P: 0.5, Q (assisting): 0.5} and behaviors {B: 1}, the
			// result is B 0.5 and B' 0.5.
			Map<Behavior, Double> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
			Map<OccProfile, Double> profiles = os.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
			
			Map<Behavior, Double> newBehaviorWeights = new IdentityHashMap<>();
			
			// Sources whose profiles all have role NONE keep their original distribution.
			boolean osModified = false;
			for(Map.Entry<OccProfile, Double> pentry : profiles.entrySet()) {
				OccProfile profile = pentry.getKey();
				
				merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile.retrieveProfileValue(PROP_ASSISTED_EVAC_ROLE, true);
				
				double pfactor = pentry.getValue();
				 
				switch(role.type) {
					// does not need any changes in the behaviors
					case NONE: {
						for(Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
							double bfactor = bentry.getValue();
							
							double newFactor = pfactor * bfactor;
							
							newBehaviorWeights.merge(bentry.getKey(), newFactor, addDbls);
						}
						break;
					}
					case ASSISTING:{
						for(Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
							double bfactor = bentry.getValue();
							
							double newFactor = pfactor * bfactor;
							
							Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(new Pair<>(role.d_assistWithTeam, bentry.getKey()), convertAssistantBehavior);
									
							newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
						}
						osModified = true;
						
						break;
					}
					case NEEDS_ASSISTANCE:{
						for(Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
							double bfactor = bentry.getValue();
							
							double newFactor = pfactor * bfactor;
							
							// Clients created by sources use the assist-all team set, which may
							// have been emptied above.
							Behavior newBehavior = newClientBehaviors.computeIfAbsent(new Pair<>(assistAllTeams, bentry.getKey()), convertClientBehavior);
							
							newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
						}
						osModified = true;
						
						break;
					}
				}
			}
			
			// The merged weights are applied only when some profile had an assisting or
			// needs-assistance role.
			if(!osModified) continue;
			
			IUrn<Behavior> newBehaviorDist = UrnUtil.newUrn(newBehaviorWeights);
			os.set(OccSourceObj.PROP_BEHAVIOR_DIST, newBehaviorDist);
			
			modified = true;
		}
		
		for(OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			// Removal returns the stored role, or null when the profile had none; profiles that
			// needed assistance keep that need as a local property.
			merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile.remove(PROP_ASSISTED_EVAC_ROLE);
			if(role != null && role.d_requiresAssistance)
				// any profile that didn't refer to a team but needed assistance will have set the required assisted evac value locally
				profile.set(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn(true));
			
			// Removing a stored role counts as a change even when nothing else is set.
			modified |= role != null;
		}
		
		// find which replaced behaviors are still referenced in any scenario
		Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, MerlinDepSnapshot.ALL_SCENARIOS, Behavior.class,
				Filters.accept(oldBehaviors, IMerlinObj.class));
		
		// remove all behaviors that weren't used by the scenarios
		oldBehaviors.removeAll(usedBehaviors);
		// Only replaced behaviors that no scenario still references are removed from their parent
		// group.
		for(Behavior behavior : oldBehaviors) {
			Composite<Behavior> parent = Composite.findParent(md.behaviors, behavior);
			assert(parent != null);
			
			if(parent != null) {
				parent.remove(behavior);
				modified = true;
			}
		}
		
		// add the new behaviors, avoiding name conflicts
		NameGenerator behaviorNames = new NameGenerator(Intl.intl("Behavior"), 2, false);
		behaviorNames.registerNames(theUtil.map(md.behaviors.flatten(Behavior.class), b->b.getName()));
		for(Behavior behavior : newBehaviors) {
			String newName = behaviorNames.generateValidName(behavior.getName());
			behavior.setName(newName);
			behaviorNames.registerName(newName);
			md.behaviors.add(behavior);
		}
		
		return modified;
	}
	
	/**
	 * Clears the whole selection; returns true only when something had been selected.
	 */
	private static boolean fixPre126SelectionModel(MerlinData md) {
		int numPrevSelected = md.selection.getSelectionCount();
		md.selection.clear();
		return (numPrevSelected > 0);
	}
	
	/**
	 * True when a profile sets a spacing locally that differs from the property's default.
	 */
	private static boolean checkProfileForDeprecatedSeparation(OccProfile occProfile) {
		return occProfile.isDefinedLocally(OccProfile.PROP_SPACING) 
		        && !occProfile.get(OccProfile.PROP_SPACING).equals(OccProfile.PROP_SPACING.defVal);
	}
	
    /**
     * Asks the decision callback only when forced separation is on and a model profile or an
     * agent's profile uses a non-default local spacing; a yes converts the spacing to social
     * distance and reports a change.
     */
    private static boolean promptPre139SocialDistancing(MerlinData md, DecisionMaker dm) throws CancellationException {
    	boolean distancingParamsConflict = false;
		
		// check if user had any conflicting occ profiles / agents
		// if they were using the old default, then we're OK
        if ((Boolean)md.simParams.get(SimParams.FORCE_SEPARATION)) {
        	// check the profiles/agents for a deviation from the old default
			distancingParamsConflict = md.profiles.flatten(OccProfile.class).stream().anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation) || 
            		md.agents.flatten(EgressAgent.class).stream().map(a -> a.getProfile()).anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation);
		}

    	if(distancingParamsConflict && dm.pre139ConvertToSocialDistance.getAsBoolean()) {
			// The two counts are the converted model profiles and the adjusted agent profiles,
			// logged only.
			int[] nconverted = convertPost139SocialDistancing(md);
			LOGGER.info(String.format("Converted %d profiles, %d agents", nconverted[0], nconverted[1]));
			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Turns forced separation off and replaces each non-default local spacing with a social
     * distance of the same distribution type, on model profiles first and then on agent profiles;
     * returns {profiles converted, agents adjusted}.
     */
    private static int[] convertPost139SocialDistancing(MerlinData md) {
		md.simParams.set(SimParams.FORCE_SEPARATION, false);
    	
    	// Returns false without changes when the spacing is inherited or equal to the default.
    	Function<OccProfile, Boolean> convertProfile = (occProfile) -> {
    		if(!checkProfileForDeprecatedSeparation(occProfile)) return false;
    			
			OccProfile.Spacing spacing = occProfile.get(OccProfile.PROP_SPACING);
			// The average body diameter is the value added to a plain distance spacing, since
			// spacing is measured from the body edge and the social distance here includes the
			// diameter.
			UnitDouble diameter = ((ICurve)occProfile.get(OccProfile.PROP_DIAMETER)).getAvg();

    		// The curve class selects the distribution type and the spacing type selects the
    		// conversion; a curve of any other class is treated as a constant through its average.
    		if(spacing.val instanceof UniformCurve) {
    			switch(spacing.type) {
    				case AREA -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceArea(spacing, diameter));
    				case DENSITY -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceDensity(spacing, diameter));
    				default -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistance(spacing, diameter));
    			}
    		}
    		else if(spacing.val instanceof StdNormCurve) {
    			switch(spacing.type) {
    				case AREA -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceArea(spacing, diameter));
    				case DENSITY -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceDensity(spacing, diameter));
    				default -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistance(spacing, diameter));
    			}
    		}
    		else if(spacing.val instanceof LogNormCurve) {
    			switch(spacing.type) {
    				case AREA -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceArea(spacing, diameter));
    				case DENSITY -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceDensity(spacing, diameter));
    				default -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistance(spacing, diameter));
    			}
    		}
    		else {
    			switch(spacing.type) {
    				case AREA -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceArea(spacing, diameter));
    				case DENSITY -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, 
							getConstantSocialDistanceDensity(spacing, diameter));
    				default -> occProfile.set(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistance(spacing, diameter));
    			}
    		}
    		
    		// the distance is applied to all tags
    		occProfile.set(OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.acceptAll(Tag.class));
    		
    		// Removing the local spacing leaves the profile on the default spacing once the social
    		// distance has taken its place.
    		occProfile.remove(OccProfile.PROP_SPACING);
    		return true;
    	};
    	
    	int nProfiles = 0;
    	for(OccProfile profile : md.profiles.flatten(OccProfile.class)) {
    		if(convertProfile.apply(profile)) nProfiles++;
    	}
    	
    	int nOccs = 0;
    	for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
    		OccProfile occProfile =  agent.getProfile();
    		// Agent profiles without a local spacing are left alone, since they follow their
    		// parent's conversion.
    		boolean isLocal = occProfile.isDefinedLocally(OccProfile.PROP_SPACING);
    		if(!isLocal) continue;
    		
    		if(convertProfile.apply(occProfile))
    			nOccs++;
    		// edge case: get parent to see if there should be a custom override defined
    		else if(occProfile.getProfParent().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST)) {
    			// When the agent's value could not be converted but the parent defines a social
    			// distance, a local DisabledCurve override is set on the agent.
    			occProfile.set(OccProfile.PROP_SOCIAL_DIST, new DisabledCurve(SI.METER));
    			nOccs++;
    		}
    	}
    	
    	return new int[] {nProfiles, nOccs};
    }
    
    
    /**
     * Density spacings are read in 1/m², area spacings in m², and plain distances in meters.
     */
    private static Unit getSocialDistanceUnit(OccProfile.Spacing spacing) {
    	if(spacing.type.equals(OccProfile.SpacingType.DENSITY)) return Unit.ONE.divide(SI.METER.pow(2));
    	if(spacing.type.equals(OccProfile.SpacingType.AREA)) return SI.METER.pow(2);
    	return SI.METER;
    }
    
    /**
     * A distance spacing of 0.5 m with an average diameter of 0.46 m becomes a constant social
     * distance of 0.96 m.
     */
    private static ConstantCurve getConstantSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
    }

	/**
	 * The average density is passed to OccProfile.getComfortDistanceFromDensity with 0.0 as its
	 * second argument, and the result is taken in meters.
	 */
	private static ConstantCurve getConstantSocialDistanceDensity(OccProfile.Spacing spacing,
			UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0.0), SI.METER));
	}
		
	/**
	 * An area per person is turned into a density by its reciprocal, so 2 m² becomes 0.5 per m²
	 * before the same conversion as the density case.
	 */
	private static ConstantCurve getConstantSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(
				OccProfile.getComfortDistanceFromDensity((1 / spacing.val.getAvg()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER));
	}

  	/**
  	 * The uniform bounds are the spacing's min and max in meters, each with the diameter added.
  	 */
  	private static UniformCurve getUniformSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
  		return new UniformCurve(
				new UnitDouble(spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
  	}
  	
  	/**
  	 * The bounds come from the reciprocals of the min and max areas, taken in that order.
  	 */
  	private static UniformCurve getUniformSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(
	  			new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER),
		  			new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER));
  	}
  	
  	/**
  	 * Unlike the area version, the first bound comes from the maximum density and the second from
  	 * the minimum.
  	 */
  	private static UniformCurve getUniformSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
  		return new UniformCurve(
	  			new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing)), 0.0), SI.METER),
		  			new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing)), 0.0), SI.METER));
  	}
  	
  	/**
  	 * Min, max, average and standard deviation are each read in meters, with the diameter added to
  	 * each.
  	 */
  	private static StdNormCurve getStdNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
  		return new StdNormCurve(new UnitDouble(spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
  				new UnitDouble(spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
  				new UnitDouble(spacing.val.getAvg()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
  				new UnitDouble(((StdNormCurve)spacing.val).getStdDev()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
  	}
  	
  	/**
  	 * Each of the four parameters is converted through the reciprocal of its area and the density
  	 * conversion.
  	 */
  	private static StdNormCurve getStdNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(
		OccProfile.getComfortDistanceFromDensity(
  				(1 / spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing))), 0.0),
				SI.METER),
  				new UnitDouble(
				OccProfile.getComfortDistanceFromDensity(
  				(1 / spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing))), 0.0),
				SI.METER),
  				new UnitDouble(
				OccProfile.getComfortDistanceFromDensity(
  				(1 / spacing.val.getAvg()
				.getValue(getSocialDistanceUnit(spacing))), 0.0),
				SI.METER),
  				new UnitDouble(
				OccProfile.getComfortDistanceFromDensity(
  				(1 / ((StdNormCurve)spacing.val).getStdDev()
				.getValue(getSocialDistanceUnit(spacing))), 0.0),
				SI.METER));
  	}
  	
  	/**
  	 * As in the uniform density case, the first argument is built from the maximum and the second
  	 * from the minimum.
  	 */
  	private static StdNormCurve getStdNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
			spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0.0),
			SI.METER),
  				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
			spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0.0),
			SI.METER),
  				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
			spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0.0),
			SI.METER),
  				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
			((StdNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)),
				0.0),
			SI.METER));
  	}
  	
  	/**
  	 * Same parameter mapping as the normal distribution case, applied to a log-normal curve.
  	 */
  	private static LogNormCurve getLogNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(
				new UnitDouble(spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getAvg()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(((LogNormCurve)spacing.val).getStdDev()
				.getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Each parameter goes through the reciprocal of its area and then the density conversion, in
	 * min, max, average, standard deviation order.
	 */
	private static LogNormCurve getLogNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / spacing.val.getMin()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / spacing.val.getMax()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / spacing.val.getAvg()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
				(1 / ((LogNormCurve)spacing.val).getStdDev()
				.getValue(getSocialDistanceUnit(spacing))), 0.0), SI.METER));
	}

	/**
	 * The first two arguments come from the maximum and then the minimum density, as in the other
	 * density conversions.
	 */
	private static LogNormCurve getLogNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
		spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0.0),
		SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
		spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0.0),
		SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
		spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0.0),
		SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(
		((LogNormCurve)spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)),
			0.0),
		SI.METER));
	}
  	
    /**
     * Resets any elevator whose initial room is not one of its own rooms to its discharge room,
     * with a warning each time.
     */
    private boolean fixPre145ElevatorInitRoom(MerlinData md) {
    	boolean modified = false;
    	for(Elevator elev : md.elevators.flatten(Elevator.class)) {
    		ElevatorRoom room = elev.getInitRoom();
    		if(!elev.contains(room)) {
    			elev.setInitRoom(elev.getDischargeRoom());
    			addWarning(String.format(Intl.intl("Elevator \"%1$s\" referenced an invalid initial floor."), elev.getName()),
    					Intl.intl("Reset the initial floor to the discharge floor."));
    			modified = true;
    		}
    	}
    	return modified;
    }
    
    /**
     * Agents whose profile parent is not in the model are re-parented to a model profile with
     * equal properties, compared by hasher. Parents with no equal profile are added to the model
     * under new names.
     */
    private static boolean fixOccProfileRefs(MerlinData md) {
    	// Built only when the first orphaned parent is found, so models without orphans skip
    	// hashing their profiles.
    	Map<OccProfile.PropHasher, OccProfile> profileHash = null;
    	// Remembers the outcome for each orphaned parent, including a null for "no equal profile",
    	// so each parent is looked up once.
    	Map<OccProfile, OccProfile> replacementProfs = new IdentityHashMap<>();
    	Set<OccProfile> newProfiles = new LinkedIdentityHashSet<>();
    	boolean modified = false;
    	
    	for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
    		OccProfile parent = agent.getProfile().getProfParent();
    		if(!md.profiles.containsDeep(parent)) {
    			// try to find an equiv profile
    			if(profileHash == null) {
    				// lazy load the profile hash map
    				profileHash = new HashMap<>();
    				for(OccProfile profile : md.profiles.flatten(OccProfile.class))
    					profileHash.put(profile.getHasher(), profile);
    			}
    			
    			OccProfile profile = replacementProfs.get(parent);
    			// A null value with the key present means the parent was already looked up without
    			// a match, so the lookup is not repeated.
    			if(profile == null && !replacementProfs.containsKey(parent)) {
    				// parent was not already replaced, find a replacement
    				profile = profileHash.get(parent.getHasher());
    				replacementProfs.put(parent, profile);
    				// no existing profile, generate replacement and add later
    				if(profile == null) newProfiles.add(parent);
    			}
    			
    			if(profile != null) {
    				agent.getProfile().setProfParent(profile);
    				modified = true;
    			}
    		}
    	}
    	
    	// Adding missing parents changes the model even if no agent was re-parented.
    	modified |= !newProfiles.isEmpty();
    	
    	if(!newProfiles.isEmpty()) {
    		// we'll create a nameGen that's old-base-name + next available number
    		// and add the new profs in afterwards
			NameGenerator names = new NameGenerator(
				md.profNameGen.getBaseName(), md.profNameGen.getMinNumWidth(), false
			);
			// Every existing profile name is registered so the added profiles cannot take one of
			// them.
			for(OccProfile existing : md.profiles.flatten(OccProfile.class))
				names.registerName(existing.getName());
			
			for(OccProfile newProf : newProfiles) {
				// Each name is registered right after it is made, so two orphans with the same
				// name still end up distinct.
				String newName = names.generateValidName(newProf.getName());
				newProf.setName(newName);
				names.registerName(newName);
			}
			
			md.profiles.addAll(newProfiles);			
    	}
    		
    	return modified;
    }
    
    /**
     * Appends a terminal action to behaviors that lack one: ResumePrior when the behavior is
     * reached only through ChangeBehavior actions, RemoveOcc when it is used only by occupants or
     * occupant sources. A behavior used in both ways, or in neither, is left as is.
     */
    private boolean addPre146MissingTerminalActions(MerlinData md) {
    	boolean modified = false;
    	// Behaviors used directly by placed agents or by any occupant source's behavior
    	// distribution.
    	Set<Behavior> behaviorsRefedByOccs = new IdentityHashSet<>();
    	md.agents.flatten(EgressAgent.class).stream().map(agent -> agent.getBehavior()).forEach(b -> behaviorsRefedByOccs.add(b));
    	md.occSources.flatten(OccSourceObj.class).stream()
    	    .flatMap(source -> source.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet().stream())
    	    .forEach(b -> behaviorsRefedByOccs.add(b));
    	
    	// Behaviors that some ChangeBehavior action can switch to.
    	Set<Behavior> behaviorsRefedByBehaviors = new IdentityHashSet<>();
    	md.behaviors.flatten(Behavior.class).stream()
        	.flatMap(behavior -> behavior.getMembers(ChangeBehavior.class).stream())
        	.forEach(cb -> behaviorsRefedByBehaviors.addAll(cb.getAllTargetBehaviors()));
    	
    	for(Behavior behavior : md.behaviors.flatten(Behavior.class)) {
    		Optional<IBehaviorAction> lastAction = behavior.getLastAction();
    		// A last action that must come last already ends the behavior, so nothing is appended.
    		if(lastAction.isPresent() && lastAction.get().mustBeLast()) continue;
    		
    		// already ends in a terminal action
    		if(lastAction.isPresent() && MerlinUtil.isBehaviorTerminal(behavior)) {
    			continue;
    		}
    			
    		
    		if(!behaviorsRefedByOccs.contains(behavior) && behaviorsRefedByBehaviors.contains(behavior)) {
    			behavior.add(new ResumePrior());
    			modified = true;
    		}
    		else if(behaviorsRefedByOccs.contains(behavior) && !behaviorsRefedByBehaviors.contains(behavior)) {
    			behavior.add(new RemoveOcc());
    			modified = true;
    		}
    	}
    	
    	return modified;
    }
    
    /**
     * When smoke data input was enabled, every profile gets an explicit speed-in-smoke setting:
     * the legacy default when the slowdown checkbox was on, disabled when it was off. With smoke
     * data disabled nothing changes.
     */
    private boolean handlePre0150VelInSmoke(MerlinData md) {
		boolean legacyUsingSmv = (Boolean)md.simParams.get(SimParams.SMV_DATA_ENABLE);
    	boolean legacyCheckboxEnabled = md.simParams.get(SimParams.SMV_SMOKE_SLOW_ENABLE).booleanValue();
    	
    	boolean modified = false;
    	for(OccProfile prof : md.profiles.flatten(OccProfile.class)) {
	    	if(legacyUsingSmv && legacyCheckboxEnabled) {
				prof.set(OccProfile.PROP_SPEED_IN_SMOKE, 
					new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.LEGACY_DEFAULT)
				);
	    		
	    		modified = true;
		    	continue;
	    	}
	    	
	    	if(legacyUsingSmv && !legacyCheckboxEnabled) {
				prof.set(OccProfile.PROP_SPEED_IN_SMOKE, new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.DISABLED));
	    		
		    	modified = true;
		    	continue;
	    	}
    	}
    	
    	return modified;
    }
    
    /**
     * Records, for this load, which converted rooms need geometry cleanup and which legacy rooms
     * had blockages; rooms without blockages are not recorded, so later lookups for them return
     * null.
     */
    public void addPre152Room(
    	merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom, 
    	EgressRoom currRoom, boolean geomNeedsCleanup
	) {
    	if(geomNeedsCleanup) d_roomsNeedingCleanup.add(currRoom);
    	if(legRoom.d_blockages.isEmpty()) return;
    	d_pre152Rooms.put(currRoom, legRoom);
    }
    
    /**
     * Reads the topology of each legacy blockage of this room from this stream, so the call must
     * come exactly where that data was written; rooms without recorded blockages read nothing.
     */
    public void readPre152BlockageTopology(EgressRoom room) throws IOException, ClassNotFoundException {
    	merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom = d_pre152Rooms.get(room);
    	if(legRoom != null) for(merlin.legacy.v0151.data.egress.geom.EgressBlockage legBlkg : legRoom.d_blockages.values())
    		legBlkg.readTopology(this);
    }
    
    /**
     * Turns each recorded legacy blockage into a current blockage and adds it to md.blockages,
     * then deselects legacy blockages; returns true when the blockage group is not empty.
     */
    private boolean addPre0152Blockages(MerlinData md) {
    	for(Map.Entry<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> entry : d_pre152Rooms.entrySet()) {
    		for(merlin.legacy.v0151.data.egress.geom.EgressBlockage lblkg : entry.getValue().d_blockages.values()) {
    			// Conversion is given the legacy room the blockage belonged to.
    			merlin.data.egress.blockages.EgressBlockage blkg = lblkg.fromLegacy(entry.getValue());
    			md.blockages.add(blkg);
    		}
    	}
    	// The selection list is collected first and deselected afterwards so the selection is not
    	// changed while it is being iterated.
    	List<EgressBlockage> legSelBlkgs = md.selection.flatten(EgressBlockage.class).stream().collect(Collectors.toList());
    	// deselect the legacy blockages
    	md.selection.deselectAll(legSelBlkgs);
    	return !md.blockages.isEmpty();
    }
    
    /**
     * Assigns fresh results ids to every model object, seeding the generator from the model's
     * shape so the same model gets the same ids on each load.
     */
    private boolean regeneratePre0153ResultsIds(MerlinData md) {
    	// The seed is the hash of the top-level composites' sizes joined with "-": with 12, 3 and
    	// 0 members the joined string is "12-3-0" and its String hashCode is the seed.
    	int modelHash = (
            md.getChildren().stream().filter(child -> Composite.class.isInstance(child)).map(child -> (Composite<?>)child)
            .map(child -> Integer.toString(child.flatten().size()))
            .collect(Collectors.joining("-"))
        ).hashCode();
    	
    	ResultsIdGen ids = new ResultsIdGen(modelHash);
    	boolean modified = false;
    	// Objects receive ids in flatten order, so that order also fixes the ids they get.
    	for(AMerlinObj obj : MerlinUtil.flatten(md.getChildren(), AMerlinObj.class)) {
    		obj.generateResultsIds(ids);
    		modified = true;
    	}
    	
    	// These components are not reached by the flatten above and are given ids separately from
    	// the same generator.
    	md.selection.generateResultsIds(ids);
		md.json.generateResultsIds(ids);
		md.customScripts.generateResultsIds(ids);
		md.floorSortOptions.generateResultsIds(ids);
		md.viewProps.generateResultsIds(ids);
    	
    	return modified;
    }
    
    /**
     * When smoke data is enabled, stores the data file path relative to the model, but only when
     * that relative path names an existing file; otherwise the stored path is left unchanged.
     */
    private boolean convertSmvPathToRelative(MerlinData md) {
    	if(!(Boolean)md.simParams.get(SimParams.SMV_DATA_ENABLE)) return false;
    	
    	File relFile = MerlinUtil.relativizeFile(md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toFile();
    	if(relFile.exists()) {
    		md.simParams.set(SimParams.SMV_DATA_FILE_NAME, MerlinUtil.relativizeFile(
    			md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)
    		).toString());
    		return true;
    	}
    	else return false;
    }
    
    /**
     * Only informs that congestion outputs now differ; always returns false.
     */
    private boolean warnPre0158CongestionCalculation(MerlinData md) {
    	addWarning(
    		Intl.intl("Congestion (formerly \"jam time\") is no longer calculated using current occupant velocity. Congestion outputs will differ from prior versions."), 
    		Intl.intl("Congestion is now calculated using the average speed over a time interval set in [Sim Params->Output]. This prevents resetting congestion values after small movements.")
		);
    	return false;
    }
    
    /**
     * Turns the legacy string tag sets on profiles, agent profiles and ChangeTags actions into Tag
     * objects and adds the new tags to the model. Equal strings give the same Tag object, and
     * equal string sets give the same tag set. Returns true when any tag was created.
     */
    private boolean upgradePre168Tags(MerlinData md) {
    	Map<String, Tag> newTags = new LinkedHashMap<>();
    	Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();
    	// The outer cache reuses converted sets, and the inner computeIfAbsent makes one Tag per
    	// distinct string, so "exit" appearing on several profiles maps to one Tag.
    	Function<Set<String>, Set<Tag>> getTags = strTags -> tagSetCache.computeIfAbsent(strTags,
    			stags->stags.stream().map(strTag->newTags.computeIfAbsent(strTag, key->new Tag(key)))
    			.collect(Collectors.toCollection(LinkedIdentityHashSet::new))
		);
    	
    	// legacy string-set tags property
		@SuppressWarnings("unchecked")
		ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_TAGS =  OccProfile.newUrnProp(ProfileProps.Group.NONE,
				"OccProfile.TAGS", 1063700865834l, (Class<Set<String>>)(Class<?>)Set.class, new Urn<>(Collections.singleton(theUtil.emptySet(String.class))), 
				Intl.intl("Tags"), 
				Intl.intl("Defines the occupant's initial tags.")
		).attrFormatValueWithToString().attrToProp();
		
		// Profiles that do not define the legacy tags locally are skipped, leaving inheritance to
		// the parent's converted value.
		Function<OccProfile, Boolean> updateProf = prof -> {
			if(!prof.isDefinedLocally(PROP_TAGS)) return false;
			
			IUrn<Set<String>> prevTags = prof.retrieveProfileValue(PROP_TAGS, true);
			assert(prevTags.isConstant());
			
			// The legacy urn is expected to be constant; its first outcome is the tag set used.
			Set<String> first = prevTags.stream().findFirst().orElse(null);
			assert(first != null);
			if(first != null) {
				Set<Tag> tags = getTags.apply(first);
				prof.set(OccProfile.PROP_TAGS, tags);
			}
			
			// The legacy value is removed whether or not a first outcome was found.
			prof.remove(PROP_TAGS);
			return true;
		};
		
    	for(OccProfile prof : md.profiles.flatten(OccProfile.class)) {
    		updateProf.apply(prof);
    	}
    	
    	for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
    		updateProf.apply(agent.getProfile());
    	}
    	
    	// ChangeTags actions keep their legacy strings separately, and each is converted through
    	// the same caches.
    	for(ChangeTags ct : md.behaviors.flatten(ChangeTags.class)) {
    		Set<String> strTags = ct.getLegacyTags();
    		ct.set(ChangeTags.TAGS, getTags.apply(strTags));
    	}

    	md.tags.addAll(newTags.values());
    	return !newTags.isEmpty();
    }
    
    

    /**
     * Applies the zero-weight fix to the behavior and profile urns of ChangeBehavior and
     * ChangeProfile actions and of every occupant source; true when any urn was replaced.
     */
    private boolean fixPre169InfiniteUrnZeroWeights(MerlinData md) {
    	boolean modified = false;
    	for(ChangeBehavior cb : md.behaviors.flatten(ChangeBehavior.class))
    		modified |= fixPre169InfiniteUrnZeroWeights(cb, ChangeBehavior.PROP_BEHAVIOR_DIST);
    	
    	for(ChangeProfile cb : md.behaviors.flatten(ChangeProfile.class))
    		modified |= fixPre169InfiniteUrnZeroWeights(cb, ChangeProfile.PROP_PROFILE_DIST);
    	
    	for(OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
    		modified |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_BEHAVIOR_DIST);
    		modified |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_PROFILE_DIST);
    	}
    	
    	return modified;
    }
    
    /**
     * Only InfiniteUrn values are checked; the urn is replaced only when fixZeroWeights returns a
     * different instance.
     */
    private static <T> boolean fixPre169InfiniteUrnZeroWeights(IMerlinObj obj, TypedProp<IUrn<T>> prop) {
    	// A property with no stored value gives null and falls through to false.
    	IUrn<T> dist = obj.getWithDetails(prop).orElse(null);
    	if(dist instanceof InfiniteUrn) {
    		IUrn<T> fixed = ((InfiniteUrn<T>)dist).fixZeroWeights();
    		if(fixed != dist) {
    			obj.set(prop, fixed);
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Converts the remaining legacy tag strings on behaviors, rooms, corridors, doors, attractors,
     * profiles and ChangeProfileProp actions to Tag objects. It reuses tags already in the model
     * where TagsUtil finds them and creates the rest, adding only the new ones to md.tags.
     */
    private boolean upgradePre170Tags(MerlinData md) {
    	Map<String, Tag> newTags = new LinkedHashMap<>();
    	Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();
    	Function<Set<String>, Set<Tag>> getTags = strTags -> 
			tagSetCache.computeIfAbsent(strTags, stags -> {
				// Tags created for strings with no existing match are added to the set by the
				// callback; existing matches are added after.
				Set<Tag> converted = new LinkedIdentityHashSet<>();
				Set<Tag> existing = TagsUtil.getExistingTags(stags, md, strTag -> converted.add(newTags.computeIfAbsent(strTag, key->new Tag(key))));
				converted.addAll(existing);
				return converted;
			});
    	
    	// Filters keep their mode and rejected flag; only their string entries are replaced by
    	// Tags.
    	Function<ObjsFilter<String>, ObjsFilter<Tag>> convertFilter = strFilter -> {
    		Set<Tag> tagTags = getTags.apply(strFilter.objects);
    		return new ObjsFilter<>(strFilter.mode, strFilter.rejected, tagTags);
    	};
    	
    	for(GotoOcc ct : md.behaviors.flatten(GotoOcc.class)) {
    		Set<String> strTags = ct.getLegacyPre170Tags();
    		ct.set(GotoOcc.PROP_GOTO_TAGS, getTags.apply(strTags));
    	}
    	
    	for(LookAt lookAt : md.behaviors.flatten(LookAt.class)) {
    		Set<String> strTags = lookAt.getLegacyPre170Tags();
    		lookAt.set(LookAt.PROP_TAGS, getTags.apply(strTags));
    	}
    	
    	// Room, corridor and door tags are split: names in PredefTags.NAMES stay strings as
    	// predefined tags, and the rest become custom Tag objects.
    	for(EgressRoom room : md.floors.flatten(EgressRoom.class)) {
    		Set<String> strTags = room.getOccTags();
    		Set<String> predefinedTags = strTags.stream().filter(t -> PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		Set<String> customTags = strTags.stream().filter(t->!PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		
    		room.setPredefinedOccTags(predefinedTags);
    		room.setCustomOccTags(getTags.apply(customTags));
    	}
    	
    	for(EgressCorridor corridor : md.floors.flatten(EgressCorridor.class)) {
    		Set<String> strTags = corridor.getOccTags();
    		Set<String> predefinedTags = strTags.stream().filter(t -> PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		Set<String> customTags = strTags.stream().filter(t->!PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		
    		corridor.setPredefinedOccTags(predefinedTags);
    		corridor.setCustomOccTags(getTags.apply(customTags));
    	}
    	
    	for(EgressDoor door : md.floors.flatten(EgressDoor.class)) {
    		Set<String> strTags = door.getOccTags();
    		Set<String> predefinedTags = strTags.stream().filter(t -> PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		Set<String> customTags = strTags.stream().filter(t->!PredefTags.NAMES.contains(t)).collect(Collectors.toSet());
    		
    		door.setPredefinedOccTags(predefinedTags);
    		door.setCustomOccTags(getTags.apply(customTags));
    	}
    	
    	for(Attractor at : md.attractors.flatten(Attractor.class)) {
    		ObjsFilter<String> oldFilter = at.getLegacyPre170OccTagFilter();
    		at.set(Attractor.OCC_TAG_FILTER, convertFilter.apply(oldFilter));
    	}
    	
    	for(Attractor at : md.attractorTemplates.flatten(Attractor.class)) {
    		ObjsFilter<String> oldFilter = at.getLegacyPre170OccTagFilter();
    		at.set(Attractor.OCC_TAG_FILTER, convertFilter.apply(oldFilter));
    	}

    	
    	// Every model profile's social distance filter is converted, whether or not it was set
    	// locally.
    	md.profiles.flatten(OccProfile.class).stream().forEach(profile -> {
    		ObjsFilter<String> strFilter = profile.getLegacyPre170SocialDistFilter();
    		profile.set(OccProfile.PROP_SOCIAL_DIST_FILTER, convertFilter.apply(strFilter));
    	});
    	
    	// only do them if they were set locally on the agent
    	md.agents.flatten(EgressAgent.class).stream().filter(agent -> agent.getProfile().isDefinedLocally(
		        OccProfile.PROP_SOCIAL_DIST_FILTER
            )).forEach(agent -> {
    		ObjsFilter<String> oldFilter = agent.getProfile().getLegacyPre170SocialDistFilter();
    		agent.setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER, convertFilter.apply(oldFilter));
    	});
    	
    	// Only actions that change the social distance filter carry a legacy string filter to
    	// convert.
    	md.behaviors.flatten(theUtil.<ChangeProfileProp<?>>makeGeneric(ChangeProfileProp.class)).stream().filter(
		    cpp -> cpp.getProp() == OccProfile.PROP_SOCIAL_DIST_FILTER
        ).forEach(cpp -> {
        	// The legacy property definition is needed to pull out the value stored under it.
        	ProfileProps.UnaryProp<ObjsFilter<String>> strProp = OccProfile.getLegacyPre170SocialDistProp();
    		ObjsFilter<String> strFilter = cpp.removeLegacyValue(strProp); // clears cache
    		cpp.set(OccProfile.PROP_SOCIAL_DIST_FILTER, convertFilter.apply(strFilter));
        });
    	
    	md.tags.addAll(newTags.values());
    	return !newTags.isEmpty();
    }
    
    /**
     * Rewrites the legacy restricted-profile sets of queue objects and queue paths as filters of
     * accepted profiles.
     */
    private boolean convertPre171QueueFilters(MerlinData md) {
    	boolean modified = false;
	    for(QueueObject qo : md.queues.flatten(QueueObject.class)) {

		    Set<OccProfile> rejected = qo.getLegacyRestrictedProfiles();
		    modified = updateRestrictedProfile(qo, rejected, md);
		}
	    for(QueuePath qp : md.queues.flatten(QueuePath.class)) {
		    Set<OccProfile> rejected = qp.getLegacyRestrictedProfiles();
		    modified = updateRestrictedProfile(qp, rejected, md);
	    }
	    return modified;
    }
    
    /** used to find referenced objs that are not in the model's hierarchy */
    public static Stream<PhantomRef> streamPhantomRefs(MerlinData md) {
    	// One dependency snapshot serves both the phantom test and the lookup of each phantom's
    	// dependents.
    	MerlinDepSnapshot deps = md.takeFullDependencySnapshot();
    	
    	// no change fellows exist outside of the model hierarchy, need to exempt!
    	Predicate<IMerlinObj> rejectSpecialObjs = Filters.reject(
				md.profiles.NO_CHANGE, md.behaviors.NO_CHANGE, md.occGroupTypes.NO_GROUP_TYPE);
    	// An object without a root composite is not treated as a phantom; otherwise it is one when
    	// its root does not contain it at any depth.
    	Predicate<IMerlinObj> isPhantomRef = obj -> {
    		Composite<?> root = EntryPointFactory.get(obj).getRootComposite(md);
    		if(root == null) return false;
    		
    		return !root.containsDeep(obj);
    	};

	    // Yields one PhantomRef per (referenced object, dependency) pair, so an object referenced
	    // from two places appears twice.
	    return deps.getAllDirectDependedOn().stream()
			    .filter(obj -> obj instanceof IMerlinObj)
        	    .map(obj -> (IMerlinObj)obj)
        	    .filter(rejectSpecialObjs)
        	    .filter(isPhantomRef)
        	    .<PhantomRef>flatMap(ref -> deps.getDependents(ref).stream().map(
        				dep -> new PhantomRef(ref, dep)));
    }
    
    /**
     * Clears each phantom reference whose dependency allows null and warns; references that do not
     * allow null are left in place with a warning recommending a manual fix. Returns true when any
     * reference was cleared.
     */
    private boolean fixPhantomRefs(MerlinData md) {
    	// An AtomicBoolean because the flag is set inside the forEach lambda, which cannot assign
    	// a local variable.
    	AtomicBoolean modified = new AtomicBoolean(false);
    	
    	streamPhantomRefs(md).forEach(pair -> {
    		IMerlinObj ref = pair.ref;
    		Dependency<MerlinData, ? extends IDirectDependent<MerlinData>, Object, ? super IMerlinObj> dep = pair.dep;
    		// Category names of the referenced object and of the referring object are used in the
    		// warning text.
    		String refType = EntryPointFactory.get(ref).getCategoryName(md, ref);
    		String srcType = EntryPointFactory.get(dep.source).getCategoryName(md, dep.source);
    		Function<Object, String> formatName = obj -> guiUtil.escapeHTML(MerlinUtil.getName(obj));
    		Supplier<String> getWarning = ()->String.format(
				Intl.intl("%1$s:'%2$s' referenced a %3$s that was not in the model."),
				srcType, formatName.apply(dep.source), refType);
    		
    		if(dep.supportsNullReplacement()) {
    			// safe to set to null
    			dep.replaceDependency(md, ref, null);
    			d_warnings.addWarning(new RemovedPhantomRefWarning(pair, 
					getWarning.get(), String.format(Intl.intl("Removed reference to %1$s:'%2$s'."), 
					refType, formatName.apply(ref))
				));
    			modified.set(true);
    		}
    		else {
    			assert(false);
    			// leave the reference and ask for a manual fix
    			d_warnings.addWarning(new RemovedPhantomRefWarning(pair, 
					getWarning.get(), String.format(Intl.intl("%1$s left as is. It's recommended to address this manually, such as deleting '%2$s'."),
    				srcType, formatName.apply(dep.source))
				));
    		}
    	});
    	
    	return modified.get();
    }
    
    /**
     * The dep field is the dependency through which a model object refers to ref.
     */
    public record PhantomRef(
        IMerlinObj ref,
        Dependency<MerlinData, ? extends IDirectDependent<MerlinData>, Object, ? super IMerlinObj> dep
    ) {}
    
    /**
     * Carries the PhantomRef along with the message, so whoever reads the warning can tell which
     * reference it concerns.
     */
    public static class RemovedPhantomRefWarning extends Warning {
    	public RemovedPhantomRefWarning(PhantomRef ref, String warning, String actionTaken) {
    		super(warning, actionTaken);
    		this.ref = ref;
    	}
    	
    	public final PhantomRef ref;
    }
    
    /**
     * Builds the accepted set as all model profiles minus the rejected ones, then stores the
     * simplest filter: NONE when none remain, ALL when all remain, otherwise a list. With profiles
     * {A, B, C} and B rejected the filter lists {A, C}; with nothing rejected it becomes ALL.
     * Always returns true.
     */
    private boolean updateRestrictedProfile(GeomComposite qo, Set<OccProfile> rejected, MerlinData md) {
	    // A LinkedHashSet keeps the profiles in model order in a FROM_LIST filter.
	    Set<OccProfile> accepted = new LinkedHashSet<>(md.profiles.flatten(OccProfile.class));
	    accepted.removeAll(rejected);
	    ObjsFilter<OccProfile> newFilter;
	    if(accepted.isEmpty()) { // nothing was accepted, so must reject everything
		    newFilter = new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet());
	    }
	    else if(accepted.containsAll(md.profiles.flatten(OccProfile.class))) { // everything was accepted
		    newFilter = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
	    }
	    else { // trivial conversion
		    newFilter = new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, accepted);
	    }
	    
	    // The QueueObject property key is used for queue paths as well.
	    qo.set(QueueObject.RESTRICTED_PROFILES, newFilter);
	    return true;
    }

	/**
	 * Converts the legacy camera tree into view objects and adds the members of the converted root
	 * directly under md.views, then removes camera objects from the selection. Models with no
	 * cameras return false.
	 */
	private boolean convertPre179CamerasToViews(MerlinData md) {
		CameraList cameras = md.getPre179Cameras();
		if(cameras == null) return false;

		// convert cameras and tours to views
		Composite<?> newRoot = convertPre179CamerasToViews(md, md.views, cameras);
		// The root copy itself is discarded; only its members become top-level views.
		md.views.addAll(newRoot.getMembers());

		// deselect cameras and tours
		List<Object> toRemove = md.selection.flatten(
			Object.class, new TypeFilter(
				CameraList.class, Camera.class, CameraTour.class, CameraTourKeyFrame.class
		)).stream().toList();
		md.selection.deselectAll(toRemove);
		// Reports a change whenever md.views ends up non-empty.
		return !md.views.isEmpty();
	}

	/**
	 * Recursively converts a camera list: nested lists become groups, cameras become views, and
	 * tours become legacy tours; null results are skipped.
	 */
	private Composite<?> convertPre179CamerasToViews(MerlinData md, Composite<?> parent, CameraList group) {
		// The new group is requested from parent, so nested lists are built under the group
		// created one level up.
		Composite<?> newNode = parent.newGroup(group.getName());
		for(IMerlinObj member : group.getMembers()) {
			NamedMerlinObj newMember = switch(member) {
				case CameraList list -> convertPre179CamerasToViews(md, newNode, list);
				case Camera c -> c.asView(md);
				case CameraTour t -> t.asLegacyTour();
				default -> { assert(false); yield null; } // should be impossible, since all the children of a list should be one of these
            };
			if(newMember != null) newNode.add(newMember);
		}

		return newNode;
	}

	/**
	 * Tours are counted through the legacy camera tree, which is still present after conversion;
	 * the warning appears only when that count is above zero.
	 */
	private void checkForTours(MerlinData md) {
		if (md.getPre179Cameras() == null) return; // only check if there were cameras and tours present

		Collection<CameraTour> tours = md.getPre179Cameras().flatten(CameraTour.class);
		if (!tours.isEmpty()) {
			this.addWarning(
				String.format(Intl.intl("Model contains %d tour(s) created in a previous version."), tours.size()), 
				Intl.intl("Tours are not editable, but are available as view-only in Results."));
		}
	}
	
	/**
	 * Runs for every file version, warning whenever the model holds any measurement region.
	 */
	private void checkForMeasurementRegions(MerlinData md) {
	    Collection<MeasurementRegionObj> regions = md.regions.flatten(MeasurementRegionObj.class);
	    if(!regions.isEmpty()) {
	        this.addWarning(
	            String.format(
	                Intl.intl("Model contains %d measurement region(s) created in a previous version. Measurement Regions are being migrated to Results and can now only be created in Results."),
	                regions.size()
                ),
                Intl.intl("Pathfinder Measurement Regions will still be included in the simulation and viewable in Results, but they may be removed in a future release.")
            );
	    }
	}

	private void checkForCustomScripts(MerlinData md) {
		// The warning appears only when the model has scripts and the ex_enable_scripting system
		// property is unset.
		if(!md.customScripts.isEmpty() && System.getProperty("ex_enable_scripting") == null) {
			this.addWarning("Model contains custom scripts but ex_enable_scripting is not enabled.", "Scripts will be run by the simulator and cannot be edited.");
		}
	}

    /**
     * Lists, for each format version, the old class names and the classes that read them; the
     * dictionary is created for this file's version and decides which entries apply. addc takes a
     * class directly, while addn looks a class up by name and turns a missing class into a
     * RuntimeException.
     */
    private static LegacyDictionary initLegDictionary(int version) {
    	LegacyDictionary ld = new LegacyDictionary(version);

    	TriConsumer<MerlinIO.Version, String, Class<?>> addc = (v, legName, newClazz) -> ld.addLegClass(v.num, legName, newClazz);
    	TriConsumer<MerlinIO.Version, String, String> addn = (v, legName, newClazzName) -> {
    		try { ld.addLegClass(v.num, legName, Class.forName(newClazzName)); }
    		catch(ClassNotFoundException x) {
    			assert(false);
    			throw new RuntimeException(x);
    		}
    	};
    	
		// Root model class of the earliest format.
		ld.addLegClass(VER_0001.num, "merlin.data.MerlinData", merlin.legacy.valpha.MerlinData.class);

		ld.addLegClass(VER_0009.num, "merlin.data.OccLocation", OccLocation.class);
		ld.addLegClass(VER_0009.num, "merlin.data.AEgressComp", AEgressComp.class);
		ld.addLegClass(VER_0009.num, "merlin.data.EgressDoor", merlin.legacy.v0009.EgressDoor.class);
		ld.addLegClass(VER_0009.num, "merlin.data.EgressRoom", merlin.legacy.v0009.EgressRoom.class);
		ld.addLegClass(VER_0009.num, "merlin.data.EgressStair", merlin.legacy.v0009.EgressStair.class);

		ld.addLegClass(VER_0010.num, "merlin.geom.AParametric2D", AParametric2D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.IParametric2D", IParametric2D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.IParametric3D", IParametric3D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.LineSeg2D", LineSeg2D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.LineSeg3D", LineSeg3D.class);
		ld.addLegClass(VER_0010.num, "merlin.data.geom.SerPathIterator", SerPathIterator.class);		
		ld.addLegClass(VER_0010.num, "merlin.data.geom.SerPathIterator$PathSegment", SerPathIterator.PathSegment.class);
		ld.addLegClass(VER_0010.num, "merlin.data.geom.SerShape", SerShape.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline2D", Spline2D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline2D$Cubic", Spline2D.Cubic.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline2D$Quadratic", Spline2D.Quadratic.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline3D", Spline3D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline3D$Cubic", Spline3D.Cubic.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.Spline3D$Quadratic", Spline3D.Quadratic.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.TrimmedCurve3D", TrimmedCurve3D.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.AModelObj", AModelObj.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.Edge", Edge.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.EdgeUse", EdgeUse.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.Face", Face.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.FaceLoop", FaceLoop.class);
		// The model class is read through a legacy model class, while the other nmt classes map
		// straight to current classes.
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.Model", thunderheadeng.legacy.v17.geometry.nmt.Model.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.Model$Group", Model.Group.class);
		ld.addLegClass(VER_0010.num, "merlin.geom.nmt.Vertex", Vertex.class);

		ld.addLegClass(VER_0011.num, "thunderheadeng.util.theHashSet", theHashSet.class);
		ld.addLegClass(VER_0011.num, "thunderheadeng.util.theLinkedHashSet", theLinkedHashSet.class);
		ld.addLegClass(VER_0011.num, "thunderheadeng.util.LinkedIdentityHashSet", merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);

		ld.addLegClass(VER_0013.num, "merlin.data.geom.AABox", merlin.legacy.v0013.data.geom.AABox.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.AGeom", AGeom.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.AOutlinedShape", AOutlinedShape.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Circle", Circle.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.CircularArc", CircularArc.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.ConvexPoly", ConvexPoly.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Ellipse", Ellipse.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.EllipticalArc", EllipticalArc.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.FaceProp", FaceProp.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.FilledShape", FilledShape.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.GeneralShape", GeneralShape.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Geom3D", Geom3D.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.GeomMeta", GeomMeta.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.LineSeg2d", LineSeg2d.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Mesh", Mesh.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Mesh$FaceSet", Mesh.FaceSet.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.PlanarGeom", PlanarGeom.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.Point", Point.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.PolyLine2d", PolyLine2d.class);
		ld.addLegClass(VER_0013.num, "merlin.data.geom.PolyLine3d", PolyLine3d.class);
		ld.addLegClass(VER_0013.num, "merlin.data.image.BGImage", BGImage.class);
		ld.addLegClass(VER_0013.num, "merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);

		ld.addLegClass(VER_0015.num, "merlin.data.Floor", Floor.class);
		ld.addLegClass(VER_0015.num, "merlin.data.FloorComposite", FloorComposite.class);
		ld.addLegClass(VER_0015.num, "merlin.data.FloorSort", FloorSort.class);
		ld.addLegClass(VER_0015.num, "merlin.data.ConstOccCount", ConstOccCount.class);
		ld.addLegClass(VER_0015.num, "merlin.data.EgressAgent", EgressAgent.class);
		ld.addLegClass(VER_0015.num, "merlin.data.EgressAgentComp", EgressAgentComp.class);
		ld.addLegClass(VER_0015.num, "merlin.data.OccArea", OccArea.class);
		ld.addLegClass(VER_0015.num, "merlin.data.OccAreaMgr", OccAreaMgr.class);
		ld.addLegClass(VER_0015.num, "merlin.data.OccLocation", merlin.data.egress.agents.OccLocation.class);
		// The OccProfile name used before VER_0026 is read through the same legacy profile class
		// as the renamed package under VER_0026, so convertPre26Profiles sees the same structure
		// for both.
		ld.addLegClass(VER_0015.num, "merlin.data.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(VER_0015.num, "merlin.data.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
		ld.addLegClass(VER_0015.num, "merlin.data.OccProfileComp", OccProfileComp.class);
		ld.addLegClass(VER_0015.num, "merlin.data.AEgressComp", merlin.data.egress.geom.AEgressComp.class);
		ld.addLegClass(VER_0015.num, "merlin.data.EgressDoor", EgressDoor.class);
		ld.addLegClass(VER_0015.num, "merlin.data.EgressRoom", EgressRoom.class);
		ld.addLegClass(VER_0015.num, "merlin.data.EgressStair", merlin.legacy.v0015.data.EgressStair.class);
		ld.addLegClass(VER_0015.num, "merlin.data.BabyNameGen", BabyNameGen.class);
		
		ld.addLegClass(VER_0024.num, "merlin.geom.IPropsSrc$Flattened", merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPropsSrc$Uniform", merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPropsSrc$Builder", merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPropsSrc$Builder$RangeEntry", merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps", IPrimProps.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps$AProps", IPrimProps.AProps.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps$GenericProps", IPrimProps.GenericProps.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps$Face", IPrimProps.Face.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps$Edge", IPrimProps.Edge.class);
		ld.addLegClass(VER_0024.num, "merlin.geom.IPrimProps$Vertex", IPrimProps.Vertex.class);
		
		ld.addLegClass(VER_0026.num, "merlin.data.egress.agents.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(VER_0026.num, "merlin.data.egress.agents.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
		
		ld.addLegClass(VER_0030.num, "merlin.data.egress.geom.EgressScript$EventType", EgressScript.EventType.class);
		ld.addLegClass(VER_0030.num, "merlin.data.egress.geom.EgressScript$TimeBasedEvent", EgressScript.TimeBasedEvent.class);
		ld.addLegClass(VER_0030.num, "merlin.data.egress.geom.EgressState", EgressState.class);
		ld.addLegClass(VER_0030.num, "merlin.data.egress.geom.EgressBlockage", merlin.legacy.v0029.data.egress.geom.EgressBlockage.class);
		ld.addLegClass(VER_0030.num, "merlin.data.egress.geom.SpeedModifier", SpeedModifier.class);
		
		ld.addLegClass(VER_0031.num, "merlin.data.image.Texture", Texture.class);
		ld.addLegClass(VER_0110.num, "merlin.data.material.PlanarCoordMapper", PlanarCoordMapper.class);
		
		addc.accept(VER_0115, "merlin.data.stat.ConstantCurve", ConstantCurve.class);
		addc.accept(VER_0115, "merlin.data.stat.InfiniteUrn", InfiniteUrn.class);
		// Nested class names are resolved by string through addn.
		addn.accept(VER_0115, "merlin.data.stat.InfiniteUrn$Entry", "thunderheadeng.util.stat.InfiniteUrn$Entry");
		addc.accept(VER_0115, "merlin.data.stat.LogNormCurve", LogNormCurve.class);
		addc.accept(VER_0115, "merlin.data.stat.StdNormCurve", StdNormCurve.class);
		addc.accept(VER_0115, "merlin.data.stat.UniformCurve", UniformCurve.class);
		addc.accept(VER_0115, "merlin.data.stat.Urn", Urn.class);
		
		addc.accept(VER_0117, "merlin.data.egress.scripting.Behavior", merlin.legacy.v0116.data.egress.scripting.Behavior.class);
		
		addc.accept(VER_0118, "inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType", AssistedEvacuationData.AssistedEvacuationRoleType.class);

		addc.accept(VER_0119, "merlin.data.egress.agents.OccProfile$AssistedEvacRole", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);
		
		addc.accept(VER_0122, "merlin.data.egress.geom.EgressCorridor", merlin.legacy.v0121.data.egress.geom.EgressCorridor.class);
		addc.accept(VER_0122, "merlin.data.egress.geom.EgressCorridor$DoorInfo", merlin.legacy.v0121.data.egress.geom.EgressCorridor.DoorInfo.class);
		addc.accept(VER_0122, "merlin.data.egress.geom.EgressStair", merlin.legacy.v0121.data.egress.geom.EgressStair.class);
		addc.accept(VER_0122, "merlin.data.egress.geom.EgressDoor", merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
		addc.accept(VER_0122, "merlin.data.egress.elevators.ElevatorDoor", merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);

		addc.accept(VER_0142, "merlin.data.egress.scripting.QueueObjectComp", QueueObjectComp.class);
		
		addc.accept(VER_0148, "merlin.data.egress.agents.OccLocObj", OccLocObj.class);
		addc.accept(VER_0148, "merlin.data.egress.agents.OccLocObjComp", OccLocObjComp.class);
		addc.accept(VER_0148, "merlin.data.egress.scripting.AbandonOccLocs", AbandonOccLocs.class);
		addc.accept(VER_0148, "merlin.data.egress.scripting.AbandonOccLocs$Which", AbandonOccLocs.Which.class);
		addc.accept(VER_0148, "merlin.data.egress.scripting.GotoOccLoc", GotoOccLoc.class);
		addc.accept(VER_0148, "merlin.data.egress.scripting.GotoOccLoc$Choice", GotoOccLoc.Choice.class);
		
		// Rooms stored before VER_0152 are read as legacy rooms, whose blockages are then handled
		// by addPre152Room and addPre0152Blockages.
		addc.accept(VER_0152, "merlin.data.egress.geom.EgressRoom", merlin.legacy.v0151.data.egress.geom.EgressRoom.class);
		addc.accept(VER_0152, "merlin.data.egress.geom.EgressBlockage", EgressBlockage.class);
		addc.accept(VER_0152, "merlin.data.egress.elevators.ElevatorRoom", merlin.legacy.v0151.data.egress.elevators.ElevatorRoom.class);
		
		addc.accept(VER_0157, "merlin.data.egress.scripting.Wait", merlin.legacy.v0156.data.egress.scripting.Wait.class);
		addc.accept(VER_0157, "merlin.data.egress.scripting.WaitForAssistance", merlin.legacy.v0156.data.egress.scripting.WaitForAssistance.class);
		addc.accept(VER_0157, "merlin.data.egress.scripting.WaitUntil", WaitUntil.class);
		addc.accept(VER_0157, "merlin.data.egress.scripting.WaitUntilEnd", WaitUntilEnd.class);
		
		// The same Elevator class name is registered for VER_0159 and VER_0161 with different
		// targets; the dictionary receives both with their version numbers.
		addc.accept(VER_0159, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0158.data.egress.elevators.Elevator.class);
		addc.accept(VER_0159, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class);
		
		addc.accept(VER_0160, "inferno.elevator.IElevator$Type", IElevator.Type.class);

		addc.accept(VER_0161, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0160.data.egress.elevators.Elevator.class);
		addc.accept(VER_0161, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData.class);
		addc.accept(VER_0161, "merlin.data.egress.elevators.ITimingModel", ITimingModel.class);
		addc.accept(VER_0161, "merlin.data.egress.elevators.ITimingModel$AccelModel", ITimingModel.AccelModel.class);
		addc.accept(VER_0161, "merlin.data.egress.elevators.ITimingModel$VelModel", ITimingModel.VelModel.class);
		addc.accept(VER_0161, "merlin.data.egress.elevators.ITimingModel$LegacyModel", ITimingModel.LegacyModel.class);

		addc.accept(VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.class);
		addc.accept(VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions$Mode", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.Mode.class);

		addc.accept(VER_0173, "merlin.data.SimParams", merlin.legacy.v0172.data.SimParams.class);		
		addc.accept(VER_0174, "merlin.data.RestorableProperties", RestorableProperties.class);
		
		addc.accept(VER_0178, "merlin.data.value.IVariant", IVariant.class);
		addc.accept(VER_0178, "merlin.data.value.ConstVariant", ConstVariant.class);
		addc.accept(VER_0178, "merlin.data.value.DiscreteVariant", DiscreteVariant.class);
		addn.accept(VER_0178, "merlin.data.value.DiscreteVariant$Entry", "thunderheadeng.util.value.DiscreteVariant$Entry");
		addc.accept(VER_0178, "merlin.data.value.VariantUtil", VariantUtil.class);
		
		// cameras and tours are converted to views
		addc.accept(VER_0179, "merlin.data.camera.Camera", Camera.class);
		// Camera classes are kept readable so convertPre179CamerasToViews can turn them into
		// views.
		addc.accept(VER_0179, "merlin.data.camera.Camera$PTZSpec", Camera.PTZSpec.class);
		addc.accept(VER_0179, "merlin.data.camera.CameraList", CameraList.class);
		addc.accept(VER_0179, "merlin.data.camera.CameraTour", CameraTour.class);
		addc.accept(VER_0179, "merlin.data.camera.CameraTourKeyFrame", CameraTourKeyFrame.class);
		addc.accept(VER_0179, "merlin.data.camera.ICameraObj", ICameraObj.class);
		addc.accept(VER_0179, "merlin.data.camera.IViewObj", IViewObj.class);

    	return ld;
    }
    
    /**
     * Repairs two known serial version ids and then tries the legacy dictionary, the header
     * helper, and finally default class loading, in that order.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
    	Class<?> clazz;

    	String name = osc.getName();
    	// When the descriptor's class name and stored id both match, the final "suid" field of the
    	// ObjectStreamClass is overwritten through reflection, so the later check of the
    	// descriptor against the local class passes; a failure is only logged.
    	TriConsumer<String, Long, Long> fixSUID = (cname, oldId, newId) -> {
        	if(name.equals(cname) && osc.getSerialVersionUID() == oldId) {
        		try { theUtil.assignFinalField(osc, ObjectStreamClass.class, "suid", newId); }
        		catch(Throwable t) { LOGGER.log(Level.SEVERE,  t.toString(), t); }
        	}
    	};
    	fixSUID.accept("merlin.data.image.ImageGroup", -4652532199843815353l, 9212342643049677319l);
    	fixSUID.accept("merlin.data.egress.agents.OccProfile$AssistedEvacRole", 1541259293717479369l, -2393726934323289716l);
    	
    	// The legacy dictionary wins, so an old class name mapped there never reaches the current
    	// class of the same name.
    	if((clazz = d_classLookup.resolveClass(name)) != null) return clazz;
    	if((clazz = d_teciio.resolveClass(osc)) != null) return clazz;
    	else return super.resolveClass(osc);
    }

    /**
     * Replaces legacy objects with their current forms while the stream reads them; each object
     * not handled by an earlier branch is passed to d_teciio.
     */
    @Override
   	protected Object resolveObject(Object obj) throws IOException {
    	// Each legacy egress component is converted, and pre-0009 doors are also recorded so
    	// agents' exit references can be remapped after the read.
    	if(obj instanceof AEgressComp) {
    		IEgressComp comp = ((AEgressComp)obj).fromLegacy();
    		if(obj instanceof merlin.legacy.v0009.EgressDoor)
    			d_pre0009ConvertedDoors.put(
					(merlin.legacy.v0009.EgressDoor)obj,
					(EgressDoor)comp
				);
    		return comp;
    	}
    	// Legacy geometry converts through the shared props pool.
    	if(obj instanceof merlin.legacy.v0013.data.geom.IGeom) return ((merlin.legacy.v0013.data.geom.IGeom)obj).fromLegacy(d_propsPool);
    	// Meshes from files before VER_0019 are replaced by their fixed form only when the
    	// primitive count is unchanged; otherwise a warning is logged and the mesh continues to
    	// the final handler.
    	if(d_version < Version.VER_0019.num && obj instanceof thunderheadeng.geometry.objs.Mesh) {
	    	thunderheadeng.geometry.objs.Mesh old = (thunderheadeng.geometry.objs.Mesh)obj;
	    	thunderheadeng.geometry.objs.Mesh fixed = old.fix();
	    	if(old.getNumPrims(7) != fixed.getNumPrims(7)) LOGGER.log(Level.WARNING, "Could not apply Mesh fix.");
	    	else return fixed;
    	}
    	if(obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType) return ((AssistedEvacuationData.AssistedEvacuationRoleType)obj).convert();
    	if(obj instanceof IElevator.Type) return ((IElevator.Type)obj).readResolve();
    	// Files before VER_0169 get their infinite urns fixed as they are read, ahead of the later
    	// pass over behaviors and sources.
    	if(d_version < Version.VER_0169.num && obj instanceof InfiniteUrn) return ((InfiniteUrn<?>)obj).fixZeroWeights();
    	return d_teciio.resolveObject(obj);
    }

	/*
	 * To ensure that any SMV file editing/linking is properly preserved.
	 */
	private void checkSmvFileLink(MerlinData md) {
		// Each scenario is checked separately, since each one can customize the data file
		// settings.
		for(Scenario scenario : md.scenarios.flatten(Scenario.class)) {
			checkSmvFileLink(md, scenario);
		}
	}

	private void checkSmvFileLink(MerlinData md, Scenario scenario) {
		// Only scenarios that customize smoke data input to enabled are checked; the cast gives
		// access to the customized flag and value.
		ScenarioRoot.ScenarioValue<Boolean> enabled = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(!enabled.customized() || !enabled.value()) return;
		
		// A file name that the scenario does not customize is not checked.
		ScenarioRoot.ScenarioValue<String> filename = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();

		// if the filename isn't customized for this scenario, all is fine
		if(!filename.customized()) return;

		// if there's no filename set:
		if(filename.value() == null) {
			// ...then it's trouble
			addWarning(Intl.intl("Invalid FDS Output Location, Missing Filename"), Intl.intl("FDS Output Integration Disabled"));
			// With no file name, smoke data input is turned off for that scenario only.
			md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE, false);
			return;
		}

		// A missing file triggers a search for it; any Throwable from the search is printed and
		// counted as not repaired.
		if(!(new File(filename.value())).exists()) {
			// try to repair the issue and find avaliable file location
			boolean repaired = false;
			try {
				repaired = updateSmvDataFileName(md, scenario);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// An unrepaired link only adds a warning here.
			if(!repaired) {
				addWarning(Intl.intl("Invalid FDS Output Location, Read Error"), Intl.intl("FDS Output Integration Disabled"));
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean updateSmvDataFileName(MerlinData md, Scenario scenario) throws Throwable {
		// Without the model's own path there is no starting directory for the search.
		if(null == d_pthFilePath) return false; // if no filename passed, we can't search from it

		// Repeats the caller's checks, so this method is safe to call on its own.
		ScenarioRoot.ScenarioValue<Boolean> enabled = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(!enabled.customized() || !enabled.value()) return false;

		ScenarioRoot.ScenarioValue<String> filename = (ScenarioRoot.ScenarioValue)md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();

		if(!filename.customized() || filename.value() == null) return false;
		
		File search = new File(d_pthFilePath);
		
		// An existing file needs no repair, so this returns false.
		if((new File(filename.value()).exists())) return false;

		// search this location and each parent for the referenced file
		for(; search != null;) {
			// Each directory from the model's path up to the filesystem root is tried in turn,
			// until getParentFile returns null.
			File found = IOUtil.resolvePath(filename.value(), search, true);

			if(found == null || !found.exists()) {
				// try the parent directory
				search = search.getParentFile();
			} else {
				// The first existing match is stored for this scenario and reported in a warning.
				md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME, found.getPath());
				addWarning(Intl.intl("Updated SMV Location"), found.getPath());
				return true;
			}
		}

		return false;
	}

	/**
	 * Key for mapping pre-17 behaviors.
	 */
	private static class BehaviorKey {
		/**
		 * Exit doors of a pre-17 behavior; two keys are equal when their sets are equal.
		 */
		public final Set<EgressDoor> exits;
		/**
		 * Initial delay distribution, compared with equals.
		 */
		public final IDistributedVal<UnitDouble> delay;
		public BehaviorKey(Set<EgressDoor> exits, IDistributedVal<UnitDouble> delay) {
			this.exits = exits;
			this.delay = delay;
		}
		/**
		 * The sum of both hashes is consistent with equals, which compares the same two fields.
		 */
		@Override
		public int hashCode() { return 2244410 + exits.hashCode() + delay.hashCode(); }
		@Override
		public boolean equals(Object obj) {
			if(obj == this) return true;
			else if(!(obj instanceof BehaviorKey)) return false;
			BehaviorKey bk = (BehaviorKey)obj;
			// Keys are equal when exit sets and delays are both equal, so agents with matching
			// exits and delays share a behavior.
			return exits.equals(bk.exits) && delay.equals(bk.delay);
		}
	}
}
