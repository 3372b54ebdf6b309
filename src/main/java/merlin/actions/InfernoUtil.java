/*
 * Turns the editing model (MerlinData and its SimParams) into a populated simulator knowledge base
 * (KB), and also offers a few standalone geometry and path helpers. mkInfernoParam copies run
 * settings into a Param, and mkInfernoKB then runs a fixed chain of builders: mesh and nodes
 * first, then attractors, queues, teams, targets, behaviors, restrictions, vehicles, profiles,
 * occupants, groups, goals, sources and JSON objects. Each builder records its UI-to-simulator
 * translation in an identity map, and later builders only look objects up in the maps that earlier
 * ones filled, so the call order cannot be rearranged freely. A single TagGenerator and a single
 * SimError list are shared by every step, and new tags reach the KB only when commitToKb runs.
 * InfernoGetter reuses buildMesh on its own to answer path-length queries and to run clustering
 * work in parallel on the KB's thread pool.
 */
package merlin.actions;

import common.data.ClientAwareness;
import common.data.SpeedInSmoke;
import common.data.WaitMode;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.ai.JoinGroupGoal;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.PathGen;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.IFunction1d;
import merlin.data.views.Viewpoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.mv.MerlinColors;
import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/** Miscellaneous inferno utilities.	
 */
public class InfernoUtil {
	
	/**
	 * Units in which values are read from the UI model before they go to the simulator; lengths
	 * are taken in metres throughout this class.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	
	public static final Unit TIME_UNIT = SI.SECOND;
	
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	
	/**
	 * Occupant density unit, a count per square metre, built from the dimensionless unit divided
	 * by metres squared.
	 */
	public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));
	
	private static final Logger LOGGER=Logger.getLogger(InfernoUtil.class.getName());
	
	/**
	 * Types passed as a TypeFilter to the dependency snapshot in mkInfernoKB; the snapshot's
	 * reference queries for behaviors, teams and profiles run against this set.
	 */
	private static final Class<?>[] REFERENCED_TYPES = new Class<?>[]{
		Behavior.class, AssistedEvacTeam.class, OccProfile.class
	};

	/**
	 * Distance in metres that findMeshLoc may move a point onto the mesh before it reports a
	 * warning; it is compared squared, so the threshold is 0.25.
	 */
	private static final double PROJECTED_DIST_TOL = 0.5;
	
	/**Root file name for exported simulation files.<br> */
	public static String rootFn(String pthFn) {
		// Folder separators (backslash or slash) are stripped. Trailing .pth and .txt endings are removed
		// repeatedly and case-insensitively, so "run.TXT.pth" becomes "run".
		int ixSlash=Math.max(pthFn.lastIndexOf('\\'), pthFn.lastIndexOf('/'));
		// Math.max keeps the later of the two separator kinds, so in "a/b\c.pth" only "c.pth" is
		// kept; when neither separator occurs both indexes are -1 and the name is left whole.
		if (ixSlash>-1) pthFn=pthFn.substring(ixSlash+1);
		while (pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt")) pthFn=pthFn.substring(0, pthFn.length()-4);
		return pthFn;
	}
		
	/** Creates the Inferno parameters structure.<br> */
	public static Param mkInfernoParam(MerlinApp app,MerlinData md,File dir,String rootFn,String sharedRootFn,File simulationList,int variationCount,boolean debug){
		// All run settings below are read from the model's SimParams; the Param object is only
		// filled here and carries no other state.
		SimParams sp=md.simParams;
		
		// An absent simulation list becomes an empty string, and the output folder is passed as an
		// absolute path.
		Param p=new Param(rootFn,simulationList!=null?simulationList.getAbsolutePath():"",md.scenarios.getActive().getName(),dir.getAbsolutePath());
		
		// Unit used only to read DENSITY_MAX below.
		Unit invOccDensityu=SIUS.unit(3);
		
		// Set up base inferno params
		p.max_time=sp.get(SimParams.RUNTIME_MAX_FLAG) ? sp.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND) : 0;
		p.show_vis=sp.get(SimParams.SHOW_RUNTIME_VIS);
		
		// Agent movement model
		p.reactive_steering=sp.get(SimParams.REACTIVE_STEERING);
		p.inertia=sp.get(SimParams.REACTIVE_STEERING); //inertia is only set if reactive steering is used
		p.vel_from_density=!sp.get(SimParams.REACTIVE_STEERING); //Velocity from density is determined by fundamental curve or not.
		if (!sp.get(SimParams.REACTIVE_STEERING)) {
			// Fixed maximum specific flow (persons / meter / second) without reactive steering
			p.specific_flowrate_max=1.32;
		}else if(sp.get(SimParams.USE_DOOR_QUEUES)){
			p.specific_flowrate_max=sp.get(SimParams.SPECIFIC_FLOW_STEERING).getValue(SIUS.unit(12));	//(12) = p / (m.s) Reactive steering + queues -> use specific flow steering
		}else{
			p.specific_flowrate_max=Double.POSITIVE_INFINITY; //Reactive steering without queues -> unlimited specific flow
		}
		p.door_flow_from_density=sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG);
		p.density_max=sp.get(SimParams.DENSITY_MAX).getValue(invOccDensityu);
		p.handle_collisions=sp.get(SimParams.HANDLE_COLLISIONS);
		p.force_separation=sp.get(SimParams.FORCE_SEPARATION);
		
		// Door boundary layer in metres; addNodes subtracts this same setting from both sides of
		// each door when door queues are on.
		p.boundary_layer=sp.get(SimParams.DOOR_BOUNDARY_LAYER).getValue(SI.METER);
		
		// Timing params; data in in seconds
		p.dt_csv_data=sp.get(SimParams.DT_CSV).getValue(SI.SECOND);
		p.dt_init=sp.get(SimParams.DT_SIM).getValue(SI.SECOND);
		p.dt_vis=sp.get(SimParams.DT_VIS).getValue(SI.SECOND);
		p.dt_wall_meta=sp.get(SimParams.DT_STATUS).getValue(SI.SECOND);
		p.dt_snapshot=sp.get(SimParams.DT_SNAPSHOT).getValue(SI.SECOND);
		p.social_distance_csv_output=sp.get(SimParams.WRITE_SOCIAL_DISTANCE);
		p.social_distance_value=sp.get(SimParams.SOCIAL_DISTANCE).get(SI.METER);
		
		p.min_flowrate_factor=sp.get(SimParams.MIN_FLOWRATE_FACTOR);
		
		// File names
		p.imported_geom=FileUtil.getVisFn(dir,sharedRootFn,variationCount).getPath();
		p.views=FileUtil.getViewsFn(dir,sharedRootFn,variationCount).getPath();

		p.max_trim_error=sp.get(SimParams.MAX_TRIM_ERROR).getValue(SI.METER);
		p.show_vis=debug;
		p.low_speed_threshold=sp.get(SimParams.LOW_SPEED_THRESHOLD).getValue(SI.METER.divide(SI.SECOND));
		p.low_speed_averaging_time=sp.get(SimParams.LOW_SPEED_AVERAGING_TIME).getValue(SI.SECOND);
		p.occ_csv_file_as_one=sp.get(SimParams.OCC_CSV_FILE_MERGE);
		p.write_occ_params_file=sp.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE);
		p.measurement_region_seekspeed=sp.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED);
		p.smvDataEnable = sp.get(SimParams.SMV_DATA_ENABLE);
		p.smvDataFilePath = null;
		p.smvDataLastModified = 0L;
		// The SMV fields were reset to null and 0 just above and are only filled when SMV data is
		// enabled; a saved model resolves the file name against the model file's location, and an
		// unsaved one uses the name as given.
		if (sp.get(SimParams.SMV_DATA_ENABLE)) {
			File smvFile;
			if (md.filename!=null)
				smvFile = IOUtil.resolvePath(sp.get(SimParams.SMV_DATA_FILE_NAME), new File(md.filename), true);
			else
				smvFile = new File(sp.get(SimParams.SMV_DATA_FILE_NAME));
			// The SMV path is stored relative to the output folder.
			p.smvDataFilePath = FilenameManager.getRelativeFilename(dir, smvFile, false);
			p.smvFDSTimeOffset = sp.get(SimParams.FDS_SIM_TIME_OFFSET).getValue(SI.SECOND);
			// lastModified falls back to 0 when no File object was produced.
			p.smvDataLastModified = smvFile!=null? smvFile.lastModified() : 0;
			p.smvHypoxiaLimit = sp.get(SimParams.HYPOXIA_LIMIT).get(Unit.ONE);
		}
		p.attr_default_idle_time=sp.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME).get(SI.SECOND);
		p.occtarget_conflict_resolve_time=sp.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME).get(SI.SECOND);
		p.dynamictarget_search_dt=sp.get(SimParams.DYNAMIC_TARGET_SEARCH_DT).get(SI.SECOND); //when do we search again for a new location for the dynamic occ target
		
		p.enable_json_output=sp.get(SimParams.WRITE_JSON_FILES);
		
		return p;
	}
  
	/**
	 * Creates the KB object by populating it with objects from the merlin data structure.
	 * @param md the merlin data
	 * @param p the simulator params
	 * @param errors the error list returned if errors in the setup were found
	 * @param progress task progress for the progress bar
	 * @return the knowledge base object populated with simulation data, along with lookup data.
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param p, List<SimError> errors, ITaskProgress progress) {
		// Every stage below is followed by progress.check(), which is where a cancellation can
		// interrupt the build.
		progress.setMessage(Intl.intl("Preparing simulator"));
		
		// Set up base inferno params
		KB kb=new KB(p);
		// Dependency snapshot of the active scenario, restricted to REFERENCED_TYPES; it is
		// started over the model's children at once and later queried by getProfilesInUse,
		// addBehaviors and addAssistedEvacTeams.
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, MerlinDepSnapshot.ACTIVE_SCENARIO, new TypeFilter(REFERENCED_TYPES));
		deps.start(md, md.getChildren());
		progress.check();
		// Shared by every stage; tags it creates live only in the generator until commitToKb,
		// which addOccs also calls once per occupant and which runs one last time at the end.
		TagGenerator tags = new TagGenerator(kb);
		
		//build lookup datastructures
		Map<IEgressComp,ANode> nodeMap=new LinkedIdentityHashMap<>();
		Map<Elevator,inferno.elevator.Elevator> elevatorMap = new HashMap<>();
		Map<Floor,Integer> floorIDMap = new HashMap<>();
		
		// Add mesh
		InfernoGeomInfo igeoms = buildMesh(progress, md, kb, tags, errors, nodeMap, elevatorMap, floorIDMap);
		progress.check();
		
		// Add animated geometry
		addAnimatedGeoms(md, kb);
		progress.check();
		
		// Resolved before addBehaviors so that behaviors generated for attractors also receive a
		// BehaviorSim.
		Map<Attractor, Behavior> attractors = finalizeAttractors(md);
		// Every attractor, enabled or not, is returned to the caller in KBInfo.
		Collection<Attractor> attractorList = md.attractorsRoot.flatten(Attractor.class);
		
		// Add queues
		QIdGenerator localQId=new QIdGenerator();
		// Base queues must exist before addMetaQueues, which finds its children in the base queue
		// map.
		Map<QueueObject,QBaseQueue> qMap = addBaseQueues(md, kb, localQId, errors);
		Collection<QueueObject> qList = md.queues.flatten(QueueObject.class);
		Map<QueueObjectComp,QMetaQueue> metaQMap = addMetaQueues(md, kb, localQId, qMap);
		progress.check();
		
		// Add AE teams members assignments will be done after occupants are created
		Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeams = addAssistedEvacTeams(md, kb, deps);
		progress.check();
		
		//---Occ Goal Targets
		Map<OccTarget,inferno.data2.OccTarget> occTargets = addOccTargets(md, kb, errors);
		progress.check();
		
		Map<OccGroupObj,OccGroup> occGroups = new LinkedIdentityHashMap<>();
		Map<OccGroupObj,OccGroupType> occGroupTypes = new LinkedIdentityHashMap<>();
		
		// Add Behaviors (part 1); goals added in second part after profiles are added
		Map<Behavior,BehaviorSim> behaviorMap = addBehaviors(md, deps,  kb, errors, tags, attractors);
		progress.check();
		//---Attractors
		Map<Attractor, AttractorSim> attrMap = addAttractors(md, kb, attractors, behaviorMap, nodeMap, tags, errors);
		progress.check();
		
		//---Attractor restrictions used by profiles, occupants and behaviors
		Set<OccProfile> profilesInUse = getProfilesInUse(md, deps, behaviorMap);
		Set<Behavior> behaviorsInUse = behaviorMap.keySet();
		Collection<EgressAgent> occsInUse = md.agents.flatten(EgressAgent.class, a -> a.isEnabled());
		Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp = addAttrRestrictions(md, attrMap, occsInUse, profilesInUse, behaviorsInUse);
		progress.check();
		
		//---Vehicle bodies
		Map<VehicleShape,VehicleBody> vehicleMap = addVehicleBodies(md, kb, profilesInUse, behaviorMap.keySet());
		progress.check();
		
		//---CompRestrictions
		Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap = addCompRestrictions(md, nodeMap, igeoms, elevatorMap, occsInUse, behaviorsInUse, profilesInUse);
		progress.check();
		
		
		// For each profile in use on some occupant, do profile conversion
		Map<OccProfile,OccProfileSim> profMap = addProfiles(profilesInUse, md, kb, vehicleMap, compRestrictionsMap, attrSuscp, tags);
		progress.check();
	
		//---Occupants
		Map<EgressAgent, Occupant> occMap = addOccs(md, kb, nodeMap, occsInUse, errors, vehicleMap, elevatorMap, profMap, behaviorMap, compRestrictionsMap, attrSuscp, tags);
		progress.check();
		
		// Now that agents are added this groups can be
		// > occ groups ("agent groups" in the merlin UI)
		// |--> occ group types ("group templates" in the merlin UI)
		// > occ groups can only be added when occs are present (and before the goals, which join them)
		addOccGroups(md, kb, occGroups, occGroupTypes, profMap, occMap);
		progress.check();
		
		// Now that all semantic data structures are created and populated, add goals to behaviors
		finishBehaviors(md, kb, errors, tags, behaviorMap, new GoalObjMaps(nodeMap, elevatorMap, floorIDMap, aeTeams, qMap, metaQMap, occTargets, attrMap, vehicleMap, compRestrictionsMap, attrSuscp, behaviorMap, profMap, occGroups));
		progress.check();
		
		// Now that the occupant is created the assigned occupants can be looked up
		finishAETeams(aeTeams, occMap);
		progress.check();
		
		//---Occupant Sources
		addOccSources(md, kb, profMap, behaviorMap, nodeMap, occGroupTypes);
		progress.check();
		
		//---JSONFILES
		addJson(md, kb);
		progress.check();
		
		// Final commit of tags created by the goal, source and JSON stages.
		tags.commitToKb(kb);
		progress.check();
		
		return new KBInfo(kb, nodeMap, igeoms, qList, attractorList);
	}
	
	//-----FINALIZE ATTRACTORS--------------------
	/** figures out the proper behavior asociated with the attractor and returns the mapping between
	 * each attractor and its behavior*/
	private static Map<Attractor,Behavior> finalizeAttractors(MerlinData md){
		// Only enabled attractors and templates are mapped; the linked map keeps model order for
		// addAttractors.
		Map<Attractor,Behavior> result = new LinkedIdentityHashMap<>();
		for (Attractor attr : md.attractorsRoot.flatten(Attractor.class,
														attr -> attr.isEnabled() || attr.isTemplate())){
			Behavior behavior = attr.get(Attractor.BEHAVIOR);
			
			// Matched by identity against the sentinel behavior; a fresh two-action behavior is
			// built for each such attractor, so two attractors never share one.
			if (behavior == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR){
				//2 step behavior needs to be generated.
				behavior = new Behavior(String.format(Intl.intl("Goto %s"), attr.getName()));
				// The generated behavior walks to the attractor within WAIT_RADIUS, waits if the
				// attractor cannot be reached, and then waits WAIT_TIME.
				behavior.add(new GotoCurrentAttractor(null,
													  attr.get(Attractor.WAIT_RADIUS),
													  GotoCurrentAttractor.TargetUnreachable.WAIT)
							 );
				behavior.add(new Wait(attr.get(Attractor.WAIT_TIME)));
			}
			result.put(attr, behavior);
		}
		return result;
	}

	/** Tries to find the mesh triangle of a location. If it is not found, the location is projected onto the
	 * mesh and a warning is reported if it moved more than PROJECTED_DIST_TOL; returns null if it cannot be
	 * placed on the mesh. */
	private static TriPoint findMeshLoc(KB kb, Consumer<? super SimError> errors,
										IMerlinObj sourceObj, String objectTypeName, String objectName,
										Point3d location){
		// The exact triangle lookup is tried first; only when it fails is the point moved.
		Tri tri = kb.getMesh().getTri(location);
		
		if (tri != null) 
			return new TriPoint(tri, location);

		// The point is not on a triangle, so it is raised by 12.5 cm and projected onto the mesh.
		TriPoint result = kb.getMesh().projectToMesh(Util3D.add(location, new Vector3d(0,0,.125)));
		if (result==null) {
			// The failure is reported at MODERATE level, and the null return tells the caller to
			// leave the object out.
			errors.accept(new SimError(SimError.Level.MODERATE,
									   String.format(Intl.intl("The %1$s, \"%2$s\", could not be found on the navigation mesh at %3$s."),
													 objectTypeName, objectName, format(location,1)),
									   String.format(Intl.intl("Adjust the location of the %s or ignore to exclude the object from the simulation."),
													 objectTypeName),
									   sourceObj));
			return null;
		}
		// Compared squared with 0.25: a point moved 0.6 m (0.36) is reported, while one moved 0.4
		// m (0.16) is kept silently; either way the projected point is returned.
		if (result.p.distanceSquared(location) > PROJECTED_DIST_TOL*PROJECTED_DIST_TOL) {
			errors.accept(new SimError(SimError.Level.MODERATE,
									   String.format(Intl.intl("The location for \"%1$s\" was adjusted %2$.1f m to %3$s."),
													 MerlinUtil.getName(sourceObj), result.p.distance(location), format(result.p,1)),
									   Intl.intl("Check that the adjusted location makes sense."),
									   sourceObj));
		}
		return result;	 
	}

	//----Attractors
	private static Map<Attractor, AttractorSim> addAttractors(MerlinData md, KB kb,
															  Map<Attractor,Behavior> attractors,
															  Map<Behavior, BehaviorSim> behaviors,
															  Map<IEgressComp,ANode> nodeMap,
															  TagGenerator tags, List<SimError> errors){
		Map<Attractor, AttractorSim> result = new LinkedIdentityHashMap<>();
		for (Map.Entry<Attractor,Behavior> attrEntry : attractors.entrySet()){
			Attractor attr = attrEntry.getKey();
			
			// Convert location
			TriPoint tloc=null;
			// Attractors that need no location keep a null TriPoint and are still created.
			if (attr.requiresLocation()){
				Point3d location = attr.get(Attractor.LOCATION);
				tloc = findMeshLoc(kb, errors::add, attr, Intl.intl("Trigger"), attr.getName(), location);
				
				//Skip the attractor if its location could not be found on the mesh; the error was already reported.
				if (tloc==null) continue;
			}
			
			// Convert awareness rooms
			Set<ANode> rooms = Collections.emptySet();
			// With room awareness, disabled rooms and rooms with no node are dropped; if none
			// remain the attractor is skipped without any error.
			if (attr.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
				rooms = new LinkedIdentityHashSet<ANode>();
				for (IEgressOccupiable room : attr.get(Attractor.ROOMS)) {
					if (!room.isEnabled())
						continue;
					ANode node = nodeMap.get(room);
					if (node==null)
						continue;
					rooms.add(node);
				}
				if (rooms.isEmpty())
					continue;
			}
			
			// Convert behaviors
			BehaviorSim behavior = behaviors.get(attrEntry.getValue());
			// addBehaviors added every value of the attractors map, so a BehaviorSim exists for
			// each entry.
			assert behavior != null;
			
			// Add the attractor
			AttractorSim.PlaceType type = AttractorSim.PlaceType.values()[attr.get(Attractor.TYPE).ordinal()];
			AttractorSim.Awareness awareness = AttractorSim.Awareness.values()[attr.get(Attractor.AWARENESS).ordinal()];
			AttractorSim.InfluenceFrom influenceFrom = AttractorSim.InfluenceFrom.values()[attr.get(Attractor.ATTR_INFLUENCE_FROM).ordinal()];
			IVariant<UnitDouble> influence = attr.get(Attractor.ATTR_INFLUENCE);
			// The influence variant becomes a list of (seconds, unitless value) pairs; its initial
			// value is passed separately below.
			List<Pair<Double, Double>> influenceCurve = influence.getDiscreteValues(true).stream()
					.map(entry -> new Pair<>(entry.t.getValue(SI.SECOND), entry.val.getValue(Unit.ONE)))
					.collect(Collectors.toList());
			// Tag names become simulator tags through the TagGenerator, which creates any tag it
			// has not seen.
			ObjsFilter<Tag> tagFilter = attr.get(Attractor.OCC_TAG_FILTER).mapTo(tagName -> tags.getTag(tagName));		
			Predicate<Occupant> occFilter = filterOccsByTag(tagFilter);
			AttractorSim attrSim = new AttractorSim(
					new AttractorSim.Props(
							attr.getResultsId(),
							attr.getName(),
							type,
							attr.get(Attractor.RANK),
							behavior,
							attr.get(Attractor.REQUIRES_COMPLETION),
							awareness,
							attr.get(Attractor.AWARENESS_COUNT),
							attr.get(Attractor.AWARENESS_TIME).get(SI.SECOND),
							attr.get(Attractor.REMEMBER_OUTSIDE_AWARENESS),
							attr.get(Attractor.INFLUENCE_RADIUS).get(Geometry.LENGTH_UNIT),
							influence.getInitialValue().getValue(Unit.ONE),
							influenceCurve,
							influenceFrom,
							attr.get(Attractor.IGNORE_OCC_SUSC),
							rooms,
							attr.get(Attractor.OCC_REACT_TIME).toSim(),
							occFilter),
					tloc);
			kb.addAttractor(attrSim);
			result.put(attr, attrSim);
		}
		return result;
	}
	
	/**
	 * ALL and NONE become constant predicates; FROM_LIST uses a tag filter whose logic is NONE
	 * when the list is rejected and ANY otherwise.
	 */
	private static Predicate<Occupant> filterOccsByTag(ObjsFilter<Tag> tagFilter){
		switch (tagFilter.mode) {
			case ALL: return Predicates.alwaysTrue();
			case NONE: return Predicates.alwaysFalse();
			case FROM_LIST: {
				IOccFilter.ByTag.Logic logic = tagFilter.rejected ? IOccFilter.ByTag.Logic.NONE : IOccFilter.ByTag.Logic.ANY;
				return new IOccFilter.ByTag(logic, tagFilter.objects);
			}
			default:
				assert false;
				return Predicates.alwaysTrue();
		}
	}
	
	
	private static Map<OccTarget,inferno.data2.OccTarget> addOccTargets(MerlinData md, KB kb, List<SimError> errors){
		// locid only advances for targets placed on the mesh, so simulator ids run 0..n-1 with no
		// gaps.
		int locid=0;
		Map<OccTarget,inferno.data2.OccTarget> result = new LinkedIdentityHashMap<>();
		for (OccTarget target : md.occTargets.flatten(OccTarget.class, OccTarget::isEnabled)){
			//step1: find Triangulation stuff to place the goal location in the Mesh
			Point3d location = target.get(OccTarget.LOCATION);
			TriPoint meshLoc = findMeshLoc(kb, errors::add, target, Intl.intl("Occupant Target"), target.getName(), location);
			if (meshLoc==null) continue;
			
			//step 2 Target orientation is stored as unitangle represented with a z-axis of rotation.
			//convert to orientation vector
			UnitDouble angle = target.get(OccTarget.ORIENT);
			// The stored angle turns the +X axis about +Z to give a direction vector; a target
			// with no angle gets a null orientation.
			Vector3d orient = angle!=null ? Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, angle.get(Geometry.ANGLE_UNIT)) : null;
			
			//Step 3: create inferno object of Occ Target
			//step4 store in list and result for further referencing
			inferno.data2.OccTarget targetSim = new inferno.data2.OccTarget(locid++,
																	 target.getName(),meshLoc,
																	 orient,
																	 target.get(OccTarget.PRIORITY));
			kb.getOccTargets().add(targetSim);
			result.put(target, targetSim);
			
		}
		
		//Final step; Initialize occ targets
		kb.getOccTargets().initTargets();
		return result;
	}
	
	private static Set<OccProfile> getProfilesInUse(MerlinData md, MerlinDepSnapshot deps, Map<Behavior, BehaviorSim> behaviorMap) {
		// Insertion-ordered, so profile conversion follows reference order.
		Set<OccProfile> inUseProfs = new LinkedHashSet<>();
		//Obtain the profiles in use
		deps.getObjReferences(IMerlinObj.class, OccProfile.class, Filters.acceptAll(), (src, link, tgt)-> {
			IMerlinObj source=(IMerlinObj)src;
			OccProfile target=(OccProfile)tgt;
			if ((source instanceof EgressAgent) && !((EgressAgent)source).isEnabled()) return;
			if ((source instanceof OccSourceObj) && !((OccSourceObj)source).isEnabled()) return;
			inUseProfs.add(target);
		});
		//Obtain profiles used in behaviors incase agents change them.
		for (Behavior behavior : behaviorMap.keySet()){
			Collection<ChangeProfile> changeProfileActions = behavior.flatten(ChangeProfile.class);
			changeProfileActions.forEach(a->inUseProfs.addAll(a.getAllTargetProfiles()));
		}
		return inUseProfs;
	}

	/**Display props for converting Merlin geometry to inferno geometry.<br> */
	private static MerlinDispProps getDisplayProps(MerlinData md) {
		// The display props never select anything, and rooms are colored by their set color, so
		// geometry colors come from the model settings.
		MerlinDispProps props=new MerlinDispProps(md,new MerlinColors(),Predicates.alwaysFalse());
		props.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);
		props.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.DEFAULT);
		props.setDoorDrawOptions(-1,false);
		props.setStairDrawOptions(-1,false);
		return props;
	}
	
	private static InfernoGeomInfo buildMesh(ITaskProgress progress, MerlinData md,KB kb,TagGenerator tags,List<SimError> errors,Map<IEgressComp,ANode> nodeMap,Map<Elevator,inferno.elevator.Elevator> elevatorMap,Map<Floor,Integer> floorIDMap){
		// The split has nine parts and matches the nine incrementParent calls below, so adding or
		// removing a stage means changing both.
		try (SplitProgress sprog=progress.split(9)) {
			IMerlinDispProps dispProps=getDisplayProps(md);

			// Elevator components come first in this linked set, so their geometry and nodes come
			// first too.
			Set<IEgressComp> comps=collectEnabledComps(md);
			InfernoGeomInfo infernoGeom=collectInfernoGeom(sprog,dispProps,comps);
			sprog.incrementParent();

			List<InfernoGeom> igeoms=infernoGeom.igeoms;
			nodeMap.putAll(mkNodeMap(sprog,md,igeoms));
			sprog.incrementParent();

			// The material map needs Param.out_results from the KB, because texture images are
			// saved next to the results.
			Map<IMaterial,Material> matMap=mkMatMap(sprog,md,kb,igeoms);
			sprog.incrementParent();
			// Nodes are added before the mesh exists; createInfernoMesh later gives them triangles
			// and door edges.
			addNodes(sprog,md,kb,infernoGeom,nodeMap,matMap,tags);
			sprog.incrementParent();

			Map<Viewpoint,Integer> camIdMap=new HashMap<>();

			addSecurityCameras(md,kb,camIdMap);
			sprog.incrementParent();

			// Only the first builder in the returned array is turned into the simulator mesh.
			InfernoGeomBuilder[] meshes=constructMeshes(sprog,md,igeoms,errors);
			sprog.incrementParent();

			Mesh mesh=createInfernoMesh(sprog,kb,igeoms,dispProps,nodeMap,matMap,meshes[0],errors);
			sprog.incrementParent();
			// The mesh is set on the KB before elevators are added and before triangle search
			// connections are built from it.
			kb.setMesh(mesh);

			addElevators(sprog,md,kb,nodeMap,elevatorMap,floorIDMap);
			sprog.incrementParent();

			sprog.setMessage(Intl.intl("Initializing triangle connections"));
			// Needs both the finished mesh and the elevators just added.
			kb.getElevatorModel().initTriSearchConnections(mesh.getTris());
			sprog.incrementParent();

			return infernoGeom;
		}
	}
	
	private static Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> addCompRestrictions(MerlinData md,Map<IEgressComp,ANode> nodeMap,InfernoGeomInfo igeoms,Map<Elevator,inferno.elevator.Elevator> elevatorMap,
																									   Collection<EgressAgent> occsInUse,Collection<Behavior> behaviorsInUse,Collection<OccProfile> profilesInUse ){
		// Identity-keyed, so each distinct CompRestrictions object is converted once and shared by
		// profiles, agents and behaviors.
		Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> map = new LinkedIdentityHashMap<>();
		
		//Helper function for adding restrictions to the map
		Function<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> mapRestrictions = merlinComps -> {
			
			//minimize the list we need to store by picking whichever is smaller the list of rejected or list of allowed components
			Set<ANode> restrictedNodes = new LinkedHashSet<>();
			
			//filter only enabled components or elevators that are used..
			Predicate<IMerlinObj> filter = comp -> igeoms.finalComps.containsKey(comp) || ((comp instanceof Elevator) && ((Elevator)comp).isEnabled());
			
			Set<IMerlinObj> rejectedComps = theUtil.filter(merlinComps.getAllRejected(md), filter);
			
			// Each accepted component with geometry is replaced by the sources of its geometries;
			// all other accepted components are kept as they are.
			Set<?> acceptedComps = new LinkedIdentityHashSet<>(theUtil.flatMap(theUtil.filter(merlinComps.getAllAccepted(md), filter), obj -> {
							List<InfernoGeom> objIGeoms = igeoms.finalComps.get(obj);
							if (objIGeoms==null)
								return Collections.singletonList(obj);
							return theUtil.map(objIGeoms, igeom -> igeom.source); //map list of igeoms to igeom.source list
			}));
			// The smaller set is stored, with ties going to the rejected list: 2 rejected against
			// 10 accepted stores the 2 with reject=true, and 5 against 5 also stores the rejected
			// 5.
			boolean reject = rejectedComps.size()<=acceptedComps.size();
			Collection<?> comps = reject ? rejectedComps : acceptedComps;
			
			for (Object comp : comps){
				// An elevator is restricted through the pickup node of every one of its levels,
				// not through a single node.
				if (comp instanceof Elevator){
					inferno.elevator.Elevator elevator = elevatorMap.get(comp);
					
					//restrict the pickup node of every level of the elevator
					for (ElevatorLevel level : elevator.getLevels()){
						restrictedNodes.add(level.pickupNode);
					
					}
				} else {
					ANode node = nodeMap.get(comp);
					if (node != null)
						restrictedNodes.add(node);	
				}
			}
			
			// fixedBehavior is true only when the elevator restriction mode is FROM_BEHAVIOR.
			boolean fixedBehavior=OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR.equals(merlinComps.getTypeInfo(OccProfile.CompRestrictions.Type.ELEVATOR).mode);
			return new OccProfileSim.CompRestrictions(restrictedNodes,reject,fixedBehavior);
		};
		
		Consumer<OccProfile.CompRestrictions> add = cr -> map.computeIfAbsent(cr, mapRestrictions);
		
		//Add all profiles in use
		for (OccProfile prof : profilesInUse)
			add.accept(prof.get(OccProfile.PROP_RESTRICTED_COMPONENTS));
		
		//Add any component restriction overrides
		for (EgressAgent a : occsInUse){
			EgressAgent.AgentValue<OccProfile.CompRestrictions> rcompsVal=a.getStoredProfileVal(OccProfile.PROP_RESTRICTED_COMPONENTS);
			if (rcompsVal.isLocal())
				add.accept(rcompsVal.value());
		}
		
		//Add and changes by behaviors
		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)){
			IProfileProp<?,?> prop = changeProp.getProp();
			if (prop==OccProfile.PROP_RESTRICTED_COMPONENTS)
				add.accept(changeProp.get(OccProfile.PROP_RESTRICTED_COMPONENTS));
		}
		
		return map;
	}
	
	private static Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> addAttrRestrictions(MerlinData md,Map<Attractor,AttractorSim> attrMap,
																						   Collection<EgressAgent> occsInUse,Collection<OccProfile> profilesInUse,
																						   Collection<Behavior> behaviorsInUse){
		// Keyed by filter equality, unlike the identity maps used elsewhere, so equal filters
		// share one predicate.
		Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> map = new LinkedHashMap<>();
		
		Function<ObjsFilter<Attractor>,Predicate<AttractorSim>> mapRestrictions = restr -> {
			// Each UI attractor in the filter is replaced by the AttractorSim that addAttractors
			// created for it.
			ObjsFilter<AttractorSim> restrSim = restr.mapTo(attrMap::get);
			return restrSim.getFilter();
		};
		
		Consumer<ObjsFilter<Attractor>> mapFilter = filter -> map.computeIfAbsent(filter, mapRestrictions);
		Consumer<OccProfile> mapProfile = prof -> mapFilter.accept(prof.get(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
		
		//Add all profiles in use
		for (OccProfile prof : profilesInUse)
			mapProfile.accept(prof);
	
		//Add any component restriction overrides
		for (EgressAgent a : occsInUse){
			OccProfile prof = a.getProfile();
			if (prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS))
				mapProfile.accept(prof);
		}
		
		//Add any ChangeProfileProp(.. restrictions...) behaviors
		for (Behavior behavior : behaviorsInUse){
			// Filters that ChangeProfileProp actions can install at run time are converted ahead
			// of time for convertProfileProp.
			for (ChangeProfileProp change : behavior.flatten(ChangeProfileProp.class)){
				if (change.getProp()==OccProfile.PROP_ATTRACTOR_RESTRICTIONS){
					@SuppressWarnings("unchecked") // already checked that value corresponds to prop.
					ObjsFilter<Attractor> filter = (ObjsFilter<Attractor>)change.get(OccProfile.PROP_ATTRACTOR_RESTRICTIONS);
					mapFilter.accept(filter);
				}
			}
		}
		
		return map;
	}
	
	//---------BEHAVIORS & GOALS----------
	
	private static Map<Behavior,BehaviorSim> addBehaviors(MerlinData md,MerlinDepSnapshot deps,KB kb,List<SimError> errors,TagGenerator tags,Map<Attractor,Behavior> attractors){
		// Behaviors referenced by any object count as used, except references from disabled agents
		// and disabled occupant sources.
		Set<Behavior> usedBehaviors=new LinkedHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Behavior.class, Predicates.alwaysTrue(), (src,link,tgt)-> {
			IMerlinObj source=(IMerlinObj)src;
			Behavior target=(Behavior)tgt;
			if ((source instanceof EgressAgent) && !((EgressAgent)source).isEnabled()) return;
			if ((source instanceof OccSourceObj) && !((OccSourceObj)source).isEnabled()) return;
			usedBehaviors.add(target);
		});
		// Attractor behaviors, including those generated in finalizeAttractors, are always
		// converted.
		usedBehaviors.addAll(attractors.values());
		
		Set<Behavior> allUsedBehaviors=new LinkedHashSet<>(usedBehaviors);
		// Each used behavior adds the behaviors it references to the combined set.
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));
		
		Map<Behavior,BehaviorSim> result=new LinkedIdentityHashMap<>();
		Consumer<Behavior> createBehavior = behavior -> {
			// Goals start empty; finishBehaviors later calls initGoals once the other objects
			// exist.
			result.put(behavior, new BehaviorSim(behavior.getName(),behavior.getColor(),Collections.emptyList()));
		};
		allUsedBehaviors.forEach(createBehavior::accept);
		
		return result;
	}
	
	private static void finishBehaviors(MerlinData md,KB kb,List<SimError> errors,TagGenerator tags,Map<Behavior,BehaviorSim> behaviors,GoalObjMaps maps) {
		// A single builder serves every behavior, so equal goals are shared across behaviors
		// through its cache.
		GoalBuilder goals=new GoalBuilder();
		
		for (Map.Entry<Behavior,BehaviorSim> entry : behaviors.entrySet()) {
			List<IGoal> goalList=generateGoals(md, kb, errors, tags, entry.getKey(), goals, maps);
			// The goal list is wrapped as unmodifiable before it is handed to the BehaviorSim.
			goalList=Collections.unmodifiableList(goalList);
			entry.getValue().initGoals(goalList);
		}
	}
	
	// ----------PROFILES----------
	private static Map<OccProfile,OccProfileSim> addProfiles(Set<OccProfile> inUseProfs,MerlinData md,KB kb,Map<VehicleShape,VehicleBody> vehicleMap,Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
															 Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrRestrMap,TagGenerator tags) {
		Map<OccProfile,OccProfileSim> profMap=new LinkedIdentityHashMap<>();
		
		// A single override profile is reused: its parent is re-pointed to each profile in turn,
		// so values set on the override win and everything else comes from the profile.
		OccProfile advancedOverride=getAdvancedOverrideProfile(md);
		for (OccProfile prof : inUseProfs) {
			advancedOverride.setProfParent(prof);
			OccProfileSim simProf=convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrRestrMap, tags);
			// Keyed by the original profile, not the override, because lookups elsewhere use the
			// model's profiles.
			profMap.put(prof, simProf);
		}
		return profMap;
	}
	
	private static OccProfile getAdvancedOverrideProfile(MerlinData md) {
		// The temporary parent only lets the override be constructed; setProfParent replaces it
		// before any conversion.
		OccProfile tempParent=new OccProfile();
		OccProfile advancedOverride=new OccProfile(tempParent);
		// Without reactive steering and without profile fundamentals, every profile is forced onto
		// the SFPE curve built from the minimum velocity fraction.
		if (!md.simParams.get(SimParams.REACTIVE_STEERING) && !md.simParams.get(SimParams.USE_PROFILE_FUNDAMENTAL))
			advancedOverride.set(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(md.simParams.get(SimParams.MIN_SFPE_VELOCITY_FRACTION)));
		// Without reactive steering and without advanced speeds, ramp and stair speeds and curves
		// are reset to their defaults; with steering on, the override sets nothing and profiles
		// are used as they are.
		if (!md.simParams.get(SimParams.REACTIVE_STEERING) && !md.simParams.get(SimParams.USE_ADVANCED_PROFILE_SPEEDS).booleanValue()) {
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
		}
		return advancedOverride;
	}
	
	// ----------ASSISTED EVAC TEAMS----------	
	private static Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData md,KB kb,MerlinDepSnapshot deps) {
		// Teams referenced by any object are included, with no check on whether the referrer is
		// enabled.
		Set<AssistedEvacTeam> usedTeams=deps.getTargets(IMerlinObj.class, Filters.acceptAll(), AssistedEvacTeam.class, Filters.acceptAll());
		
		Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> result=new LinkedIdentityHashMap<>();
		
		// Team indexes follow the iteration order of the referenced set.
		int ix=0;
		for (AssistedEvacTeam team : usedTeams) {
			List<Integer> occIDs=Collections.emptyList();
			String teamName = team.getName();
			inferno.data2.ai.AssistedEvacTeam iteam =new inferno.data2.ai.AssistedEvacTeam(teamName,occIDs,ix++);
			result.put(team, iteam);
		}
		
		kb.setAssistedEvacTeams(result.values());
		return result;
	}
	
	private static void finishAETeams(Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> teams,Map<EgressAgent,Occupant> occMap) {
		for (Map.Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> entry : teams.entrySet()) {
			// The assist order keeps only enabled agents that became occupants, in their original
			// order; for [A disabled, B, C not placed] only B's id remains.
			List<EgressAgent> assistOrder=entry.getKey().get(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
			ArrayList<Integer> occIDs=new ArrayList<>();
			assistOrder.forEach(a -> { if (a.isEnabled() && occMap.get(a)!=null) occIDs.add(occMap.get(a).id); });
			entry.getValue().setAssistOrder(occIDs);
		}
	}
	
	// ----------OCC GROUP TYPES----------
	private static void addOccGroups(MerlinData md,KB kb,Map<OccGroupObj,OccGroup> occGroups, Map<OccGroupObj,OccGroupType> occGroupTypes,Map<OccProfile,OccProfileSim> profMap, Map<EgressAgent,Occupant> occMap) {
		// groupIDs[0] numbers occupant groups, groupIDs[1] numbers group templates
		int[] groupIDs = {0,0};
		
		//Processor to assemble parameters for groups and group types
		Consumer<OccGroupObj> processGroup = group -> {
			// Maximum distance is read in metres and slowdown time in seconds, for groups and
			// templates alike.
			double maxDistance = group.get(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
			double slowdownTime = group.get(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
			boolean requiresLeader = group.get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			boolean respectSocialDist = group.get(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);
			Collection<Proxy> proxies = group.flatten(Proxy.class);
			// only members whose proxy and agent are both enabled are added
			List<Occupant> members = new ArrayList<>();
			for (Proxy<?> proxy : proxies) {
				// The proxy's own enabled value is read with details, and a proxy with no value
				// counts as disabled.
				PropValue<Boolean> enabled = proxy.getWithDetails(MerlinData.ENABLED);
				if (enabled.asOption().orElse(false)) {
					IMerlinObj obj = proxy.getObj();
					if ((obj instanceof EgressAgent) && ((EgressAgent)obj).isEnabled() && occMap.get(obj) != null)
						members.add(occMap.get(obj));
				}
			}
			//Here is where we make a distinction between group templates and groups in the simulation....
			if ((group instanceof OccGroupTypeObj)){//we are processing a group template
				ICurve minNumMembers = group.get(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
				ICurve prefNumMembers = group.get(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
				boolean allowSmallerGroups = group.get(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
				boolean useExactCalc = group.get(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
				double heightMultiplier = group.get(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);
				
				//add extra fields for profile creation and the leader's profile
				Map<OccProfileSim,OccGroupType.GroupCreationData> infernoProfMap=null;
				OccProfileSim leaderProfile=null;
				
				// Per-profile creation data is converted only when the template specifies
				// profiles; otherwise the map and the leader profile stay null.
				if (group.get(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
					Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> merlinProfMap=group.get(OccGroupTypeObj.PROP_PROFILE_DATA);
					
					infernoProfMap = new LinkedHashMap<OccProfileSim, OccGroupType.GroupCreationData>();
					for (Map.Entry<OccProfile, OccGroupTypeObj.GroupCreationDataObj> entry : merlinProfMap.entrySet()) {
						OccProfile prof=entry.getKey();
						OccGroupTypeObj.GroupCreationDataObj merlinGroupData=entry.getValue();
						// only keep profiles that can contribute members
						if ((merlinGroupData.prefNumberOfMembers!=null && merlinGroupData.prefNumberOfMembers.getMax().get(Unit.ONE)>0.0) ||
							(merlinGroupData.minNumberOfMembers!=null && merlinGroupData.minNumberOfMembers.getMax().get(Unit.ONE)>0.0))
							infernoProfMap.put( profMap.get(prof), new OccGroupType.GroupCreationData(merlinGroupData.prefNumberOfMembers, merlinGroupData.allowSmallerGroups,
																						 merlinGroupData.minNumberOfMembers));
					}
					
					OccProfile leaderProf=group.get(OccGroupTypeObj.PROP_LEADER_PROFILE);
					if (leaderProf!=null)
						leaderProfile=profMap.get(leaderProf);
				}
			
				Color c = group.get(OccGroupObj.PROP_COLOR);
				// Template ids come from groupIDs[1] in processing order, and NO_GROUP_TYPE is
				// processed last.
				OccGroupType groupType = new OccGroupType(groupIDs[1]++,group.getName(),maxDistance,slowdownTime,requiresLeader,
														  minNumMembers,prefNumMembers,allowSmallerGroups,useExactCalc,heightMultiplier,
														  group.get(OccGroupTypeObj.PROP_SPECIFY_PROFILES),infernoProfMap,leaderProfile,
														  false, c, group == md.occGroupTypes.NO_GROUP_TYPE, respectSocialDist);
				occGroupTypes.put(group, groupType);
			}
			else{ //we are processing a group; groups without members are skipped
				if (members.isEmpty()) return;
				
				Color c = group.get(OccGroupObj.PROP_COLOR);
				Color tc = group.get(OccGroupObj.PROP_TEMPLATE_COLOR);
				
				// Group ids count only the groups kept, so skipped empty groups leave no gaps.
				OccGroup igroup = new OccGroup(groupIDs[0]++,group.getName(),maxDistance,
											   slowdownTime,requiresLeader, respectSocialDist, c,tc);
				
				
				for (Occupant occ : members){
					igroup.addOccOnInit(occ);
				}
				// The leader is looked up in occMap, so a leader that did not become an occupant
				// yields null.
				if (requiresLeader) {
					EgressAgent leader=group.get(OccGroupObj.PROP_GROUP_LEADER);
					igroup.addLeaderOnInit(occMap.get(leader));
				}
				
				occGroups.put(group, igroup);
			}
		};
		

		// Groups are processed first, then templates, then the no-group template; this fixes the
		// id order of each kind.
		for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
			processGroup.accept(group);
		}
		for (OccGroupObj groupType : md.occGroupTypes.flatten(OccGroupTypeObj.class)) {
			processGroup.accept(groupType);
		}
		//process the no_group_type templete
		processGroup.accept(md.occGroupTypes.NO_GROUP_TYPE);
		// Only groups are registered here; group templates reach the KB in addOccSources, and only
		// those that some source uses.
		kb.addOccupantGroups(occGroups.values());
	}
	
	// ----------OCC SOURCES----------
	private static void addOccSources(MerlinData md,KB kb,Map<OccProfile,OccProfileSim> profMap,Map<Behavior,BehaviorSim> behaviorMap,Map<IEgressComp,ANode> nodeMap,Map<OccGroupObj,OccGroupType> occGroupTypesMap) {
		// Identity set of templates used by any enabled source; they are sorted and stored on the
		// KB at the end.
		Set<OccGroupType> usedGroupTypes=new LinkedIdentityHashSet<>();
		for (OccSourceObj merlinOccSource : md.occSources.flatten(OccSourceObj.class)) {
			if (!merlinOccSource.isEnabled()) continue;
			
			// Seed generation
			long sourceSeed=merlinOccSource.getSeed();
			
			// The flow rate is built from the source's seed, so the same seed gives the same
			// emission schedule.
			IOccSourceFlowrate flowRate=merlinOccSource.get(OccSourceObj.PROP_FLOW_RATE).toInfernoOccSourceFlowrate(sourceSeed);
			
			boolean enforceFlowrate=merlinOccSource.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).getValue(new Random()); //sampled with an unseeded random
			
			boolean emitMaxVel=merlinOccSource.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL).getValue(new Random()); //sampled with an unseeded random
			
			// The initial orientation is passed only when the source overrides it; otherwise null
			// is passed.
			ICurve initialOrient=merlinOccSource.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT) ? merlinOccSource.getProfileValue(OccProfile.PROP_INIT_ORIENT) : null;

			IUrn<OccProfile> profUrn=merlinOccSource.get(OccSourceObj.PROP_PROFILE_DIST);
			// Profile and behavior weights are rekeyed from UI objects to simulator objects
			// through profMap and behaviorMap.
			Map<OccProfile,Double> profWeights=profUrn.getWeights();
			Map<OccProfileSim,Double> simProfWeights=new LinkedIdentityHashMap<>();
			for (OccProfile prof : profWeights.keySet())
				simProfWeights.put(profMap.get(prof),profWeights.get(prof));
			
			IUrn<Behavior> behaviorUrn=merlinOccSource.get(OccSourceObj.PROP_BEHAVIOR_DIST);
			Map<Behavior,Double> behaviorWeights=behaviorUrn.getWeights();
			Map<BehaviorSim,Double> simBehaviorWeights=new LinkedIdentityHashMap<>();
			for (Behavior behavior : behaviorWeights.keySet())
				simBehaviorWeights.put(behaviorMap.get(behavior),behaviorWeights.get(behavior));
			
			// Map the group template weights to the simulator group types
			Map<OccGroupType,Double> simGroupTemplateWeights = null;
            IUrn<OccGroupTypeObj> groupTemplateUrn = merlinOccSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
            Map<OccGroupTypeObj,Double> groupTemplateWeights = groupTemplateUrn.getWeights();
            simGroupTemplateWeights = new LinkedIdentityHashMap<>();
            // Each referenced template is also recorded as used, so that it is included in
            // setOccupantGroupTypes.
            for(OccGroupTypeObj groupTemplate : groupTemplateWeights.keySet()){
            	simGroupTemplateWeights.put(occGroupTypesMap.get(groupTemplate), groupTemplateWeights.get(groupTemplate));
            	usedGroupTypes.add(occGroupTypesMap.get(groupTemplate));
            }
            
            IEgressComp component = merlinOccSource.get(OccSourceObj.PROP_COMPONENT);
            ANode comp = null;
            // The source's component is optional; when it is null, no node is passed.
            if(component != null){
            	comp = nodeMap.get(component);
            }
            
            List<Point3d> spawnLocs = merlinOccSource.get(OccSourceObj.PROP_SPAWN_LOCS);
            
			OccSource occSource=new OccSource(kb,merlinOccSource.getName(),merlinOccSource.getBounds(),flowRate,
											  UrnUtil.newUrn(simProfWeights),UrnUtil.newUrn(simBehaviorWeights),sourceSeed,enforceFlowrate,
											  initialOrient,emitMaxVel,comp,simGroupTemplateWeights != null ? 
											  UrnUtil.newUrn(simGroupTemplateWeights) : null, spawnLocs);
			kb.addOccSource(occSource);
		}
		List<OccGroupType> usedGroupTypesList = new ArrayList<>(usedGroupTypes);
		// Sorting by id puts templates in the order addOccGroups numbered them.
		Collections.sort(usedGroupTypesList, (g1,g2)->g1.getID()-g2.getID());
		kb.setOccupantGroupTypes(usedGroupTypesList);
	}
	
	// ----------JSON----------
	private static void addJson(MerlinData md,KB kb) {
		// Three kinds of objects are passed on as JSON: plain JSON objects, enabled measurement
		// regions and custom scripts.
		Collection<IGetJson> stuffToWriteAsJson=new ArrayList<>();
		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));
		for (IGetJson obj : stuffToWriteAsJson) {
			String str=obj.getJson();
			// Each object is parsed into the KB on its own; any Throwable is logged as severe with
			// the object's class name, and the remaining objects are still processed.
			try {
				SimpleParser.parseJSON(kb, str);
			} catch (Throwable e) {
				String name=obj.getClass().getName();
				LOGGER.log(Level.SEVERE, "Error adding JSON object type="+name);
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	// ----------QUEUES----------	
	private static Map<QueueObject,QBaseQueue> addBaseQueues(MerlinData md,KB kb,QIdGenerator localQId,List<SimError> errors) {
		// Insertion-ordered, keyed by the UI queue, so base queue order and ids follow the model.
		Map<QueueObject,QBaseQueue> baseQMap=new LinkedHashMap<>();
		
		for (QueueObject qo : md.queues.flatten(QueueObject.class)) {
			List<QServicePoint> infernoServs=new ArrayList<>();
			Collection<QueueService> services=qo.flatten(QueueService.class);
			for (QueueService serv : services) {
				// Services that cannot be placed are skipped; findMeshLoc has already reported
				// them.
				QServicePoint servSim=convertQueueService(serv, kb, localQId, errors::add);
				
				if (servSim==null) continue;
				
				infernoServs.add(servSim);
			}
			// An extra error is raised only when services exist and none of them could be placed;
			// the queue is still created.
			if (infernoServs.isEmpty() && !services.isEmpty()) {
				errors.add(new SimError(SimError.Level.MODERATE,
										String.format(Intl.intl("Could not find a location for any services in %s."),qo.getName()),
										Intl.intl("Adjust the locations of the services."),qo));
			}
			
			List<QPath> infernoPaths=new ArrayList<>();
			for (QueuePath path : qo.flatten(QueuePath.class)) {
				QPath simPath=convertQueuePath(path, kb, localQId, errors);
				
				if (simPath!=null)
					infernoPaths.add(simPath);
			}

			// Base queues take ids from qID; a missing queue color falls back to the default queue
			// color.
			QBaseQueue sub = new QBaseQueue(qo.getName(),
												localQId.qID++,qo.getColor()!=null ? qo.getColor() : MerlinDispProps.QUEUE_COLOR,qo.getRestrictedProfiles_Strings(),
												infernoServs,infernoPaths,null,
												QMetaQueue.QBalancingType.TIME,null);
			
			sub.setResultsID(qo.getResultsId());
			baseQMap.put(qo, sub);
			kb.addBaseQueue(sub);
		}
		
		return baseQMap;
	}
	
	private static Map<QueueObjectComp,QMetaQueue> addMetaQueues(MerlinData md,KB kb,QIdGenerator localQId,Map<QueueObject,QBaseQueue> baseQMap) {
		Map<QueueObjectComp,QMetaQueue> metaQMap=new LinkedHashMap<>();
		
		//Build tree of meta-queues
		for (QueueObjectComp merlinQueueGroup : md.queues.flatten(QueueObjectComp.class)) {
			QMetaQueue infernoMetaQueue=new QMetaQueue(merlinQueueGroup.getName(),localQId.sID++,QMetaQueue.QBalancingType.TIME,null);
			infernoMetaQueue.setResultsID(merlinQueueGroup.getResultsId());
			kb.addMetaQueue(infernoMetaQueue);
			
			metaQMap.put(merlinQueueGroup, infernoMetaQueue);
		}

		for (QueueObjectComp merlinQueueGroup : md.queues.flatten(QueueObjectComp.class)) {
			QMetaQueue infernoMetaQueue=metaQMap.get(merlinQueueGroup);
			
			for (IMerlinObj child : merlinQueueGroup.getChildren()) {
				// Base queues are assignable to QMetaQueue, so each child is looked up in the base
				// map first and then among the groups.
				QMetaQueue infernoChild=baseQMap.get(child);
				if (infernoChild==null) {
					infernoChild=metaQMap.get(child);
				}
				// The parent and child links are both set, keeping the tree consistent in both
				// directions.
				infernoChild.setParent(infernoMetaQueue);
				infernoMetaQueue.addChild(infernoChild);
			}
		}
	
		return metaQMap;
	}
	
	private static QServicePoint convertQueueService(QueueService service,KB kb,QIdGenerator localQId,Consumer<SimError> errors) {
		Point3d serviceP3d=service.getLocation();
		// The service point is placed on the mesh, and a failure is reported through the consumer
		// that was passed in.
		TriPoint serviceTri=findMeshLoc(kb, errors, service, Intl.intl("Queue Service"), service.getName(), serviceP3d);
		
		if (serviceTri==null) return null;
		
		// Services take ids from the sID counter, which they share with meta-queues.
		return new QServicePoint(	service.getName(),service.getResultsId(),localQId.sID++,
									serviceTri,service.getServiceTime());
	}
	
	private static QPath convertQueuePath(QueuePath path, KB kb, QIdGenerator localQId, List<SimError> errors) {
		List<TriPoint> nodes=new ArrayList<>();
		List<String> pointNames=new ArrayList<>();
		for (QueuePathNode node : path.getMembers(QueuePathNode.class)) {
			Point3d loc=node.getLocation();
			// The name in messages is one more than the count of points placed so far, so skipped
			// points are not counted: if point 1 fails, point 2 is reported as "1" too.
			TriPoint meshLoc=findMeshLoc(kb, errors::add, node, Intl.intl("Path point"), Integer.toString(nodes.size()+1), loc);
			if (meshLoc==null) continue;
			
			nodes.add(meshLoc);
			pointNames.add(node.getName());
		}
		// A path with no placeable points is a CRITICAL error and no QPath is made.
		if (nodes.isEmpty()) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("None of the path's points could be found on the navigation mesh."), Intl.intl("Adjust the path so it lies on the navigation mesh."),
									Collections.singleton(path)));
			return null;
		}
		// The points are reversed, and the names are reversed with them so each name stays paired
		// with its point.
		Collections.reverse(nodes);
		Collections.reverse(pointNames);
		// Paths take their ids from the pID counter.
		QPath simPath=new QPath(path.getName(),path.getResultsId(),localQId.pID++,kb,nodes,pointNames);
		simPath.setForceFollowPath(path.isForceFollowPath());
		simPath.setCustomSpacing(path.getCustomSpacing());
		simPath.setRestrictedProfiles(path.getRestrictedProfiles_Strings());
		
		return simPath;
	}
	
	public static Set<IEgressComp> collectEnabledComps(MerlinData md) {
		Set<IEgressComp> enabledComps=new LinkedIdentityHashSet<>();

		//collect elevator components first
		Collection<Elevator> elevators=md.elevators.getDeepMembers(Elevator.class);
		Collection<IEgressComp> elevatorComps=new LinkedHashSet<>();
		// An elevator's rooms are collected only when it has at least one enabled door, and then
		// all of its rooms are taken, whatever each room's own state.
		for (Elevator el : elevators) {
			Collection<ElevatorDoor> elDoors=el.getDeepMembers(ElevatorDoor.class);
			Collection<ElevatorDoor> enabledDoors= theUtil.filter(elDoors, c -> c.isEnabled());
			if (!enabledDoors.isEmpty()) {
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(enabledDoors);
			}
		}
		// Elevator components enter the linked set first, ahead of floor components.
		enabledComps.addAll(elevatorComps);

		// Floor components are filtered to enabled members through MerlinUtil.
		collectAllComponents(md,md.floors.getDeepMembers(IEgressComp.class),enabledComps);
		return enabledComps;
	}

	private static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress,IMerlinDispProps dprops,Set<IEgressComp> comps) {
		progress.setMessage(Intl.intl("Collecting geometry"));
		InfernoGeomInfo result=new InfernoGeomInfo();
		// One progress step is taken per component.
		progress.reset(0,comps.size());
		for (IEgressComp comp : comps) {
			progress.incrementAndCheck();
			
			List<InfernoGeom> compGeoms=new ArrayList<>(3);
			
			comp.getInfernoGeom(compGeoms, dprops);
	
			// Components that produce no geometry are left out of finalComps, so later containsKey
			// checks mean "has simulator geometry".
			if (!compGeoms.isEmpty()) {
				result.igeoms.addAll(compGeoms);
				result.finalComps.put(comp, compGeoms);
			}
		}
		return result;
	}		
	
	/**
	 * Public entry that builds the same geometry as buildMesh, using the same display props and
	 * component set.
	 */
	public static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress,MerlinData md) {
		return collectInfernoGeom(progress,getDisplayProps(md),collectEnabledComps(md));
	}

	private static void collectAllComponents(MerlinData md,Collection<? extends IEgressComp> objs,Set<IEgressComp> result) {
		objs=MerlinUtil.getEnabledMembers(md, objs, IEgressComp.class);
		for (IEgressComp obj : objs)
			result.add(obj);
	}
	
	private static UnitDouble getOccWidth(EgressAgent occ) {
		// The profile diameter is used unless the profile has a vehicle shape; then the width is
		// twice the body radius around the pivot, so a 0.9 m radius gives 1.8 m.
		UnitDouble width=occ.toOccValue(OccProfile.PROP_DIAMETER);
		VehicleShape vehicleShape=occ.getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape!=null){
			Point3d pivot=vehicleShape.get(VehicleShape.PROP_PIVOT);
			Point3d[] points=vehicleShape.getBodyPoints();
			double widthD=2.0*VehicleBody.computeRadius(pivot, points);
			width=new UnitDouble(widthD, Geometry.LENGTH_UNIT);
		}
		return width;
	}
	
	private static void addElevators(ITaskProgress progress,MerlinData md,KB kb,Map<IEgressComp,ANode> nodeMap,Map<Elevator,inferno.elevator.Elevator> elevatorMap,Map<Floor,Integer> floorIDMap) {
		progress.setMessage(Intl.intl("Adding elevators"));
		
		// Floor ids are positions in the floor member order: the first floor is 0, the next 1, and
		// so on.
		for (Floor floor : md.floors.getMembers(Floor.class))
			floorIDMap.put(floor, floorIDMap.size());
		
		Collection<Elevator> elevators=MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class,true);
		progress.reset(0,elevators.size());
		for (Elevator elevator : elevators) { //looping through elevators
			progress.incrementAndCheck();
			
			ANode discharge=nodeMap.get(elevator.getDischargeRoom());
			//size factor and maximum density of the discharge room from the nominal load
			UnitDouble area=elevator.getDischargeRoom().getArea();
			double pers=elevator.getNominalLoad().getValue(SIUS.unit(9));
			double szFactor=Elevator.getSizeFactorFromLoad(area,pers);
			double maxDensity=pers / area.getValue(SIUS.unit(4));
			
			// Specifies room the elevator is initially located on
			ANode initRoom=nodeMap.get(elevator.getInitRoom());

			// Double deck specified
			boolean isDoubleDeck=elevator.isDoubleDeck();

			// Distance from level landing where cars stop
			double callDistance=elevator.getCallDistance().getValue(LENGTH_UNIT);

			//add room data for the elevator that depend on the parent floor
			List<ElevatorLevel> levels=new ArrayList<>();
			for (ElevatorRoom ev : elevator.getDeepMembers(ElevatorRoom.class)) {
				// The floor is looked up twice; when the first lookup fails, the second lookup
				// finds the floor and the level is kept but marked disabled.
				Floor floor=ElevatorUtil.getFloor(md, ev, false);
				boolean enabled=floor!=null; //levels on disabled floors are added but marked as disabled
				if (!enabled)
					floor=ElevatorUtil.getFloor(md, ev, true);
				// Rooms with no floor even on the second lookup get no level.
				if (floor==null) continue;
				int floorid=floorIDMap.get(floor);
				ANode node=nodeMap.get(ev);
				
				Elevator.LevelData ld=elevator.getLevelData(ev);
				ElevatorLevel ilevel=new ElevatorLevel(floorid, node, ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND), ld.delay.getValue(SI.SECOND), enabled);
				levels.add(ilevel);
			}
			
			// Floor priority is mapped to floor ids, and an empty priority list stays empty.
			List<Floor> floorPriority=elevator.getFloorPriority();
			List<Integer> ifloorPriority;
			if (floorPriority.isEmpty())
				ifloorPriority=new ArrayList<>(floorPriority.size());
			else {
				ifloorPriority=new ArrayList<>(floorPriority.size());
				for (Floor floor : floorPriority) {
					ifloorPriority.add(floorIDMap.get(floor));
				}
			}
			
			//now add all of the appropriate parameters to the elevator.
			inferno.elevator.Elevator ielevator=kb.getElevatorModel().addElevator(elevator.getName(), elevator.getType(),
																	Optional.ofNullable(discharge),levels,
																	ifloorPriority,elevator.getOpenDelay().getValue(SI.SECOND),elevator.getCloseDelay().getValue(SI.SECOND),
																	szFactor,maxDensity,
																	initRoom,callDistance,
																	isDoubleDeck, elevator.getTimingModel());
			elevatorMap.put(elevator, ielevator);
		}
		
		progress.reset();
		// Within each enabled group, the enabled elevators are linked; getNonNull asserts that
		// each of them was added above.
		for (ElevatorGroup eg : MerlinUtil.getEnabledMembers(md, md.elevators, ElevatorGroup.class, false)){
			List<inferno.elevator.Elevator> linkedElevators = new ArrayList<>();
			for (Elevator elevator : MerlinUtil.getEnabledMembers(md, eg, Elevator.class, true))
				linkedElevators.add(getNonNull(elevatorMap,elevator));
			
			if (linkedElevators.size() > 1) //a group may contain only a single enabled elevator
				kb.getElevatorModel().linkElevators(linkedElevators);
		}
	}
	
	/**
	 * The check exists only when assertions are enabled; without them a missing key returns null.
	 */
	private static <K,V> V getNonNull(Map<K,V> map,K key) {
		V result=map.get(key);
		assert result!=null;
		return result;
	}

	/** Creates ANode objects for the IEgressComps that are sources of the given inferno geometries.
	 */
	private static Map<IEgressComp,ANode> mkNodeMap(ITaskProgress progress,MerlinData md, List<InfernoGeom> igeoms) {
		progress.setMessage(Intl.intl("Creating nodes"));
		// Identity set of sources already seen, so a component with several geometries still gets
		// exactly one node.
		Set<IEgressObj> closed=new IdentityHashSet<>();
		Map<IEgressComp,ANode> nodeMap=new LinkedIdentityHashMap<>();
		progress.reset(0,igeoms.size());
		for (InfernoGeom ig : igeoms) {
			progress.incrementAndCheck();
			
			// A source is recorded as seen even when it is not a component, but only components
			// get nodes.
			if (closed.add(ig.source) && (ig.source instanceof IEgressComp)) {
				IEgressComp node=(IEgressComp)ig.source;

				//node fields
				String name=getPathName(md, getStopParent(md, node), node, false);
				String annotatedName=getPathName(md, getStopParent(md, node), node, true);
				ANode anode=new ANode(name,annotatedName);
				anode.setResultsID(node.getResultsId());
				nodeMap.put(node, anode);
			}
		}
		return nodeMap;
	}
	
	private static Object getStopParent(MerlinData md,IEgressComp obj) {
		// Paths are cut at the floors root or the elevators root, so names start below them; any
		// other object uses the whole model path.
		if (md.hierarchy.isDescendent(md.floors, obj)) return md.floors;
		if (md.hierarchy.isDescendent(md.elevators, obj)) return md.elevators;
		return md;
	}
	
	private static IDoorFlowrate getFlowrate(MerlinData md,IEgressConnector door) {
		// Only limited flowrates are converted: an infinite limit becomes UNLIMITED and a finite
		// one Fixed; any other kind, or none, gives null.
		IEgressFlowrate flowrate = door.getFlowrate();
		if (flowrate!=null) {			
			if (flowrate instanceof IEgressFlowrate.Limited) {
				IEgressFlowrate.Limited lflow=(IEgressFlowrate.Limited)flowrate;
				double flowVal=lflow.maxVal.getValue(SIUS.unit(13));
				
				if (Double.isInfinite(flowVal))
					return IDoorFlowrate.UNLIMITED;
				else
					return new IDoorFlowrate.Fixed(flowVal);
			}
		}
		
		return null;
	}
	
	private static void addNodes(ITaskProgress progress,MerlinData md,KB kb,InfernoGeomInfo igeoms,Map<IEgressComp,ANode> nodeMap,Map<IMaterial,Material> materials,TagGenerator tags) {
		progress.setMessage(Intl.intl("Adding nodes"));
		
		SimParams merP=md.simParams;
		Param params=kb.getParams();
		
		// A single counter numbers elevator discharge rooms and animated doors together, in
		// nodeMap order.
		int animId=0;
		
		// Tag lists are cached by their set of names, so components with the same tags share one
		// list.
		Map<Set<String>,List<Tag>> tagsCache=new HashMap<>();
		progress.reset(0,nodeMap.size());
		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			progress.incrementAndCheck();
			
			IEgressComp comp=entry.getKey();
			ANode node=entry.getValue();

			// Every node is added to the KB, whatever kind of component it came from.
			kb.addNode(node);

			if (comp instanceof IEgressConnector) {
				IEgressConnector connector=(IEgressConnector)comp;
				IEgressComp[] conns=connector.getConnectedComps();
				UnitDouble wid=connector.getUDWidth();
				double dWid=wid.getValue(LENGTH_UNIT);
				double boundaryLayer=0.0;
				//with door queues the boundary layer is removed from both sides of the door width
				if(merP.get(SimParams.USE_DOOR_QUEUES)){
					boundaryLayer=merP.get(SimParams.DOOR_BOUNDARY_LAYER).getValue(LENGTH_UNIT);
				}
				// With door queues on, the boundary layer is taken from both sides: a 0.9 m door
				// with 0.15 m layers is 0.6 m wide, and a result below zero is clamped to 0.
				dWid-=2*boundaryLayer;
				if(dWid <0)
					dWid=0d;
				IDoorFlowrate flowrate=getFlowrate(md,connector);
				
				IDistributedVal<UnitDouble> waitTime=connector.getWaitTime();
				// A constant wait time of about zero (within 1e-6) is treated as no wait time at
				// all.
				if ((waitTime instanceof ConstantCurve) && theUtil.eq0(((ConstantCurve<UnitDouble>)waitTime).getAvg().getValueNoUnit(),1e-6))
					waitTime=null;
				
				// The two connected components are mapped to their nodes; either lookup may return
				// null.
				ANode connNode1=nodeMap.get(conns[0]);
				ANode connNode2=nodeMap.get(conns[1]);
				
				node.createDoorQueueData(kb,params,connNode1,connNode2,flowrate,dWid,waitTime);
			}

			if (comp instanceof EgressStair) {
				EgressStair stair=(EgressStair)comp;

				node.createStairData(kb,stair.getTreadRise().getValue(LENGTH_UNIT),stair.getTreadRun().getValue(LENGTH_UNIT));
			}
			
			//animation IDs for the elevator discharge rooms (both decks of a double deck elevator)
			if (comp instanceof ElevatorRoom) {
				// The parent of an elevator room is cast to Elevator, so elevator rooms must sit
				// directly under their elevator.
				Elevator parent=(Elevator)md.hierarchy.getParent(comp);
				if (parent!=null && parent.getDischargeRoom()==comp) {
					node.setAnimationId(animId++);
				} else if (parent!=null && parent.isDoubleDeck() && findDoubleDeckTopDischargeRoom(parent)==comp) {
					node.setAnimationId(animId++);
				}
			}
			
			// A door gets an animation id when its state table ever reaches NONE, or when either
			// of its rooms is an elevator room.
			if (comp instanceof EgressDoor) {
				EgressDoor door=(EgressDoor)comp;
				
				IVariant<EgressDoorDir> state=door.getState();
				List<DiscreteVariant.Entry<EgressDoorDir>> vals=VariantUtil.getDiscreteValues(state, true);
				boolean willClose=false;
				for (DiscreteVariant.Entry<EgressDoorDir> entryVal : vals) {
					if (entryVal.val==EgressDoorDir.NONE) {
						willClose=true;
						break;
					}
				}
				//added the AnimationID for timed door closures and the doors associated with elevators
				if (willClose || (door.getRoom1() instanceof ElevatorRoom) || (door.getRoom2() instanceof ElevatorRoom))
					node.setAnimationId(animId++);
				
			}
			
			if (comp instanceof IEgressOccupiable) {
				IEgressOccupiable room=(IEgressOccupiable)comp;
				if (room.getCapacityEnabled()){
					IOccCount occCount=room.getCapacity();
					ANode.Capacity capacity=null;
					if (occCount instanceof ConstOccCount) {
						capacity=new ANode.Count(((ConstOccCount)occCount).count);
					} else if (occCount instanceof IOccArea) {
						// An area-per-occupant capacity becomes a density of 1/area: 0.5 area
						// units per occupant gives 2.
						capacity=new ANode.Density(1/((IOccArea)occCount).getArea().getValue(SIUS.unit(2)),node);
					} else {
						assert false;
					}
					node.setCapacity(capacity);
				}
			}
			
			//set the occ tags; a component may have no tags
			Set<String> occTagStrings = comp.getOccTags();
			//tag lists are cached by their set of names
			List<Tag> occTags = tagsCache.computeIfAbsent(occTagStrings, names -> {
				Set<Tag> tagsSet = names.stream().map(name->tags.getTag(name)).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
				// An empty name set maps to the shared empty list.
				return tagsSet.isEmpty() ? Collections.emptyList() : new ArrayList<>(tagsSet);
			});
			
			node.setOccTags(occTags);
		
			//calculate the elevator restrictions 
			node.calcElevatorRestrictions(kb.getElevatorModel());
			
			//set the color and material
			//materials to ANode must be Material type from inferno.data2
			List<InfernoGeom> geoms=igeoms.finalComps.getOrDefault(comp, Collections.emptyList());
			Predicate<InfernoGeom> igtest;
			if (node.isDoor())
				igtest=ig -> ig.type.door;
			else
				igtest=ig -> ig.type.face;
			Optional<InfernoGeom> nodeGeom=geoms.stream().filter(igtest).findFirst();
			if (nodeGeom.isPresent()) {
				IPrimProps dprops=nodeGeom.get().displayProps;
				node.setColor(dprops.getColor());
				node.setMaterial(materials.get(dprops.getMaterial()));
			}
		}
	}

	private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
		// The top deck's room is the member right after the discharge room: with rooms [R0, R1,
		// R2] and discharge R1, the result is R2.
		List<ElevatorRoom> elevatorRooms=new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		int dischargeIndex=elevatorRooms.indexOf(elevator.getDischargeRoom());
		assert dischargeIndex < elevatorRooms.size()-1;
		return elevatorRooms.get(dischargeIndex + 1);
	}

	private static Map<IMaterial,Material> mkMatMap(ITaskProgress progress,MerlinData md,KB kb,List<InfernoGeom> components) {
		progress.setMessage(Intl.intl("Creating materials"));
		// Texture images are written to the folder that contains the results file.
		File outDir=new File(kb.getParams().out_results).getParentFile();
		Map<IMaterial,Material> mats=new LinkedIdentityHashMap<>();
		
		// Null materials are skipped, and computeIfAbsent on an identity map converts each
		// material object, and saves its images, only once.
		Consumer<IMaterial> createMat = mat -> {
			if (mat == null) return;
			mats.computeIfAbsent(mat, m -> {
				// Non-model materials keep a 1 by 1 world size for texture mapping.
				double width = 1.0;
				double height = 1.0;
				if (m instanceof merlin.data.material.Material) {
					merlin.data.material.Material pmat = (merlin.data.material.Material)m;
					width = pmat.getWidth().get(LENGTH_UNIT);
					height = pmat.getHeight().get(LENGTH_UNIT);
				}
				IMatAttrs newAttrs=m.getAttributes().saveImagesTo(outDir); //saves the texture images to the output directory
				return new Material(newAttrs,width,height);
			});
		};

		//materials of the blockages
		Collection<EgressBlockage> blockages = MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class);
		progress.reset(0,blockages.size()+components.size());
		for (EgressBlockage blkg : blockages)
		{
			progress.incrementAndCheck();
			createMat.accept(blkg.getSimpleDisplayMaterial());
		}
		for (InfernoGeom obj : components)
		{	
			progress.incrementAndCheck();
			createMat.accept(obj.displayProps.getMaterial());
		}
		return mats;
	}
	
	/**
	 * Creates the inferno mesh from a list of already built triangles
	 * @param triMesh the already built mesh 
	 */
	 
	private static Mesh createInfernoMesh(ITaskProgress progress,KB kb,List<InfernoGeom> igeoms,IMerlinDispProps dispProps,Map<IEgressComp,ANode> nodeMap,Map<IMaterial,Material> matMap,InfernoGeomBuilder triMesh,List<SimError> errors) {
		progress.setMessage(Intl.intl("Constructing global mesh"));

		// The simulator mesh uses the builder's shared point list, so triangle indexes carry over
		// unchanged.
		List<Point3d> allPoints = triMesh.getPoints();
		MeshBuilder mb = new MeshBuilder(allPoints);
		Map<MeshBuilder.MTri,InfernoGeomBuilder.NavTriangle> triMap=new LinkedIdentityHashMap<>();
		Map<MeshBuilder.MEdge,InfernoGeomBuilder.MarkedEdge> edgeMap=new LinkedIdentityHashMap<>();
		Map<EgressBlockage,List<MeshBuilder.MTri>> blockageMap=new LinkedIdentityHashMap<>();
		
		// Texture coordinates are scaled by each material's world width and height, measured from
		// the origin.
		PlanarCoordMapper texMapper=new PlanarCoordMapper(mat -> { Material imat=(Material)mat; return new Point2d(imat.worldWidth,imat.worldHeight); },GeomConstants.PNT3D_ORIGIN);
		// Cache of whether each material has a texture, so the attribute check runs once per
		// material.
		Map<Material,Boolean> matHasTex=new IdentityHashMap<>();
		Function<Material,Boolean> getMatHasTex=mat -> { return mat.attrs.hasTexture(); };
		for (InfernoGeomBuilder.NavTriangle tri : triMesh.getTriangles()) {
			progress.check();
			// Triangles whose best source is not an egress component are left out of the mesh.
			InfernoGeom ig = tri.getBestSource();
			if (ig==null || !(ig.source instanceof IEgressComp)) continue;
			
			ANode triNode=getNode(nodeMap,(IEgressComp)ig.source);

			Point2f[] uv;
			// UV coordinates are computed only for textured materials; all other triangles get
			// null.
			if (triNode.getMaterial()!=null && matHasTex.computeIfAbsent(triNode.getMaterial(), getMatHasTex)) {	
				//texture coordinates for textured materials
				Triangle gtri = new Triangle(allPoints.get(tri.i1), allPoints.get(tri.i2), allPoints.get(tri.i3));
				
				uv=new Point2f[3];
				MutableInt uvix=new MutableInt();
				// The mapper calls back once per vertex in counter-clockwise order, and uvix fills
				// the three slots in that order.
				texMapper.generate(Point2d.class, gtri, Elements.Orient.CCW, new IPrimProps.Face(triNode.getColor(),triNode.getMaterial(),0), (vuv) -> { uv[uvix.postInc()]=new Point2f((float)vuv.x,(float)vuv.y); });
			} else {
				uv=null;
			}
			
			// addTri can reject a triangle by returning null, and then it is neither mapped nor
			// tied to blockages.
			MeshBuilder.MTri t = mb.addTri(triNode, mkTerrain((IEgressComp)ig.source), tri.i1, tri.i2, tri.i3,uv);
			
			if (t == null) continue;

			triMap.put(t, tri);

			// Triangles covered by removable geometry are grouped by blockage, so each blockage
			// later knows its triangles.
			for (InfernoGeom igeom : tri.igeoms) {
				if (igeom.type == InfernoType.REMOVABLE) {
					assert igeom.source instanceof EgressBlockage;
					EgressBlockage eb = (EgressBlockage)igeom.source;
					List<MeshBuilder.MTri> tris = blockageMap.get(eb);
					if (tris == null) {
						tris = new ArrayList<>();
						blockageMap.put(eb, tris);
					}
					tris.add(t);
				}
			}
		}

		// Only exit door, internal door and boundary edges are added; every other marked edge type
		// is ignored.
		for (InfernoGeomBuilder.MarkedEdge bedge : triMesh.getMarkedEdges()) {
			progress.check();
			
			ANode node=getNode(nodeMap,bedge.igeom.source);
			
			MeshBuilder.MEdge medge=null;
			switch (bedge.igeom.type) {
				case EXIT_DOOR: medge=mb.addExitDoorEdge(node,bedge.i1,bedge.i2); break;
				case INTERNAL_DOOR: medge=mb.addDoorEdge(node,bedge.i1,bedge.i2); break;
				case BOUNDARY: medge=mb.addBoundaryEdge(bedge.i1,bedge.i2); break;
				default: medge=null;
			}
			if (medge!=null) {
				edgeMap.put(medge, bedge);
			}
		} 
		
		List<MeshBuilder.Error> mbErrors=new ArrayList<>();
		// finish builds the Mesh and collects builder errors into mbErrors rather than throwing.
		Mesh mesh = mb.finish(kb.getParams(),mbErrors,UnitSystem.getType(0,false));
		
		// Events are added after finish, because speed modifier events need each node's triangles.
		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet()) {
			progress.check();
			
			IEgressComp comp=entry.getKey();
			addEvents(kb,comp,entry.getValue());
		}
		
		// Triangle indexes come from the finished builder and are used as blockage triangle ids.
		ToIntFunction<MeshBuilder.MTri> getTriIx=mb.getTriIndexes();
		for (Map.Entry<EgressBlockage, List<MeshBuilder.MTri>> entry : blockageMap.entrySet()) {
			progress.check();
			
			addBlockages(kb,mb,matMap,dispProps,getTriIx,entry.getKey(),entry.getValue());
		}

		// LIGHT errors are only logged; every other level becomes a SimError if offending objects
		// can be found.
		for (MeshBuilder.Error error : mbErrors) {
			if (error.level == MeshBuilder.ErrorLevel.LIGHT)
			{
					LOGGER.log(Level.WARNING,"Error: "+error.msg);
					LOGGER.log(Level.WARNING,"Fix:   "+error.fix);
			}
			else
			{
				Set<IMerlinObj> offendingObjs=new LinkedIdentityHashSet<>();
				// Depth-first walk: an edge with a marked source reports that source, an unmarked
				// edge pushes its adjacent triangles to the front, and a triangle reports its best
				// source.
				Deque<MeshBuilder.MObj> mbObjs=new ArrayDeque<>(error.offendingObjs);
				while (!mbObjs.isEmpty()) {
					progress.check();
					
					MeshBuilder.MObj mobj=mbObjs.removeFirst();
					if (mobj instanceof MeshBuilder.MEdge) {
						MeshBuilder.MEdge iedge=(MeshBuilder.MEdge)mobj;
						InfernoGeomBuilder.MarkedEdge se=edgeMap.get(iedge);
						if (se!=null) {
							if (se.igeom.source!=null)
								offendingObjs.add(se.igeom.source);
						} else {
							for (MeshBuilder.MTri mtri : mb.getAdjTris(iedge)) {
								mbObjs.addFirst(mtri);
							}
						}
					} else if (mobj instanceof MeshBuilder.MTri) {
						MeshBuilder.MTri mtri=(MeshBuilder.MTri)mobj;
						InfernoGeomBuilder.NavTriangle nt = triMap.get(mtri);
						InfernoGeom igeom = nt.getBestSource();
						if (igeom.source!=null)
							offendingObjs.add(igeom.source);
					}
				}
				if (!offendingObjs.isEmpty()) {
					SimError.Level level;
					// CRITICAL stays CRITICAL, and every other level becomes MODERATE.
					switch (error.level) {
						case CRITICAL: level=SimError.Level.CRITICAL; break;
						default: level=SimError.Level.MODERATE; break;
					}
					errors.add(	new SimError(level,error.msg,error.fix,offendingObjs));
				}
			}
		}
		
		// Reverse lookup from node to component, used to name both sides of a connection in error
		// messages.
		Map<ANode,IEgressComp> compMap=new IdentityHashMap<>();
		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet())
			compMap.put(entry.getValue(), entry.getKey());
		// Any component geometry whose source has no node is reported as not represented.
		for (InfernoGeom ig : igeoms) {
			progress.check();
			
			if (!(ig.source instanceof IEgressComp)) continue;
			
			ANode node=nodeMap.get(ig.source);
			if (node==null) {
				String name=ig.source.getName();
				String err=String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."),name);
				String fix=Intl.intl("Check the geometry of the component.");
				errors.add(new SimError(SimError.Level.MODERATE,err,fix,ig.source));
			}
		}
		
		
		for (InfernoGeom ig : igeoms) {
			if (!(ig.source instanceof IEgressComp)) continue;
			IEgressComp comp=(IEgressComp)ig.source;
			progress.check();
			
			ANode node=nodeMap.get(ig.source);
			if (node==null) continue;
			
			// For a door, the nodes it should join are compared with the nodes its edges really
			// touch; logical {A, B} against physical {B, C} reports A as not connected and C as
			// unexpected.
			if (node.isDoor()) {
				Set<ANode> logicallyAdjNodes=new LinkedIdentityHashSet<>(node.getAdjacentNodes());
				Set<ANode> physicallyAdjNodes=new LinkedIdentityHashSet<>();
				for (WingedEdge we : node.getDoorEdges()) {
					ANode node1=we.getNode1();
					ANode node2=we.getNode2();
					if (node2!=null)
						physicallyAdjNodes.add(node2);
					if (node1!=null)
						physicallyAdjNodes.add(node1);
				}
				
				Set<ANode> missingLogical=new LinkedIdentityHashSet<>(logicallyAdjNodes);
				Set<ANode> unexpectedPhysical=new LinkedIdentityHashSet<>(physicallyAdjNodes);
				missingLogical.removeAll(physicallyAdjNodes);
				unexpectedPhysical.removeAll(logicallyAdjNodes);

				for (ANode lanode : missingLogical) {
					IEgressComp adjComp=compMap.get(lanode);
					assert adjComp!=null;
					if (adjComp==null) continue;
					
					String err=String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."),comp.getName(),adjComp.getName());
					String fix=Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
					errors.add(new SimError(SimError.Level.MODERATE,err,fix,Arrays.asList(comp,adjComp)));
				}
				for (ANode panode : unexpectedPhysical) {
					IEgressComp adjComp=compMap.get(panode);
					assert adjComp!=null;
					if (adjComp==null) continue;
					
					String err=String.format(Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."),comp.getName(),adjComp.getName());
					String fix=Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
					errors.add(new SimError(SimError.Level.MODERATE,err,fix,Arrays.asList(comp,adjComp)));
				}
			}
		}
						
		return mesh;
	}
	
	// ----------OCCUPANTS----------	
	private static Map<EgressAgent,Occupant> addOccs(MerlinData md,KB kb,Map<IEgressComp,ANode> nodeMap,Collection<EgressAgent> occsInUse,List<SimError> errors,Map<VehicleShape,VehicleBody> vehicleMap,
													 Map<Elevator,inferno.elevator.Elevator> elevatorMap,
													 Map<OccProfile,OccProfileSim> profMap,Map<Behavior,BehaviorSim> behaviorMap,
													 Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
													 Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,TagGenerator tags) {
		Map<EgressAgent,Occupant> occMap=new LinkedIdentityHashMap<>();
		
		// The adder places occupants on the finished mesh; adder.finish must run after the last
		// add.
		OccAdder adder=new OccAdder(kb.getMesh());
		// Unseeded, so any randomness that applyToOcc draws from it beyond the occupant's own
		// seeds can change from run to run.
		Random rnd=new Random();
		
		theTimer timer = new theTimer();
		OccProfile advancedOverride=getAdvancedOverrideProfile(md);
		for (EgressAgent a : occsInUse) {
			BehaviorSim behavior=behaviorMap.get(a.getBehavior());

			// The override is re-parented to this agent's own profile, so local agent values and
			// the global overrides both take part in the conversion.
			advancedOverride.setProfParent(a.getProfile());
			PropGetter props=new PropGetter(a);
			// The location is shifted for vehicle shapes before the occupant is placed.
			Point3d shiftedLoc=getShiftedLoc(advancedOverride,props,a);

			// The shared profile is the parent of the agent's profile, and it must be one
			// converted in addProfiles.
			OccProfileSim parentProfile=profMap.get(a.getProfile().getProfParent());
			assert parentProfile!=null;
			Occupant occ=adder.add(a.getName(),a.getProfileSeed(),a.getOrientSeed(),parentProfile,behavior,shiftedLoc,kb);
			
			// An occupant that cannot be placed is reported and left out of occMap, so later
			// lookups for it return null.
			if (occ==null) {
				String error=String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."),a.getName(),format(a.getLocPoint()));
				String fix=Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
				errors.add(new SimError(SimError.Level.MODERATE,error,fix,a));
			} else {
				//convert and update the profile
				OccProfileSim profile = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrSuscpMap,tags);
				tags.commitToKb(kb);
				// All properties are applied with the profile seed, then the initial orientation
				// is applied again with the orientation seed.
				profile.applyToOcc(occ,rnd,occ.rseed,Filters.acceptAll(),kb);
				profile.applyToOcc(occ,rnd,occ.orientSeed,OccProfileSim.PROP_INIT_ORIENT,kb);
				occ.name = a.getName(); //add occ name to the inferno occupant
				occMap.put(a,occ);
			}
		}
		adder.finish(kb);
		LOGGER.log(Level.FINE, String.format("Convert occs: %g%n",timer.curr()));

		return occMap;
	}

	private static Map<VehicleShape,VehicleBody> addVehicleBodies(MerlinData md,KB kb,Set<OccProfile> profilesInUse,Set<Behavior> behaviorsInUse) {
		Map<VehicleShape,VehicleBody> vehicleMap=new LinkedIdentityHashMap<>();
		
		// Identity set, so a shape shared by several agents or profiles gets a single body.
		Set<VehicleShape> usedVehicles=new IdentityHashSet<>();

		// Only polygon shapes need vehicle bodies; null shapes and cylinders are ignored.
		Consumer<OccProfile.OccShape> addVehicle = shape -> {
			if ((shape==null) || !shape.type.equals(VehicleShape.ShapeType.POLYGON)) return;
			
			usedVehicles.add(shape.vehicleShape);
		};
		
		// Every enabled agent's resolved shape is included, including shapes set locally on the
		// agent.
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if (!agent.isEnabled())
				continue;
			
			OccProfile.OccShape shape=agent.toOccValue(OccProfile.PROP_SHAPE);
			
			addVehicle.accept(shape);
		}

		for (OccProfile profile : profilesInUse)
			addVehicle.accept(profile.get(OccProfile.PROP_SHAPE));
		
		// Add any ChangeProfileProp((Shape)..) behaviors
		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)) {
			IProfileProp<?,?> prop=changeProp.getProp();
			if (prop==OccProfile.PROP_SHAPE) {
				addVehicle.accept(changeProp.get(OccProfile.PROP_SHAPE));
			}
		}
		
		for (VehicleShape vehicleShape : usedVehicles) {
			Point3d[] bodyShapePoints=PolyUtil.getLoop(vehicleShape.get(VehicleShape.PROP_POINTS),0,false);
			UnitDouble height=vehicleShape.get(VehicleShape.PROP_HEIGHT);
			Point3d[] attachedAgentsPositions = vehicleShape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
			Point3d pivot = vehicleShape.get(VehicleShape.PROP_PIVOT);
			Set<String> iAnimTags = vehicleShape.get(VehicleShape.PROP_ANIM_TAGS);
			IAvatar model = vehicleShape.get(VehicleShape.PROP_MODEL);
			String modelFile = getAvatarId(model);
			Point3d avatarOffset = vehicleShape.get(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
			// Body points are moved so the pivot becomes the origin: with pivot (1, 0.5, 0), the
			// point (1, 0.5, 0) becomes (0, 0, 0).
			Point3d origin = new Point3d(-pivot.x, -pivot.y, -pivot.z);
			VehicleBody vehicleBody=new VehicleBody(vehicleShape.getName(),origin,translatePoints(bodyShapePoints,origin),
													height.get(LENGTH_UNIT),md.simParams.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS) && vehicleShape.get(VehicleShape.PROP_ALLOW_LATERAL),
													attachedAgentsPositions!=null ? Arrays.asList(translatePoints(attachedAgentsPositions, origin)) : Collections.emptyList(),
													iAnimTags, Util3D.add(avatarOffset, origin), modelFile);
			vehicleMap.put(vehicleShape, vehicleBody);
		}
		
		return vehicleMap;
	}

	private static Point3d[] translatePoints(Point3d[] points,Point3d offset) {
		// Returns a new array, and each point is a new object from Util3D.add.
		Point3d[] translated=new Point3d[points.length];
		for (int i=0;i<points.length;i++)
			translated[i]=Util3D.add(points[i], offset);
		return translated;
	}
	
	private static <T> void setToDefault(OccProfile profile,TypedProp<T> prop) {
		profile.set(prop,prop.defVal);
	}

	public static String getAvatarId(IAvatar avatar) {
		// Resource avatars give their path, shape avatars give an empty string, and any other
		// avatar gives null.
		if (avatar instanceof ResourceAvatar)
			return ((ResourceAvatar)avatar).path;
		else if (avatar instanceof ShapeAvatar)
			return "";
		else
			return null;
	}
	
	/**
	 * Reads an agent's resolved distribution value in the given unit.
	 */
	private static class PropGetter {
		public final EgressAgent agent;
		public PropGetter(EgressAgent agent) { this.agent=agent; }
		public double getCurved(IProfilePropDist<UnitDouble,ICurve> prop,Unit unit) { return agent.toOccValue(prop).getValue(unit); }
	}
	
	private static Point3d getShiftedLoc(OccProfile prof,PropGetter props,EgressAgent a){
		// VehicleShape.NONE is matched by identity, and then the agent's own location is used
		// unchanged.
		VehicleShape vehicleShape=prof.get(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape==VehicleShape.NONE)
			return a.getLocPoint();
		else {
			Point3d pivot=vehicleShape.get(VehicleShape.PROP_PIVOT);
			// The pivot is turned in the plane by the agent's initial orientation in radians and
			// then added to the agent location; the turn keeps the pivot's length.
			double angleRad=props.getCurved(OccProfile.PROP_INIT_ORIENT,SI.RADIAN);
			Vector3d rotatedPivot=new Vector3d(pivot);
			Inter.rotateTuple2D(rotatedPivot,angleRad,new Point3d(0,0,0));
			Point3d loc=new Point3d(a.getLocPoint());
			loc.add(rotatedPivot);
			return loc;
		}
	}
	
	private static OccProfileSim convertProfile(MerlinData md,OccProfile profile,Map<VehicleShape,VehicleBody> vehicleMap,Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
												Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,TagGenerator tags) {
		OccProfileSim simProf=new OccProfileSim();
		
		// Every profile property is considered.
		Predicate<IProfileProp<?,?>> propFilter=Filters.acceptAll();
		
		Map<Object,IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
		// Each UI property value is read from the profile, with override layering, and matched to
		// a simulator property by its sim key; properties with no counterpart, or whose conversion
		// is empty, are left unset.
		OccProfile.streamProfileProps().filter(propFilter).forEach(uiProp -> {
			@SuppressWarnings("unchecked")
			Object uiVal = profile.get((IPropertySet.Prop<Object>)uiProp.asProp());
			Object simKey = uiProp.getSimKey();
			@SuppressWarnings("unchecked")
			IPropertySet.Prop<Object> simProp = (IPropertySet.Prop<Object>)simPropsMap.get(simKey);
			if (simProp == null)
				return;
			 
			Optional<Nullable<Object>> simVal = convertProfileProp(vehicleMap, compRestrictionsMap, attrSuscpMap, tags, (IPropertySet.Prop<Object>)uiProp.asProp(), simProp, uiVal);
			if (simVal.isEmpty()) return;
			
			simProf.setProperty(simProp, simVal.get().val);
		});
		
		// Reaction time is taken from the steering update interval
        simProf.setProperty(OccProfileSim.PROP_REAC_TIME, (float)md.simParams.get(SimParams.DT_STEER_UPDATE).getValue(TIME_UNIT));
		return simProf;
	}
	
	/** Converts a value from the UI data structures to the SIM data structures. */
	@SuppressWarnings({"unchecked","rawtypes"})
	private static <UiT,SimT> Optional<Nullable<SimT>> convertProfileProp(Map<VehicleShape,VehicleBody> vehicleMap,Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
															 Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,TagGenerator tags,
															 IPropertySet.Prop<UiT> uiProp,IPropertySet.Prop<SimT> simProp,UiT uiVal) {
		Object simVal;
		// Simulator property identity is checked first, so these cases take priority over the
		// value-type checks that follow.
		if (simProp==OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) {
			assert (uiProp==null) || ObjsFilter.class.isInstance(uiVal);
			ObjsFilter<Attractor> restr=(ObjsFilter<Attractor>)uiVal;
			// Restrictions must have been prepared by addAttrRestrictions; a missing one returns
			// empty, and the property is left unset.
			simVal=attrSuscpMap.get(restr);
			if (simVal==null) return Optional.empty();
		} else if (simProp==OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
			assert uiVal instanceof ObjsFilter;
			ObjsFilter<merlin.data.tag.Tag> stringFilter = (ObjsFilter<merlin.data.tag.Tag>)uiVal;
			// Tag names in the filter are mapped to simulator tags, which may create new ones, and
			// then turned into an occupant predicate.
			ObjsFilter<Tag> tagFilter = stringFilter.mapTo(tags::getTag);
			simVal = filterOccsByTag(tagFilter);
		} else if (uiVal instanceof IFunction1d) {
			assert uiProp instanceof ProfileProps.ProfileFunction1dProp;
			ProfileProps.ProfileFunction1dProp fop = (ProfileProps.ProfileFunction1dProp)uiProp;
			// Functions are converted using the x and y unit types declared on the property's
			// function definition.
			simVal = ((IFunction1d)uiVal).toInfernoFunction(SIUS.unit(fop.fprop.x.unitType), SIUS.unit(fop.fprop.y.unitType));
		} else if (uiVal instanceof OccProfile.FromLevelFundamental) {
			simVal = OccProfileSim.FromLevelFundamental.INSTANCE;
		} else if (uiVal instanceof OccProfile.ConstProfileFunction) {
			assert uiProp instanceof ProfileProps.ProfileFunctionProp;
			ProfileProps.ProfileFunctionProp pfp = (ProfileProps.ProfileFunctionProp)uiProp;
			IFunction1d func = ((OccProfile.ConstProfileFunction)uiVal).function;
			simVal =  new OccProfileSim.ConstProfileFunction(func.toInfernoFunction(SIUS.unit(pfp.fprop.x.unitType), SIUS.unit(pfp.fprop.y.unitType)));
		} else if (uiVal instanceof OccProfile.Spacing){
			OccProfile.SpacingType type = ((OccProfile.Spacing)uiVal).type;
			OccProfileSim.SpacingType newType = null;
			// Unknown spacing types leave the simulator type null.
			switch (type) {
				case AREA: newType = OccProfileSim.SpacingType.AREA; break;
				case COMFORT_DIST: newType = OccProfileSim.SpacingType.COMFORT_DIST; break;
				case DENSITY: newType=OccProfileSim.SpacingType.DENSITY; break;
				default:  break;
			}
			simVal = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing)uiVal).val);
		} else if (uiVal instanceof OccProfile.SpeedInSmokeConfig) {
			OccProfile.SpeedInSmokeConfig uiData=(OccProfile.SpeedInSmokeConfig)uiVal;
			Unit customFuncX=LENGTH_UNIT;
			// The custom visibility function takes length on x, and velocity on y when it is
			// AS_GIVEN, otherwise a unitless factor.
			Unit customFuncY=uiData.customFuncVisType==SpeedInSmoke.FuncType.AS_GIVEN ? VEL_UNIT : Unit.ONE;
			simVal=new SpeedInSmokeSim(uiData.mode,uiData.customFuncVisThreshold,uiData.customFuncVisType,uiData.customFuncVis!=null ? uiData.customFuncVis.toInfernoFunction(customFuncX,customFuncY) : null);
		} else if (simProp==OccProfileSim.PROP_OCCMODEL) {
			// An urn of avatars becomes an urn of avatar ids with the same weights.
			Map<IAvatar,Double> map=((IUrn<IAvatar>)uiVal).getWeights();
			Map<String,Double> stringMap=new LinkedHashMap<>();
			for (Map.Entry<IAvatar, Double> entry : map.entrySet())
				stringMap.put(getAvatarId(entry.getKey()), entry.getValue());
			simVal=UrnUtil.newUrn(stringMap);
		} else if (simProp==OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
			// Restrictions must have been prepared by addCompRestrictions.
			simVal=compRestrictionsMap.get(uiVal);
			assert simVal!=null;
		} else if (simProp==OccProfileSim.PROP_SHAPE) {
			OccProfile.OccShape shape=(OccProfile.OccShape)uiVal;
			switch (shape.type) {
			case CYLINDER:
				simVal=new OccProfileSim.CylShapeGen(shape.shoulderWidth,shape.geomShoulderWidth,shape.height);
				break;
			case POLYGON:
				simVal=new OccProfileSim.PolyShapeGen(vehicleMap.get(shape.vehicleShape));
				break;
			default:
				assert false;
				return Optional.empty();
			}
		} else if (simProp==OccProfileSim.PROP_TAGS) {
			Set<merlin.data.tag.Tag> uiTagSet=(Set<merlin.data.tag.Tag>)uiVal;
			Set<Tag> tagSet;
			if (uiTagSet.isEmpty())
				tagSet=Collections.emptySet();
			else if (uiTagSet.size()==1)
				tagSet=Collections.singleton(tags.getTag(uiTagSet.iterator().next()));
			else {
				tagSet=new LinkedIdentityHashSet<>(uiTagSet.size());
				uiTagSet.forEach(s -> tagSet.add(tags.getTag(s)));
			}
			simVal=new Urn<Set<Tag>>(Collections.singleton(tagSet));
		} else {
			simVal = uiVal;
		}
		
		// Nullable lets a null converted value count as present, while an empty Optional means
		// "leave the property unset".
		return Optional.of(Nullable.of((SimT)simVal));
	}
	
	//----Small Utilities------
	/** Get the name, optionally annotated with parents. E.g., "Floor 1->Doorway 3" */
	public static String getPathName(MerlinData md,Object stopParent,Object obj,boolean annotate) {
		// A null stop parent means the path runs from the model root.
		if (stopParent==null) stopParent=md;
		Object[] path=md.hierarchy.getPath(obj,stopParent,false);

		StringBuffer pathName=new StringBuffer();
		if (annotate) {
			for (int m=0;m < path.length;++m) {
				if (m!=0) pathName.append("->");
				assert path[m] instanceof IMerlinObj;
				IMerlinObj node=(IMerlinObj)path[m];
				pathName.append(node.getName());
			}
		} else {
			int size=path.length;
			// Without annotation only the last path element's name is returned, for example
			// "Doorway 3".
			assert path[size-1] instanceof IMerlinObj;
			IMerlinObj node=(IMerlinObj)path[size-1];
			pathName.append(node.getName());
		}
		return pathName.toString();
	}
	
	/** Formats a point.<br>
	 */
	private static String format(Point3d p,int precision) {
		String dblFormat="%."+precision+"f";
		// The format string is built first and then applied; with precision 1 and x 2.04 each
		// coordinate prints as "2.0", followed by the length unit's name.
		String format=String.format("(%1$s, %1$s, %1$s) %2$s",dblFormat,Geometry.LENGTH_UNIT.toString());
		return String.format(format,p.x,p.y,p.z);
	}
	
	private static String format(Point3d p) {
		return String.format("(%s, %s, %s)",Global.format(p.x),Global.format(p.y),Global.format(p.z));
	}
	
	//-----GOALS-----
	private static List<IGoal> generateGoals(MerlinData md,KB kb,List<SimError> errors,TagGenerator tags,Behavior behavior,GoalBuilder goalBuilder,GoalObjMaps maps){
		// Starts a new goal list, but the builder's cache of shared goals is kept.
		goalBuilder.newList();

		//find all elevtors
		Collection<Elevator> allElevators=MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class,true);
		
		// Constant waits of zero or less add no goal; distributed waits are always added.
		BiConsumer<WaitMode,IDistributedVal<UnitDouble>> addWait = (mode,wait) -> {
			if ((wait instanceof ConstantCurve) && ((ConstantCurve<UnitDouble>)wait).getValue().get(SI.SECOND)<=0.0) return;
			goalBuilder.add(new WaitGoal(mode,wait));
		};

		// A null team list means "all assistants": the first detach emits FillRoom and DETACH_ALL,
		// then resets the list to empty so later detaches emit nothing until WaitForAssistance
		// sets teams again.
		AssistInfo assistInfo=new AssistInfo();
		Runnable addDetachTeams = () -> {
			if ((assistInfo.currAssistTeams==null) || !assistInfo.currAssistTeams.isEmpty()) {
				goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
				if (assistInfo.currAssistTeams==null) //null means that all assistants are detached
					goalBuilder.add(DetachGoal.DETACH_ALL);
				else
					goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
				assistInfo.currAssistTeams=Collections.emptyList();
			}
		};
		
		// Any attached assistants are detached first, then the occupant is tagged with the report
		// tag and waits until the end.
		BiConsumer<PredefTag,WaitMode> addWaitUntilEndGoals = (reportTag,waitMode) -> {
			addDetachTeams.run();

			goalBuilder.add(ChangeTagGoal.tag(tags.getTag(reportTag)));
			goalBuilder.add(new WaitUntilEndGoal(waitMode));
		};
		
		//initial delay of the behavior
		addWait.accept(WaitMode.AVOID,behavior.getInitialDelay());

		List<IBehaviorAction> actions=new ArrayList<>(behavior.getMembers(IBehaviorAction.class));
		for (int m=0;m < actions.size();m++) {
			List<Tag> tagsToAdd=new ArrayList<>();

			IBehaviorAction action=actions.get(m);
			// Unless the last action is a ChangeBehavior, it is preceded by a goal that tags
			// LAST_GOAL_STARTED.
			if (m==actions.size()-1 && !(action instanceof ChangeBehavior))
				tagsToAdd.add(tags.getTag(PredefTags.LAST_GOAL_STARTED));
			if (!tagsToAdd.isEmpty())
				goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG,tagsToAdd));

			if (action instanceof Wait) {
				Wait wait=(Wait)action;
				
				IDistributedVal<UnitDouble> waitVal=wait.getWaitTime();
				addWait.accept(wait.get(IWaitAction.MODE),waitVal);
			} else if (action instanceof WaitUntil) {
				WaitUntil wu=(WaitUntil)action;
				goalBuilder.add(new WaitUntilGoal(wu.get(IWaitAction.MODE),convertWaitSrc(wu.getSource())));
			} else if (action instanceof GotoWaypoint) {
				GotoWaypoint wp=(GotoWaypoint)action;

				// A waypoint that cannot be placed on the mesh adds no goal; the error has already
				// been reported.
				TriPoint tp=findMeshLoc(kb, errors::add, wp, Intl.intl("Waypoint"), wp.getName(), wp.getLocation());
				if (tp!=null)
					goalBuilder.add(new PointGoal(tp,wp.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
			} else if (action instanceof GotoElevators) {
				GotoElevators ge=(GotoElevators)action;

				Collection<Elevator> occElevators=ge.getElevators().isEmpty() ? allElevators : ge.getElevators(); //an empty list means that all elevators may be used
				List<inferno.elevator.Elevator> ielevs=new ArrayList<>();
				for (Elevator e : occElevators){
					if (maps.elevatorMap.containsKey(e))
						ielevs.add(maps.elevatorMap.get(e));
				}
				// The first argument is true when no elevators were named, and the target
				// discharge floor becomes its floor id.
				ElevatorGoal eg=new ElevatorGoal(ge.getElevators().isEmpty(), Collections.unmodifiableList(ielevs), maps.floorIDMap.get(ge.getTargetDischarge())); 
				goalBuilder.add(eg);
			} else if (action instanceof GotoOccTarget) {
				GotoOccTarget go=(GotoOccTarget)action;
				
				// Targets that were not placed on the mesh have no simulator target and are
				// skipped.
				Set<OccTarget> targets=go.get(GotoOccTarget.PROP_TARGETS);
				List<inferno.data2.OccTarget> targetsSim=new ArrayList<>(targets.size());
				for (OccTarget target : targets) {
					inferno.data2.OccTarget targetSim=maps.occTargets.get(target);
					if (targetSim==null) continue;
					
					targetsSim.add(targetSim);
				}
				if (targetsSim.isEmpty())
					targetsSim=Collections.emptyList();
				
				
				// Both preferences are converted by ordinal, so the enum orders must match.
				OccTargetGoal.DistancePref choice=OccTargetGoal.DistancePref.values()[go.get(GotoOccTarget.PROP_DIST_PREF).ordinal()];
				OccTargetGoal.PriorityPref priority=OccTargetGoal.PriorityPref.values()[go.get(GotoOccTarget.PROP_PRIORITY_PREF).ordinal()];
				OccTargetGoal og = new OccTargetGoal(targetsSim,choice,priority);
				
				goalBuilder.add(og);
				
			} else if (action instanceof GotoOcc) {
				GotoOcc go=(GotoOcc)action;
				
				Set<String> tagStr=go.get(GotoOcc.PROP_GOTO_TAGS).stream().map(tag->tag.getName()).collect(Collectors.toSet());
				Set<Tag> targetTags=tagStr.stream().map(s->tags.getTag(s)).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
				
				// Tag logic and distance preference are converted by constant name through
				// convertEnumSameName.
				ITargetPtSupplier occChooser=new ITargetPtSupplier.BasicTaggedOccSupplier(	targetTags,
																						convertEnumSameName(go.get(GotoOcc.PROP_TAG_LOGIC), ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
																						convertEnumSameName(go.get(GotoOcc.PROP_DIST_PREF), ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
				DynamicTargetGoal goal=new DynamicTargetGoal(	occChooser,
																convertEnumSameName(go.get(GotoOcc.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
																go.get(GotoOcc.PROP_ARRIVAL_RADIUS).get(SI.METER),
																convertEnumSameName(go.get(GotoOcc.PROP_NO_OCCUPANTS), DynamicTargetGoal.TargetNotFound.class),
																convertEnumSameName(go.get(GotoOcc.PROP_UNREACHABLE), DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
			} else if (action instanceof GotoCurrentAttractor) {
				GotoCurrentAttractor gca=(GotoCurrentAttractor)action;
				
				// An absent current attractor is always handled with SKIP; only tracking, radius
				// and the unreachable mode come from the action.
				DynamicTargetGoal goal=new DynamicTargetGoal(	ITargetPtSupplier.CURRENT_ATTRACTOR_SUPPLIER,
																convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
																gca.get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS).getValue(Geometry.LENGTH_UNIT),
																DynamicTargetGoal.TargetNotFound.SKIP,
																convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_UNREACHABLE), DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
				
			} else if (action instanceof GotoRooms) {
				GotoRooms gr=(GotoRooms)action;

				// With no rooms listed and "any" allowed, every occupiable component under the
				// floors that passes the action's filter is used.
				Collection<IEgressOccupiable> rooms=gr.getRooms();
				if (rooms.isEmpty() && gr.getAnyAllowed())
					rooms=md.floors.flatten(IEgressOccupiable.class,gr.getFilter());
				List<ANode> nodes=new ArrayList<>(rooms.size());
				for (IEgressOccupiable room : rooms) {
					if (!room.isEnabled()) continue;

					assert maps.nodeMap.get(room)!=null : "Null lookup for room="+room;
					nodes.add(maps.nodeMap.get(room));
				}
				// An empty room list is reported, but the room goal is still added.
				if (nodes.isEmpty()) {
					errors.add(new SimError(SimError.Level.MODERATE,String.format(Intl.intl("\"%s\" has no destination rooms. Occupants may become stuck."),MerlinUtil.getName(action)),Intl.intl("Add destination rooms."),action));
				}
				goalBuilder.add(new RoomGoal(nodes));
				
				// Refuge goals are followed by a wait until the end that reports the refuge as
				// reached.
				if (gr.getFilter() instanceof RefugeFilter)
					addWaitUntilEndGoals.accept(PredefTag.REPORT_REFUGE_REACHED,WaitMode.AVOID);
			} else if (action instanceof WaitUntilEnd) {
				WaitUntilEnd wue=(WaitUntilEnd)action;
				
				addWaitUntilEndGoals.accept(PredefTag.REPORT_WAITING_UNTIL_END,wue.get(IWaitAction.MODE));
			} else if (action instanceof GotoExits) {
				GotoExits ge=(GotoExits)action;

				Set<EgressDoor> exits=ge.get(GotoExits.PROP_EXITS);
				
				Collection<ANode> exitNodes;
				// No exits listed passes null; otherwise the exit nodes are de-duplicated by
				// identity.
				if (exits.isEmpty())
					exitNodes=null;
				else {
					Collection<ANode> allowedExitNodes=new LinkedIdentityHashSet<>(exits.size());
					for (EgressDoor exit : exits)
						allowedExitNodes.add(maps.nodeMap.get(exit));
					exitNodes=new ArrayList<>(allowedExitNodes);
				}
				
				goalBuilder.add(new ExitGoal(exitNodes));
			} else if (action instanceof WaitForAssistance) {
				addDetachTeams.run();

				WaitForAssistance wfa=(WaitForAssistance)action;
				
				Set<AssistedEvacTeam> teams=wfa.get(WaitForAssistance.TEAMS);
				Set<inferno.data2.ai.AssistedEvacTeam> iteams;
				// No teams listed means every converted team.
				if (teams.isEmpty())
					iteams=new LinkedIdentityHashSet<inferno.data2.ai.AssistedEvacTeam>(maps.aeTeamMap.values());
				else {
					iteams=new LinkedIdentityHashSet<>(teams.size());
					for (AssistedEvacTeam team : teams) {
						inferno.data2.ai.AssistedEvacTeam iteam=maps.aeTeamMap.get(team);
						assert iteam!=null;
						iteams.add(iteam);
					}
				}
				goalBuilder.add(new WaitForAssistanceGoal(wfa.get(IWaitAction.MODE),iteams));
				
				// Remembers which teams may be attached, so the next detach releases only them.
				assistInfo.currAssistTeams=iteams;
			} else if (action instanceof DetachAssistants) {
				addDetachTeams.run();
			} else if (action instanceof AbandonOccTargets) {
				AbandonOccTargets aol=(AbandonOccTargets)action;

				AbandonOccTargetsGoal.Which which=AbandonOccTargetsGoal.Which.values()[aol.get(AbandonOccTargets.WHICH).ordinal()];
				goalBuilder.add(new AbandonOccTargetsGoal(which));
			} else if (action instanceof AssistOccupants) {
				addDetachTeams.run();

				AssistOccupants ao=(AssistOccupants)action;
				
				inferno.data2.ai.AssistedEvacTeam iteam=maps.aeTeamMap.get(ao.get(AssistOccupants.TEAM));
				assert(iteam!=null);
				
				ClientAwareness awareness=ao.get(AssistOccupants.CLIENT_AWARENESS);
				// Rooms are converted only for room awareness, with disabled and unmapped rooms
				// skipped; the radius stays infinite unless awareness is line of sight.
				Set<ANode> rooms=Collections.emptySet();
				if (awareness==ClientAwareness.ROOMS) {
					rooms=new LinkedIdentityHashSet<ANode>();
					for (IEgressOccupiable room : ao.get(AssistOccupants.ROOMS)) {
						if (!room.isEnabled())
							continue;
						ANode node=maps.nodeMap.get(room);
						if (node==null)
							continue;
						rooms.add(node);
					}
				}
				
				double radius=Double.POSITIVE_INFINITY;
				if (awareness==ClientAwareness.LINE_OF_SIGHT)
					radius=ao.get(AssistOccupants.AWARENESS_RADIUS).getValue(LENGTH_UNIT);
				goalBuilder.add(new AssistOccupantsGoal(iteam,awareness,rooms,radius));
			} else if (action instanceof ChangeBehavior) {
				ChangeBehavior changeBehavior=(ChangeBehavior)action;

				//Extract behaviors as list and put them into the goal builder.
				IUrn<Behavior> behaviorUrn = changeBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST);
				// Behavior weights are rekeyed to BehaviorSims, and the assertion checks that
				// every one was converted.
				Map<Behavior,Double>  behaviorWeights = behaviorUrn.getWeights();
	            Map<BehaviorSim,Double> simBehaviorWeights = new LinkedIdentityHashMap<>();
	            assert(behaviorWeights.entrySet().stream().allMatch(e->maps.behaviorMap.get(e.getKey()) != null));
	            behaviorWeights.forEach((k,v)->simBehaviorWeights.put(maps.behaviorMap.get(k),v));
	            
	            goalBuilder.add(new ChangeBehaviorGoal(UrnUtil.newUrn(simBehaviorWeights)));
			} else if (action instanceof ChangeProfile) {
				ChangeProfile changeProfile=(ChangeProfile)action;

				// Profile weights are rekeyed to converted profiles, and the goal carries the UI
				// property filter.
				Map<OccProfile,Double> weights=changeProfile.get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
				Map<OccProfileSim,Double> simProfileWeights=new LinkedIdentityHashMap<>();
				assert weights.entrySet().stream().allMatch(e->maps.profilesMap.get(e.getKey())!=null);
				weights.forEach((k,v) -> simProfileWeights.put(maps.profilesMap.get(k), v));
				goalBuilder.add(new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER,UrnUtil.newUrn(simProfileWeights)));
			} else if (action instanceof ChangeProfileProp) {
				// The value is converted with the same helper as profiles, and a goal is added
				// only when conversion gives a value.
				ChangeProfileProp<?> cpp=(ChangeProfileProp<?>)action;
				IProfileProp<?,?> uiProp=cpp.getProp();
				assert uiProp!=null;
				Map<Object,IPropertySet.Prop<?>> simPropsMap=OccProfileSim.PROFILE_PROPS_MAP;
				IPropertySet.Prop<?> simProp=simPropsMap.get(uiProp.getKey());
				assert(simProp instanceof OccProfileSim.IOccProp);
				OccProfileSim.IOccProp<?> simOccProp=(OccProfileSim.IOccProp<?>)simProp;
				
				Object uiVal=cpp.get((IPropertySet.Prop<Object>)uiProp.asProp());
				Optional<Nullable<Object>> simVal=convertProfileProp(maps.vehicles,maps.compRestrictions,maps.attrSuscp,tags,(IPropertySet.Prop<Object>)uiProp,(IPropertySet.Prop<Object>)simProp,uiVal);
				
				if (simVal.isPresent())
					goalBuilder.add(new SetOccPropGoal<>(simOccProp,simVal.get().val));
			} else if (action instanceof CreateAttractor) {
				CreateAttractor createAttractor=(CreateAttractor)action;
				
				// Each attractor is mapped to the AttractorSim created for it.
				List<AttractorSim> attractors=createAttractor.getAttractors().stream()
						.map(maps.attractors::get).collect(Collectors.toList());
				
				// The location mode is converted by ordinal; only the fixed mode looks up a mesh
				// triangle.
				CreateAttractorGoal.LocationMode locationMode = CreateAttractorGoal.LocationMode.values()[createAttractor.getLocation().ordinal()]; 
				TriPoint fixedLocation=null;
				if (locationMode==CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
					Point3d location=createAttractor.getFixedLocation();
					Tri tri = kb.getMesh().getTri(location);
					if (tri==null) {
						errors.add(new SimError(SimError.Level.CRITICAL,
												String.format(Intl.intl("The target location for \"%s\" could not be found on the navigation mesh."),createAttractor.getName()),
												Intl.intl("The navigation mesh may not have triangulated correctly or\nthe location may need to be moved."),
												createAttractor));
					}
					fixedLocation=new TriPoint(tri,location);
				}
				
				goalBuilder.add(new CreateAttractorGoal(attractors,locationMode,fixedLocation));
			} else if (action instanceof DestroyAttractor) {
				DestroyAttractor destroyAttractor=(DestroyAttractor)action;
				
				List<AttractorSim> attractors=destroyAttractor.getAttractors().stream()
						.map(maps.attractors::get).collect(Collectors.toList());
				goalBuilder.add(new DestroyAttractorGoal(attractors));
			} else if (action instanceof RevertProfileProp) {
				// Reverting sets the property back to the occupant's profile value.
				RevertProfileProp<?> cpp=(RevertProfileProp<?>)action;
				IProfileProp<?,?> uiProp=cpp.get(RevertProfileProp.PROFILE_PROP);
				assert uiProp!=null;
				Map<Object,IPropertySet.Prop<?>> simPropsMap=OccProfileSim.PROFILE_PROPS_MAP;
				IPropertySet.Prop<?> simProp=simPropsMap.get(uiProp.getKey());
				assert(simProp instanceof OccProfileSim.IOccProp);
				OccProfileSim.IOccProp<?> simOccProp=(OccProfileSim.IOccProp<?>)simProp;
				
				goalBuilder.add(new SetOccPropToProfileGoal<>(simOccProp));
			}
			//Goal translation for queueing
			else if (action instanceof GotoQueue){
				GotoQueue merlinGotoAction = (GotoQueue) action;
				// One queue and no groups targets that base queue; one group and no queues targets
				// that group; any other mix uses a phantom meta-queue built from the action's base
				// queues.
				if((merlinGotoAction.getQueues().size() == 1) && (merlinGotoAction.getQueueComps().isEmpty())){
						// a single queue
						QueueObject merlinTargetQueue = merlinGotoAction.getQueues().iterator().next();
						QMetaQueue infernoTargetQueue = maps.qMap.get(merlinTargetQueue);
						
						QueueGoal queueGoal = new QueueGoal(infernoTargetQueue);
						goalBuilder.add(queueGoal);
				} else if ((merlinGotoAction.getQueueComps().size() == 1) && (merlinGotoAction.getQueues().isEmpty())){
					// a single queue group
					QueueObjectComp merlinQueueGroup = merlinGotoAction.getQueueComps().iterator().next();
					QMetaQueue infernoTargetQueue = maps.metaQMap.get(merlinQueueGroup);
					QueueGoal queueGoal = new QueueGoal(infernoTargetQueue);
					goalBuilder.add(queueGoal);
				}else {
					// phantom meta queue shared by all actions with the same set of base queues
					Set<QBaseQueue> targetQs=new LinkedIdentityHashSet<>();
					for (QueueObject qo : merlinGotoAction.getQueues())
						targetQs.add(maps.qMap.get(qo));
					MetaQueueHasher key=new MetaQueueHasher(targetQs);
					// Phantom meta-queues are shared across all behaviors through GoalObjMaps, so
					// actions with the same set of base queues get one instance, created with an
					// empty name and id -1.
					QMetaQueue meta=maps.phantomQMap.computeIfAbsent(key, k -> {
						QMetaQueue mq=new QMetaQueue("",-1,QMetaQueue.QBalancingType.TIME,null,true);
						mq.addChildren(k.queues);
						kb.addMetaQueue(mq);
						
						return mq;
					});
					QueueGoal queueGoal=new QueueGoal(meta);
					goalBuilder.add(queueGoal);
				}
			}else if (action instanceof RemoveOcc){
				goalBuilder.add(RemoveSelfGoal.INSTANCE);
			}
			else if (action instanceof ResumePrior){
				//deprecated action; no goal is added
			} else if (action instanceof ChangeTags) {
				// ADD tags, REMOVE untags and SET replaces the tag set; other operations add no
				// goal.
				ChangeTags ct=(ChangeTags)action;
				
				Set<Tag> targetTags=new LinkedIdentityHashSet<>(ct.get(ChangeTags.TAGS).size());
				for (merlin.data.tag.Tag tag : ct.get(ChangeTags.TAGS)){
					targetTags.add(tags.getTag(tag)); 
				}
				switch (ct.get(ChangeTags.OPERATION)) {
				case ADD:
					goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG,targetTags));
					break;
				case REMOVE:
					goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.UNTAG,targetTags));
					break;
				case SET:
					goalBuilder.add(new SetTagGoal(targetTags));
					break;
				default:
					break;
				}
			} else if (action instanceof LookAt) {
				LookAt la=(LookAt)action;

				Set<Tag> targetTags=new LinkedIdentityHashSet<>(la.get(LookAt.PROP_TAGS).size());
				for (merlin.data.tag.Tag tag : la.get(LookAt.PROP_TAGS)){
					targetTags.add(tags.getTag(tag)); 
				}
				
				ITargetPtSupplier occChooser=new ITargetPtSupplier.BasicTaggedOccSupplier(	targetTags,
																						convertEnumSameName(la.get(LookAt.PROP_TAG_LOGIC), ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
																						convertEnumSameName(la.get(LookAt.PROP_DIST_PREF), ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
				LookAtGoal goal=new LookAtGoal(occChooser);
				goalBuilder.add(goal);
			} else if (action instanceof LookAhead) {
				goalBuilder.add(new LookAheadGoal());
			} else if (action instanceof JoinOccGroup) {
				JoinOccGroup jg=(JoinOccGroup)action;

				// A template, or a group left out for want of members, has no group in the run to join.
				OccGroup group=maps.occGroups.get(jg.getGroup());
				if (group!=null)
					goalBuilder.add(new JoinGroupGoal(group,jg.type==JoinOccGroup.Type.LEAD_GROUP));
			} else {
				// Every action class must be handled above; an unknown one adds no goal.
				assert false;
			}
		}

		return goalBuilder.finishList();
	}
	
	private static <T1 extends Enum<T1>,T2 extends Enum<T2>> T2 convertEnumSameName(T1 v1,Class<T2> t2) {
		assert t2.isEnum();
		// Constants are matched by name, so NEAREST maps to the target type's NEAREST, and
		// Enum.valueOf throws IllegalArgumentException when no constant has that name.
		return Enum.valueOf(t2,v1.name());
	}
	
	private static IEventTime convertWaitSrc(IWaitUntilSrc mWait) {
		return mWait.toSim();
	}
	
	/** Gets the inferno node for the given EgressComp.
	 */
	private static ANode getNode(Map<IEgressComp,ANode> nodeMap,IEgressObj modComp) {
		ANode node=nodeMap.get(modComp);
		assert node!=null;
		return node;
	}
	
	/** Creates the terrain type of the given EgressComp.
	 */
	private static Tri.Terrain mkTerrain(IEgressComp comp) {
		// Stairs are STAIR terrain, corridors RAMP, and everything else OPEN.
		if (comp instanceof EgressStair) return Tri.Terrain.STAIR;
		if (comp instanceof EgressCorridor) return Tri.Terrain.RAMP;
		return Tri.Terrain.OPEN;
	}
	
// ----------SECURITY CAMERAS----------
	private static void addSecurityCameras(MerlinData md,KB kb,Map<Viewpoint,Integer> camIdMap) {
		// Ids count only security views, in deep member order.
		int id=0;
		for (Viewpoint vp : md.views.getDeepMembers(Viewpoint.class)) {
			if (!vp.get(Viewpoint.PROP_SECURITY)) continue;

			Camera icam=new Camera(id);
			String name=getPathName(md, md.views, vp, false);
			icam.set(Camera.PROP_NAME,name);

			CameraRecord cr=vp.getViewpointState();
			
			Camera.Type itype=null;
			double fov;
			// For orthographic views the field-of-view slot holds the world height; every other
			// frustum is cast to a perspective record.
			if (cr.frustum instanceof OrthoCamera.FrustumRecord) {
				itype=Camera.Type.ORTHO;
				fov=((OrthoCamera.FrustumRecord)cr.frustum).worldHeight;
			} else {
				itype=Camera.Type.PERSPECTIVE;
				fov=((PerspectiveCamera.FrustumRecord)cr.frustum).fov;
			}

			icam.set(Camera.PROP_TYPE,itype);
			icam.set(Camera.PROP_LOC,cr.loc);
			icam.set(Camera.PROP_REF,cr.ref);
			icam.set(Camera.PROP_UP,cr.up);
			icam.set(Camera.PROP_ZOOM,cr.zoom);
			icam.set(Camera.PROP_ZOOM_LOC,cr.zoomLoc);
			icam.set(Camera.PROP_FOV,fov);

			//Security Camera
			copyProps(vp,icam,Viewpoint.PROP_SECURITY,Camera.PROP_SECURITY);
			
			//Add PTZ Settings
			copyPTZProps(vp, icam, Viewpoint.PROP_PAN_INFO, Camera.PROP_PAN_INFO);
			copyPTZProps(vp, icam, Viewpoint.PROP_TILT_INFO, Camera.PROP_TILT_INFO);
			copyPTZProps(vp, icam, Viewpoint.PROP_ZOOM_INFO, Camera.PROP_ZOOM_INFO);
			copyProps(vp, icam, Viewpoint.PROP_PTZ_ORIENT, Camera.PROP_PTZ_ORIENT);
			
			// Each camera is registered under its id, and the id advances only for views that were
			// added.
			kb.addCamera(icam);
			camIdMap.put(vp,id);
			id++;
		}
	}

	private static <T> void copyProps(IMerlinObj set1,IPropertySet set2,TypedProp<T> set1Prop,IPropertySet.Prop<T> set2Prop) {
	      set2.set(set2Prop,set1.get(set1Prop));
	}
	
	private static void copyPTZProps(IMerlinObj set1,IPropertySet set2,TypedProp<Viewpoint.PTZSpec> set1Prop,IPropertySet.Prop<Camera.PTZSpec> set2Prop) {
		Viewpoint.PTZSpec spec=set1.get(set1Prop);
		set2.set(set2Prop,new Camera.PTZSpec(spec.rangeMin,spec.rangeMax,spec.maxSpeed));
	}
	
	private static void addBlockages(KB kb,MeshBuilder mb,Map<IMaterial,Material> matMap,IMerlinDispProps dispProps,ToIntFunction<MeshBuilder.MTri> getTriIx,EgressBlockage eblockage,List<MeshBuilder.MTri> tris) {
		// Blockage triangles are given as indexes into the finished mesh.
		int[] triids=new int[tris.size()];
		for (int m=0;m < tris.size();m++)
			triids[m]=getTriIx.applyAsInt(tris.get(m));

		// The new blockage's id is the KB's blockage count before it is added, so ids follow
		// insertion order.
		int id=kb.getBlockages().size();
		Color color=Color.WHITE;

		long cadGeomId=-1;
		merlin.data.material.Material tex=null;
		// CAD geometry blockages pass their results id; simple blockages take color and material
		// from their face props; any other type stays white with no material.
		switch (eblockage.getDisplayType()) {
			case CAD_GEOM:
				cadGeomId=eblockage.getResultsId();
				break;
			case SIMPLE: {
				IPrimProps props=eblockage.getRoomFaceProps(dispProps);
				color=props.getColor();
				tex=(merlin.data.material.Material)props.getMaterial();
			} break;
			default:
				break;
		}
		float[] cc=new float[4];
		color.getComponents(cc);
		Color4f color4f=new Color4f(cc[0],cc[1],cc[2],cc[3]);

		Material imat=tex!=null ? matMap.get(tex) : null;
		
		SpeedModifier smod=eblockage.getSpeedModifier();
		boolean preventOccPlacement=eblockage.getPreventOccPlacement();
		Blockage iblockage=new Blockage(id,eblockage.getName(),eblockage.getResultsId(),triids,Blockage.DisplayType.values()[eblockage.getDisplayType().ordinal()],imat,color4f,cadGeomId,preventOccPlacement);
		kb.addBlockage(iblockage);

		// The blockage is active while its speed modifier impedes: entries [t=0 impeding, t=60
		// free] give a set and an add at 0, then a remove and a set at 60.
		boolean prevActive=false;
		for (DiscreteVariant.Entry<UnitDouble> ventry : VariantUtil.getDiscreteValues(smod.value, true)) {
			double t=ventry.t.getValue(SI.SECOND);

			inferno.data2.SpeedModifier imod=toSpeedModifier(smod,ventry.val);
			
			boolean currActive=imod.isImpeding();
			// The removal is queued before the new modifier, and the addition after it.
			if (prevActive && !currActive)
				kb.addEvent(t,new EngineOp.RemoveBlockage(iblockage));

			kb.addEvent(t,new EngineOp.SetBlockageSpeedModifier(iblockage,imod));

			if (!prevActive && currActive)
				kb.addEvent(t,new EngineOp.AddBlockage(iblockage));

			prevActive=currActive;
		}
	}

	private static void addAnimatedGeoms(MerlinData md,KB kb) {
		// Only enabled imported geometry whose results visibility is not always true is animated.
		Predicate<ImportedGeom> filter = ig -> ig.get(MerlinData.ENABLED) && !ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true);
		for (ImportedGeom ig : md.sceneGeom.flatten(ImportedGeom.class, filter)) {
			AnimatedGeom ag=new AnimatedGeom(ig.getName(),InfernoUtil.getPathName(md, md.sceneGeom, ig, false),ig.getResultsId());
			kb.addAnimatedGeom(ag);

			// Geometry starts visible, and events are added only when visibility changes: [0 true,
			// 30 false, 60 false, 90 true] gives events at 30 and 90.
			boolean prevVal=true;
			for (DiscreteVariant.Entry<Boolean> ventry : VariantUtil.getDiscreteValues((IVariant<Boolean>)ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY), true)) {
				if (prevVal==ventry.val) continue;
				
				double t=ventry.t.get(SI.SECOND);
				kb.addEvent(t,new EngineOp.SetAnimatedGeomVisible(ag,ventry.val));
				prevVal=ventry.val;
			}
		}
	}

	private static void addEvents(KB kb,IEgressComp comp,ANode node) {
		if (comp instanceof IEgressOccupiable)
			addSpeedModifierEvents(kb,(IEgressOccupiable)comp,node);
		if (comp instanceof EgressDoor)
			addDoorStateEvents(kb, (EgressDoor)comp, node);
	}

	private static void addDoorStateEvents(KB kb,EgressDoor door,ANode node) {
		// The door's direction values are converted with its own adjustForDoor.
		IVariant<EgressDoorDir> state=door.get(IEgressConnector.STATE);
		addComponentStateEvents(kb,node,state,doorDir -> door.adjustForDoor(doorDir));
	}
	
	private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries,int from) {
		// Returns the time of the first later entry that is not NONE: for [0 ALL, 30 NONE, 60
		// NONE, 90 EAST], searching after the entry at 30 gives 90; if none is found, FOREVER.
		for (int i=from; i<tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry=tableEntries.get(i);
			if (ventry.val==EgressDoorDir.NONE) continue;
			
			return new ITimeEstimate.Specific(ventry.t.getValue(SI.SECOND));
		}
		return ITimeEstimate.FOREVER;
	}

	private static void addComponentStateEvents(KB kb,ANode node,IVariant<EgressDoorDir> state,Function<EgressDoorDir,Vector2d> adjustForDoor) {
		List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries=VariantUtil.getDiscreteValues(state, true);
		for (int i=0; i<tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry=tableEntries.get(i);
			
			EngineOp op=null;
			switch (ventry.val) {
				case ALL:
					// Components start open, so ALL only becomes an event after time zero.
					if (theUtil.gt0(ventry.t.get(SI.SECOND),0)) // components start open, so an open event is only needed after time zero
						op=EngineOp.SetDoorState.openDoor(node);
					break;
				case NONE: {
					ITimeEstimate estReopen=getComponentReopenTimeEst(tableEntries, i+1);
					// Each close carries an estimate of when the component next reopens.
					op=EngineOp.SetDoorState.closeDoor(node,estReopen);
				} break;
				case EAST:
				case WEST:
				case NORTH:
				case SOUTH:
					// The four directions open the component and set its direction.
					op=EngineOp.SetDoorState.openAndSetDirection(node,adjustForDoor.apply(ventry.val));
					break;
				default:
					break;
			}
			if (op!=null)
				kb.addEvent(ventry.t.getValue(SI.SECOND),op);
		}
	}

	private static void addSpeedModifierEvents(KB kb,IEgressOccupiable comp,ANode node) {
		List<Tri> mesh=node.getMesh();
		// Nodes with no mesh triangles, and components with no speed modifier value, add no
		// events.
		if (mesh.isEmpty()) return;

		PropValue<SpeedModifier> modObj=comp.getWithDetails(IEgressOccupiable.SPEED_MODIFIER);
		if (modObj.isEmptyOrNull()) return;
		SpeedModifier modifier=modObj.get();
		
		List<DiscreteVariant.Entry<UnitDouble>> vals=VariantUtil.getDiscreteValues(modifier.value, true);
		for (int m=0;m < vals.size();m++) {
			DiscreteVariant.Entry<UnitDouble> entry=vals.get(m);
			double t=entry.t.getValue(SI.SECOND);
			
			inferno.data2.SpeedModifier iModifier=toSpeedModifier(modifier,entry.val);
			
			// The first entry is skipped only when it is the identity modifier: identity at 0 and
			// 0.5 at 60 gives a single event at 60.
			if (m!=0 || !iModifier.equals(inferno.data2.SpeedModifier.IDENTITY))
				kb.addEvent(t,new EngineOp.SetSpeedModifier(node,iModifier));
		}
	}
	
	private static inferno.data2.SpeedModifier toSpeedModifier(SpeedModifier smod,UnitDouble val) {
		// The value is read in the unit of the modifier type's value unit type.
		return new inferno.data2.SpeedModifier(smod.type.itype,val.getValue(SIUS.unit(smod.type.valueUnitType)));
	}

	// ----------MESH----------	
	public static InfernoGeomBuilder[] constructMeshes(ITaskProgress progress,MerlinData md,List<InfernoGeom> igeoms,List<SimError> errors) {
		// Clearance width is the widest enabled agent or enabled source, starting from 0 m.
		UnitDouble maxWidth=new UnitDouble(0,SI.METER);
		for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class,true)) {
			progress.check();
			
			UnitDouble width=getOccWidth(occ);
			if (width.compareTo(maxWidth)>0)
				maxWidth=width;
		}
		
		for (OccSourceObj occSource : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class,true)) {
			progress.check();
			
			UnitDouble occSourceWidth=occSource.getMaxWidth();
			if(occSourceWidth.compareTo(maxWidth)>0)
				maxWidth=occSourceWidth;
		}
		
		InfernoGeomBuilder.Param refineParams=md.simParams.getMeshBuilderParams();
		
		// Half the widest width is passed on, so a widest agent of 0.9 m gives 0.45.
		return	InfernoGeomBuilder.constructMeshes(progress,igeoms,errors,maxWidth.getValue(SI.METER) * .5,refineParams);
	}

	/**
	 * What mkInfernoKB returns: the KB together with the node map, geometry info and the model's
	 * queue and attractor lists.
	 */
	public static class KBInfo {
		public final KB kb;
		public final Map<IEgressComp,ANode> nodeMap;
		public final InfernoGeomInfo igeoms;
		public final Collection<QueueObject> queueList;
		public final Collection<Attractor> attractorList;
		
		public KBInfo(KB kb,Map<IEgressComp,ANode> nodeMap,InfernoGeomInfo igeoms,Collection<QueueObject> queueList,Collection<Attractor> attractorList) {
			this.kb=kb;
			this.nodeMap=nodeMap;
			this.igeoms=igeoms;
			this.queueList=queueList;
			this.attractorList=attractorList;
		}
	}

	public static class InfernoGeomInfo {
		public final List<InfernoGeom> igeoms=new ArrayList<>();
		/**
		 * Only components that produced geometry appear, each with its geometries in the order
		 * they were made.
		 */
		public final Map<IEgressComp,List<InfernoGeom>> finalComps=new LinkedIdentityHashMap<>();
	}

	private static class GoalBuilder {
		private ArrayList<IGoal> goals=new ArrayList<>();
		private final Map<IGoal,IGoal> goalCache=new LinkedHashMap<>();
		
		public void add(IGoal goal) {
			// putIfAbsent returns an equal goal already seen, so equal goals share one instance
			// across every list this builder makes.
			IGoal existing=goalCache.putIfAbsent(goal, goal);
			if (existing==null) existing=goal;
			goals.add(existing);
		}
		public void newList() { goals=new ArrayList<>(); }
		public List<IGoal> finishList() {
			// Returns the live list; the next newList replaces it, so the returned list is not
			// touched again.
			goals.trimToSize();
			return goals;			
		}
	}
	
	//----TAGS------
	private static class TagGenerator {
		/**
		 * Simulator tags keyed by name, shared across the whole build.
		 */
		public final Map<String,Tag> tags=new LinkedHashMap<>();
		/**
		 * UI predefined tags by name; getTag(String) routes names found here to their predefined
		 * tag.
		 */
		private final Map<String,PredefTags> d_uiTags=new LinkedHashMap<>();
		/**
		 * Tags already added to the KB, so repeated commits add each tag only once.
		 */
		private final Set<Tag> d_committedToKb=new IdentityHashSet<>();
		
		public TagGenerator(KB kb) {
			// The KB's predefined tags are registered first, so getTag(PredefTag) always finds
			// them.
			for (PredefTag ptag : PredefTag.values()) {
				Tag tag=kb.getPredefTag(ptag);
				add(tag);
			}
			for (PredefTags ptag : PredefTags.values()) {
				d_uiTags.put(ptag.name, ptag);
				// UI predefined tags marked includeIfUnused are created now, even if nothing
				// refers to them.
				if (ptag.includeIfUnused)
					getTag(ptag);
			}
		}
		public void add(Tag tag) { tags.put(tag.name,tag); }
		
		/**
		 * Ordinary tags use the name as both name and description and are clearable.
		 */
		private static final Function<String,Tag> s_newTag = name -> new Tag(name,name,EnumSet.of(Tag.Options.CLEARABLE));
		public Tag getTag(PredefTag tag) { return tags.get(tag.name); }
		public Tag getTag(merlin.data.tag.Tag tag) { return getTag( tag.getName() ); }
		public Tag getTag(PredefTags tag) {
			// UI predefined tags take their description from the enum and get no options.
			return tags.computeIfAbsent(tag.name,n -> new Tag(tag.name,tag.desc,Tag.NO_OPTIONS));
		}
		public Tag getTag(String name) {
			PredefTags pre=d_uiTags.get(name);
			if (pre!=null)
				return getTag(pre);
			return tags.computeIfAbsent(name, s_newTag );
		}
		
		public void commitToKb(KB kb) {
			// Adds only the non-predefined tags not yet committed
			Collection<Tag> newTags=tags.values().stream().filter(Predicates.and(t -> !t.isPredefined(),Filters.reject(d_committedToKb))).collect(Collectors.toList());
			kb.addTags(newTags);
			d_committedToKb.addAll(newTags);
			
		}
	}

	private static class GoalObjMaps {
		public final Map<IEgressComp,ANode> nodeMap;
		public final Map<Elevator,inferno.elevator.Elevator> elevatorMap;
		public final Map<Floor,Integer> floorIDMap;
		public final Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeamMap;
		public final Map<Behavior,BehaviorSim> behaviorMap;
		public final Map<OccProfile,OccProfileSim> profilesMap;
		public final Map<QueueObject,QBaseQueue> qMap;
		public final Map<QueueObjectComp,QMetaQueue> metaQMap;
		/**
		 * Created here rather than passed in, so it starts empty and lives as long as this object;
		 * one instance serves all behaviors.
		 */
		public final Map<MetaQueueHasher,QMetaQueue> phantomQMap;
		public final Map<OccTarget,inferno.data2.OccTarget> occTargets;
		public final Map<Attractor,AttractorSim> attractors;
		public final Map<VehicleShape,VehicleBody> vehicles;
		public final Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictions;
		public final Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscp;
		public final Map<OccGroupObj,OccGroup> occGroups;
		public GoalObjMaps(Map<IEgressComp,ANode> nodeMap,Map<Elevator,inferno.elevator.Elevator> elevatorMap,Map<Floor,Integer> floorIDMap,
						   Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeamMap,Map<QueueObject,QBaseQueue> qMap,Map<QueueObjectComp,QMetaQueue> metaQMap,Map<OccTarget,inferno.data2.OccTarget> occTargets,
						   Map<Attractor,AttractorSim> attractors,Map<VehicleShape,VehicleBody> vehicles,Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictions,
						   Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscp,Map<Behavior,BehaviorSim> behaviors,Map<OccProfile,OccProfileSim> profiles,
						   Map<OccGroupObj,OccGroup> occGroups) {
			this.nodeMap=nodeMap;
			this.elevatorMap=elevatorMap;
			this.floorIDMap=floorIDMap;
			this.aeTeamMap=aeTeamMap;
			this.profilesMap=profiles;
			this.qMap=qMap;
			this.occTargets=occTargets;
			this.attractors=attractors;
			this.vehicles=vehicles;
			this.compRestrictions=compRestrictions;
			this.attrSuscp=attrSuscp;
			this.behaviorMap=behaviors;
			this.metaQMap = metaQMap;
			this.phantomQMap = new HashMap<>();
			this.occGroups=occGroups;
		}
	}

	private static class AssistInfo {
		/**
		 * Null means all assistants may still be attached; an empty list means none are.
		 */
		public Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams=null;
	}

	private static class QIdGenerator {
		/**
		 * qID numbers base queues, sID is shared by services and meta-queues, and pID numbers
		 * paths.
		 */
		public int qID=0;
		public int sID=0;
		public int pID=0;
	}
	
	private static class MetaQueueHasher {
		public final Set<QBaseQueue> queues;
		public MetaQueueHasher(Set<QBaseQueue> queues) { this.queues=queues; }
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (obj==null) return false;
			if (!obj.getClass().equals(getClass())) return false;
			MetaQueueHasher hasher=(MetaQueueHasher)obj;
			return hasher.queues.equals(queues);
		}
		@Override
		public int hashCode() { return 0xaf73298 ^ queues.hashCode(); }
	}

	
	public static class InfernoGetter
	{
		/**
		 * Set by initKBForAStar; the other methods read it, so that method must run first.
		 */
		KB kb;
	
		public void initKBForAStar(MerlinData md, List<Double> allRadii)
		{
			// A blank Param; only the mesh is built, and the lookup maps and errors are thrown
			// away.
			Param p=new Param("","","","");
			kb=new KB(p);
			TagGenerator tags=new TagGenerator(kb);
			buildMesh(EmptyTaskProgress.INSTANCE,md, kb,tags,new ArrayList<SimError>(),new LinkedIdentityHashMap<>(),new HashMap<>(),new HashMap<>());
			
			// The meshes are trimmed for every body radius the caller will query.
			kb.trimMeshes(p.max_trim_error, allRadii);
		}
	
	
		public Optional<Double> getPathLength(Point3d startPt, Point3d goalPt, double bodyRadius, double abortDist, MerlinData md)
		{
			// Either point outside every triangle gives an empty result, as does a failed or
			// aborted search.
			Tri startTri = kb.getMesh().getTri(startPt);// this may return null if the point is not clearly inside a triangle
			Tri goalTri = kb.getMesh().getTri(goalPt);
			if(startTri != null && goalTri != null)
			{
				PathGen.PointGoal goal = new PathGen.PointGoal(new TriPoint(goalTri,goalPt));
				// The search considers every triangle and stops once the path grows past
				// abortDist.
				PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), startTri, null,null,startPt, goal, bodyRadius, 0, abortDist, Predicates.alwaysTrue()  ,null);
				if(!result.isSuccessful())
					return Optional.empty();
				
				double pathLength  = result.getLength();
				return Optional.of(pathLength);
			}
			else 
				return Optional.empty();
		}
		
		
	
		
		public void updateClusteringDistancesParallel(List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints)
		{
			//updates the distances of all data points in parallel
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
			processor.setList(dataPoints);
			try { processor.process((p, threadNum, ix) -> p.updateDistances());
			}
			catch(ExecutionException e)
			{
				// A cancellation ends processing without logging; any other failure is logged as
				// severe.
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		
		
		/**
		 * Verifies the clusters in parallel and adds the clusters that fail verification to toRemove.
		 */
		public void verifyClusters(Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters, Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster, Boolean> verifyCluster, Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> toRemove)
		{
			// verifyCluster and toRemove.add are called from the processor's worker threads.
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster> processor = new MTListProcessor<>(Engine.getNumProcThreads(),MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
			processor.setList(new ArrayList<>(clusters));
			try { processor.process((c, threadNum, ix) -> {
				boolean isValidCluster = verifyCluster.apply(c);
				if(!isValidCluster)
					toRemove.add(c);
									});
			}
			catch(ExecutionException e)
			{
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}
}
