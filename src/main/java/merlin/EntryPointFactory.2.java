package merlin;

import static merlin.Intl.intl;
import static merlin.gui.guiUtil.escapeHTML;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import merlin.actions.CreateElevator;
import merlin.actions.EditCustomScripts;
import merlin.actions.RenameAction;
import merlin.actions.RunInferno;
import merlin.data.ActionProps;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.SimParams;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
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
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.image.BGImage;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.views.LegacyTour;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.data.views.Viewpoint;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Registry of per-class functions for the model tree, naming, deletion and error checking. All
 * registration happens in the static initializer below, which runs once, after the icon fields
 * above, because Java runs static initializers in textual order.
 */
public class EntryPointFactory {
	/**
	 * Keyed by (class, function kind). LinkedHashMap keeps registration order, and the loop at the
	 * end of the static block walks the keys in that order.
	 */
	private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();

	public static final Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
	public static final Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	public static final Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
	public static final Icon changeOccProfilePropIcon = guiUtil.loadMerlinIcon("change_profile_prop16.png", 16);
	public static final Icon revertOccProfilePropIcon = guiUtil.loadMerlinIcon("reset_profile_prop16.png", 16);
	public static final Icon changeTagsIcon = guiUtil.loadMerlinIcon("tag16.png", 16);
	public static final Icon lookAtIcon = guiUtil.loadMerlinIcon("lookat16.png", 16);
	public static final Icon lookAheadIcon = guiUtil.loadMerlinIcon("lookahead16.png", 16);
	public static final Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
	public static final Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
	public static final Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
	public static final Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
	public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
	public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
	public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
	public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
	public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
	public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
	public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
	public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
	public static final Icon removeOccIcon = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
	public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
	public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
	public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
	public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
	public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
	public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
	public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
	/**
	 * A null icon. It is the result for geometry groups that sit under none of the known roots.
	 */
	public static final Icon blankIcon = null;
	public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
	public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
	public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
	/**
	 * Depends on attractorIcon being declared above. Static fields initialize in textual order, so
	 * moving this line earlier would pass null.
	 */
	public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);

	public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
	public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
	/**
	 * These aliases share the same Icon instance, so changing occTargetIcon's resource changes the
	 * Go To Occupant Target icon too.
	 */
	public static final Icon gotoOccTargetIcon = occTargetIcon;
	public static final Icon gotoOccIcon = occupantIcon;
	public static final Icon gotoCurrentAttractorIcon = attractorIcon;
	/**
	 * Like attractorGroupIcon, this must stay below occTargetIcon or it would be built from null.
	 */
	public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);

	public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
	public static final Icon waitUntilEndIcon = waitIcon;
	public static final Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);

	public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
	public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);

	static {
		// Default functions
		registerDefault(FuncType.GetDeletionErr, new ConstantGetter<IMerlinObj,Exception>(null));
		// A null conflict means no matching object exists in the model.
		registerDefault(FuncType.GetConflict, new ConstantGetter<IMerlinObj,IMerlinObj>(null));
		// By default an object holds nothing. Adds and removes are ignored, and indexOf reports
		// -1.
		registerDefault(FuncType.Grouping, new EntryPoint.IGrouping<Object>() {
			public void removeAll(MerlinData md, Object parent, Collection<? extends IMerlinObj> children) {}
			public void addAll(MerlinData md, Object parent, Collection<? extends IMerlinObj> children, OptionalInt where) {}
			public int indexOf(MerlinData md, Object parent, IMerlinObj child) {return -1;}
			public boolean isContainer(MerlinData md, Object object, IMerlinObj child) {return false;}
			public boolean contains(MerlinData md, Object object, IMerlinObj child) {return false;}
		});
		registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<IMerlinObj,Boolean>(false));
		// Deletions are undoable unless a class says otherwise. Animation and Material override
		// this below.
		registerDefault(FuncType.IsDelUndoable, always(true));
		// A null domain type means no required type. Profiles, vehicle shapes, evac teams and
		// behaviors register their own class instead.
		registerDefault(FuncType.DomainRequiredType, always(null));
		registerDefault(FuncType.IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.SetVisible, new NullSetter<IMerlinObj,Boolean>());
		registerDefault(FuncType.GetCompositeRoot, new ConstantSupplier<Composite<?>>(null));
		registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
		registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<Object,Iterable<?>>(null));
		registerDefault(FuncType.IsIndexed, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.IsMovable, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.ShowBounds, new ConstantGetter<IMerlinObj,Boolean>(true));
		// The type string comes from the same object's category name. A class that only registers
		// CategoryName still gets a type string, through makeValidType.
		registerDefault(FuncType.TypeString, new EntryPoint.Getter<Object,String>() {
			public String get(MerlinData md, Object obj) {
				return makeValidType(EntryPointFactory.get(obj).getCategoryName(md, obj));
			}
		});
		registerDefault(FuncType.CategoryName, new ConstantGetter<IMerlinObj,String>(""));
		registerDefault(FuncType.CanShowInReferencingLists, always(true));
		registerDefault(FuncType.GetPropertyDefs, new ConstantSupplier<>(null));
		registerDefault(FuncType.IsSearchType, new ConstantSupplier<Boolean>(true));
		// Collections.EMPTY_LIST is immutable and shared, so callers must not add to the list they
		// get back.
		registerDefault(FuncType.GetErrorGens, new ConstantGetter<>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetName, new ConstantGetter<IMerlinObj,String>(""));
		registerDefault(FuncType.TV_SetName, new NullSetter<IMerlinObj,String>());
		registerDefault(FuncType.TV_CanRename, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<IMerlinObj,Icon>(null));
		registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<IMerlinObj,Font>(s_plain));
		registerDefault(FuncType.TV_IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<IMerlinObj,Boolean>(true));
		// This is the same shared immutable empty list. Tree code must not add children to it.
		registerDefault(FuncType.TV_GetChildren, new ConstantGetter<IMerlinObj,List<IMerlinObj>>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetParent, new ConstantGetter<IMerlinObj,IMerlinObj>(null));

		// root MerlinData
		register(MerlinData.class, FuncType.TV_GetChildren, (MerlinData md, MerlinData obj) -> Arrays.asList(
				md.views, md.tags, md.sceneGeom,
				md.profiles, md.vehicleShapes, md.assistedEvacTeams, md.behaviors, md.queues,
				md.occSources, md.agents, md.occGroups, md.occGroupTypes, md.occTargets,
				md.attractorsRoot,
				md.elevators, md.regions, md.blockages,
				md.floors));

		// Assigned here, before any registerErrors call below. Collections.synchronizedMap
		// serializes each single map operation across threads, but not compound sequences of
		// operations.
		s_objSources = Collections.synchronizedMap(new HashMap<>());

		// named and generic objects
		register(INamed.class, FuncType.TV_GetName, new EntryPoint.Getter<INamed, String>() {
			@Override public String get(MerlinData md, INamed obj) {
				return obj.getName();
			}
		});
		register(INamed.class, FuncType.TV_SetName, new EntryPoint.Setter<INamed, String>() {
			@Override public void set(MerlinData md, INamed obj, String arg) {
				assert false;
				obj.setName(arg);
			}
		});
		register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter<INamed, Boolean>() {
			@Override public Boolean get(MerlinData md, INamed obj) {
				// Renaming in the tree is offered only when the object reports that setName is
				// supported.
				return obj.isSetNameSupported();
			}
		});
		register(INamed.class, FuncType.GetNameFormatRules, new EntryPoint.Getter<INamed, Predicate<String>>() {
			@Override public Predicate<String> get(MerlinData md, INamed obj) {
				// Named objects accept any name by default. Tag, Scenario and Proxy register
				// stricter rules below.
				return Predicates.alwaysTrue();
			}
		});

		register(IMerlinObj.class, FuncType.TV_GetChildren, (MerlinData md, IMerlinObj obj) -> obj.getChildren());
		// The tree parent comes from the model hierarchy, not from the object. AnimationDB,
		// MaterialDB and ScenarioRoot override this to return null.
		register(IMerlinObj.class, FuncType.TV_GetParent, (MerlinData md, IMerlinObj obj) -> md.hierarchy.getParent(obj));
		// An object is a leaf exactly when getChildren is empty.
		register(IMerlinObj.class, FuncType.TV_IsLeaf, (MerlinData md, IMerlinObj obj) -> obj.getChildren().isEmpty());
		register(IMerlinObj.class, FuncType.TV_SetName, new EntryPoint.Setter<IMerlinObj, String>() {
			@Override public void set(MerlinData md, IMerlinObj obj, String arg) {
				// Tree renames go through RenameAction with a one-element list, so they take the
				// same path as other renames.
				RenameAction.rename(md, null, Arrays.asList(new IMerlinObj[]{obj}), arg);
			}
		});
		register(IMerlinObj.class, FuncType.IsVisible, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				// Visibility requires two things. The stored VISIBILITY property must be true, and
				// an unset property counts as true. The display filter must also not reject the
				// object, so a filtered object stays hidden even when its property says visible.
				PropValue<Boolean> value = obj.getWithDetails(MerlinData.VISIBILITY);
				boolean basevis = value.asOption().orElse(true);
				return basevis && !md.displayFilter.filter(obj);
			}
		});
		register(IMerlinObj.class, FuncType.TV_IsEnabled, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				// An unset ENABLED property counts as enabled.
				PropValue<Boolean> val = obj.getWithDetails(MerlinData.ENABLED);
				return val.asOption().orElse(true);
			}
		});
		register(IMerlinObj.class, FuncType.SetVisible, new EntryPoint.Setter<IMerlinObj, Boolean>() {
			@Override public void set(MerlinData md, IMerlinObj obj, Boolean arg) {
				// This writes only the stored property. The display filter is untouched, so a
				// filtered object stays hidden after SetVisible(true).
				obj.set(MerlinData.VISIBILITY, arg);
			}
		});
		register(IMerlinObj.class, FuncType.TV_IsVisible, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				// Unlike IsVisible, the tree check ignores the display filter.
				PropValue<Boolean> value = obj.getWithDetails(MerlinData.VISIBILITY);
				return value.asOption().orElse(true);
			}
		});


		//////DATA

		//ANIMATIONS
		register(Animation.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.animations);
		register(Animation.class, FuncType.GetNameGenerator, (MerlinData md, Animation obj) -> md.animNameGen);
		// Animation deletions cannot be undone.
		register(Animation.class, FuncType.IsDelUndoable, always(false));
		registerType(Animation.class, Animation.PROP_TYPES, intl("Animation"), false);

		// AnimationDB has no tree parent, whatever the hierarchy holds.
		register(AnimationDB.class, FuncType.TV_GetParent, (MerlinData md, AnimationDB obj) -> null);
		registerType(AnimationDB.class, AnimationDB.PROP_TYPES, intl("Animation Database"), false);

		register(ActionProps.class, FuncType.TV_GetParent, always(null));

		//PROFILES
		register(OccProfile.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.profiles);
		register(OccProfile.class, FuncType.GetNameGenerator, (MerlinData md, OccProfile obj) -> md.profNameGen);
		// Profile names must be unique across every OccProfile flattened from the profiles root,
		// whatever group each one sits in.
		register(OccProfile.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.profiles.flatten(OccProfile.class)));
		registerIcon(OccProfile.class, occupantProfileIcon);
		registerType(OccProfile.class, OccProfile.ALL_PROPS, intl("Occupant Profile"), intl("Profile"), true);
		register(OccProfile.class, FuncType.DomainRequiredType, always(OccProfile.class));
		register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(OccProfile.class, FuncType.GetConflict, new EntryPoint.Getter<OccProfile, OccProfile>() {
			@Override public OccProfile get(MerlinData md, OccProfile comparable) {
				// The NO_CHANGE sentinel resolves to this model's own NO_CHANGE instance and skips
				// the standard search. An equal sentinel from elsewhere therefore maps onto it.
				if (theUtil.equal(comparable, md.profiles.NO_CHANGE))
					return md.profiles.NO_CHANGE;
				return getStandardConflictGetter(OccProfile.class).get(md, comparable);
			}
		});

		register(OccProfileComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.profiles);
		registerIcon(OccProfileComp.class, occupantProfileIcon);
		registerType(OccProfileComp.class, OccProfileComp.PROP_TYPES, intl("Occupant Profile Group"), intl("Profile_Group"), true);

		register(VehicleShape.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.vehicleShapes);
		register(VehicleShape.class, FuncType.GetNameGenerator, (MerlinData md, VehicleShape obj) -> md.vehicleShapeNameGen);
		registerIcon(VehicleShape.class, vehicleIcon);
		registerType(VehicleShape.class, VehicleShape.PROP_TYPES, intl("Vehicle Shape"), true);
		register(VehicleShape.class, FuncType.DomainRequiredType, always(VehicleShape.class));
		register(VehicleShape.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(VehicleShape.class, FuncType.GetConflict, getStandardConflictGetter(VehicleShape.class));

		register(VehicleShapeComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.vehicleShapes);
		registerIcon(VehicleShapeComp.class, vehicleGroupIcon);
		registerType(VehicleShapeComp.class, VehicleShapeComp.PROP_TYPES, intl("Vehicle Shape Group"), true);


		//QUEUES, QUEUEPATH ETC
		register(QueueObject.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(QueueObject.class, FuncType.GetNameGenerator, (MerlinData md, QueueObject obj) -> md.queueObjectNameGen);
		registerIcon(QueueObject.class, queueIcon);
		registerType(QueueObject.class, QueueObject.PROP_TYPES, intl("Queue"), true);

		// Queues are revalidated when QueueObject.testValidateDirty reports that the events touch
		// them. Problems found are reported at MODERATE level.
		registerErrors(QueueObject.class, true, Collections.emptySet(), events -> QueueObject.testValidateDirty(events), (md, analysis, obj, errors) -> obj.validate(md, SimError.Level.MODERATE, errors));
		register(QueueObject.class, FuncType.GetConflict, getStandardConflictGetter(QueueObject.class));

		register(IQueueElement.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(IQueueElement.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		// Queue elements register only a display name, with no property list.
		registerType(IQueueElement.class, null, intl("Queue Element"), false);


		register(QueuePath.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(QueuePath.class, FuncType.GetNameGenerator, (MerlinData md, QueuePath obj) -> md.queuePathNameGen);
		registerIcon(QueuePath.class, queuePathIcon);
		registerType(QueuePath.class, QueuePath.PROP_TYPES, intl("Queue Path"), intl("Path"), true);

		registerIcon(QueuePathNode.class, queuePathNodeIcon);
		registerType(QueuePathNode.class, QueuePathNode.PROP_TYPES, intl("Queue Path Node"), intl("Node"), true);
		// Path nodes are indexed, so their order among siblings is significant.
		register(QueuePathNode.class, FuncType.IsIndexed, new ConstantGetter<>(true));
		registerBasicErrors(QueuePathNode.class, false, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, QueuePathNode obj) -> _lambda$static$21(md, analysis, obj));

		register(QueueService.class, FuncType.GetNameGenerator, (MerlinData md, QueueService obj) -> md.queueServiceNameGen);
		registerIcon(QueueService.class, queueServiceIcon);
		registerType(QueueService.class, QueueService.PROP_TYPES, intl("Queue Service"), intl("Service"), true);
		registerBasicErrors(QueueService.class, false, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, QueueService obj) -> _lambda$static$23(md, analysis, obj));

		//QUEUE COMPOSITES
		register(QueueObjectComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(QueueObjectComp.class, FuncType.GetNameGenerator, (MerlinData md, QueueObjectComp obj) -> md.queueObjectNameGen);
		registerIcon(QueueObjectComp.class, queueGroupIcon);
		registerType(QueueObjectComp.class, QueueObjectComp.PROP_TYPES, intl("Queue Group"), true);

		register(OccTargetComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occTargets);
		register(OccTargetComp.class, FuncType.GetNameGenerator, (MerlinData md, OccTargetComp obj) -> md.occTargetsNameGen);
		registerIcon(OccTargetComp.class, occTargetGroupIcon);
		registerType(OccTargetComp.class, OccTargetComp.PROP_TYPES, intl("Occupant Target Group"), intl("Occ_Target_Group"), true);
		register(OccTarget.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occTargets);
		register(OccTarget.class, FuncType.GetNameGenerator, (MerlinData md, OccTarget obj) -> md.occTargetsNameGen);
		registerIcon(OccTarget.class, occTargetIcon);
		registerType(OccTarget.class, OccTarget.PROPS, intl("Occupant Target"), intl("Occ_Target"), true);
		register(OccTarget.class, FuncType.GetConflict, getStandardConflictGetter(OccTarget.class));
		registerBasicErrors(OccTarget.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, OccTarget obj) -> _lambda$static$30(md, analysis, obj));

		register(AttractorRootComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorRootComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorRootComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorRootComp.class, attractorGroupIcon);
		registerType(AttractorRootComp.class, AttractorRootComp.PROP_TYPES, intl("Triggers"), true);
		register(AttractorComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorComp.class, attractorGroupIcon);
		registerType(AttractorComp.class, AttractorComp.PROP_TYPES, intl("Trigger Group"), true);
		register(AttractorComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<AttractorComp, Exception>() {
			@Override public Exception get(MerlinData md, AttractorComp obj) {
				// The Placed Triggers group (md.attractors) can never be deleted. Any other
				// trigger group can be deleted only if every child passes testDelete. The error is
				// returned, not thrown.
				if (obj == md.attractors)
					return new Exception(intl("Cannot delete Placed Triggers group."));
				// this duplicates some of the basic Composite delete test
				for (Object child : obj.getChildren()) {
					EntryPoint ep = EntryPointFactory.get(child);
					try {
						ep.testDelete(md, child);
					} catch (Exception e) {
						// The first failing child ends the scan, so later children are not tested.
						return e;
					}
				}
				return null;
			}});
		register(AttractorTemplateComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorTemplateComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorTemplateComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorTemplateComp.class, attractorGroupIcon);
		registerType(AttractorTemplateComp.class, AttractorTemplateComp.PROP_TYPES, intl("Trigger Template Group"), true);
		register(AttractorTemplateComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<AttractorTemplateComp, Exception>() {
			@Override public Exception get(MerlinData md, AttractorTemplateComp obj) {
				// The Trigger Templates group (md.attractorTemplates) is never deletable. Other
				// template groups follow the same child test as trigger groups.
				if (obj == md.attractorTemplates)
					return new Exception(intl("Cannot delete Trigger Templates group."));
				// this duplicates some of the basic Composite delete test
				for (Object child : obj.getChildren()) {
					EntryPoint ep = EntryPointFactory.get(child);
					try {
						ep.testDelete(md, child);
					} catch (Exception e) {
						return e;
					}
				}
				return null;
			}});
		register(Attractor.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(Attractor.class, FuncType.GetNameGenerator, (MerlinData md, Attractor obj) -> md.attractorsNameGen);
		registerIcon(Attractor.class, attractorIcon);
		registerType(Attractor.class, Attractor.PROPS, intl("Trigger"), true);
		register(Attractor.class, FuncType.GetConflict, getStandardConflictGetter(Attractor.class));
		register(Attractor.class, FuncType.ShowBounds, new ConstantGetter<>(false));
		registerBasicErrors(Attractor.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, Attractor obj) -> _lambda$static$39(md, analysis, obj));

		register(AssistedEvacTeam.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.assistedEvacTeams);
		register(AssistedEvacTeam.class, FuncType.GetNameGenerator, (MerlinData md, AssistedEvacTeam obj) -> md.assistedEvacTeamNameGen);
		registerIcon(AssistedEvacTeam.class, assistedEvacTeamIcon);
		registerType(AssistedEvacTeam.class, AssistedEvacTeam.PROP_TYPES, intl("Assisted Evac Team"), true);
		register(AssistedEvacTeam.class, FuncType.DomainRequiredType, always(AssistedEvacTeam.class));
		register(AssistedEvacTeam.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(AssistedEvacTeam.class, FuncType.GetConflict, getStandardConflictGetter(AssistedEvacTeam.class));

		register(AssistedEvacTeamComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.assistedEvacTeams);
		register(AssistedEvacTeamComp.class, FuncType.GetNameGenerator, (MerlinData md, AssistedEvacTeamComp obj) -> md.assistedEvacTeamNameGen);
		registerIcon(AssistedEvacTeamComp.class, assistedEvacTeamGroupIcon);
		registerType(AssistedEvacTeamComp.class, AssistedEvacTeamComp.PROP_TYPES, intl("Assisted Evac Team Group"), true);

		register(Composite.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Composite<?>, Exception>() {
			@Override public Exception get(MerlinData md, Composite obj) {
				// Groups directly under the MerlinData root are the fixed top-level nodes and
				// cannot be deleted.
				if (md.hierarchy.getParent(obj) == md)
					return new Exception(intl("Cannot delete a root object."));

				for (Object child : obj.getChildren()) {
					EntryPoint ep = EntryPointFactory.get(child);
					try {
						// testDelete applies each child's own deletion rules. A nested object that
						// cannot be deleted therefore blocks deletion of every group above it.
						ep.testDelete(md, child);
					} catch (Exception e) {
						return e;
					}
				}

				// A null result means the group may be deleted.
				return null;
			}
		});
		register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(Composite.class, FuncType.Grouping, getCompositeGrouping());
		register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<GeomComposite<?>, Font>() {@Override public Font get(MerlinData md, GeomComposite<?> obj) {
			// The active floor's working geometry group is shown in italics. Other groups use the
			// font of the entry point for GeomComposite's superclass.
			if (md.floors.getActive().getWorkingGeomGroup() == obj) {
				return s_italic;
			} else {
				return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
			}
		}});
		register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>() {public Icon get(MerlinData md, GeomComposite<?> obj, Consumer<Icon> whenReady) {
			// Ancestor roots are checked in the order sceneGeom, floors, elevators, and the first
			// root that contains the group picks the icon. A group under none of them gets
			// blankIcon, which is null.
			if (md.hierarchy.isDescendent(md.sceneGeom, obj))
				return importedGeometryGroupIcon;
			else if (md.hierarchy.isDescendent(md.floors, obj))
				return floorGroupIcon;
			else if (md.hierarchy.isDescendent(md.elevators, obj))
				return elevatorIcon;
			return blankIcon;
		}});
		register(GeomComposite.class, FuncType.CategoryName, new EntryPoint.Getter<GeomComposite<?>, String>() {
			public String get(MerlinData md, GeomComposite<?> obj) {
				// Scene and floor geometry groups share the name "Geometry Group". A group under
				// none of the roots is just "Group".
				if (md.hierarchy.isDescendent(md.sceneGeom, obj))
					return intl("Geometry Group");
				else if (md.hierarchy.isDescendent(md.floors, obj))
					return intl("Geometry Group");
				else if (md.hierarchy.isDescendent(md.elevators, obj))
					return intl("Elevator Group");
				return intl("Group");
			}
		});



		//AGENTS and GROUPS
		register(EgressAgent.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.agents);
		// One SequentialNameGen is created at class load and returned for every model, so all
		// models share its state.
		register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Occupant", 2)));
		registerIcon(EgressAgent.class, occupantIcon);
		registerType(EgressAgent.class, EgressAgent.PROP_TYPES, intl("Occupant"), true);
		registerErrors(EgressAgent.class, false, Collections.EMPTY_LIST, events -> {

			// Agent errors are recomputed when any of these types change. The checks below read
			// rooms, profiles, behaviors, queues, elevators, vehicle shapes, sources, simulation
			// parameters and obstacles.
			if (isModified(events, EgressAgent.class) // occupant
					|| isModified(events, AEgressComp.class) // room
					|| isModified(events, OccProfile.class)
					|| isModified(events, Behavior.class)
					|| isModified(events, ChangeBehavior.class)
					|| isModified(events, ChangeProfile.class)
					|| isModified(events, ChangeProfileProp.class)
					|| isModified(events, RevertProfileProp.class)
					|| isModified(events, OccSourceObj.class)
					|| isModified(events, VehicleShape.class)
					|| isModified(events, Elevator.class)
					|| isModified(events, GotoQueue.class)
					|| isModified(events, QueueObject.class)
					|| isModified(events, SimParams.class)
					|| isModified(events, EgressBlockage.class)) {
				return true;
			}

			return false;
		}, (MerlinData md, ErrorAnalysis analysis, EgressAgent obj, Consumer<SimError> errors) -> {

			// Disabled occupants produce no errors at all. Enabled ones always go through every
			// check below.
			OccLocation location = obj.getLocation();
			if (!obj.isEnabled())
				return;

			// must be in room
			if (location.room == null || (location.room instanceof AEgressComp && !((AEgressComp) location.room).isEnabled())) {
				// A missing room, or a room that is a disabled AEgressComp, is CRITICAL.
				String error = String.format(intl("%s is not in a room."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to a room.");
				errors.accept(new SimError(Level.CRITICAL, error, fix, obj));
			}

			// must not overlap other agents
			if (location.isOverlappingAgents()) {
				// Overlapping other occupants is only MODERATE. Overlapping a wall, checked next,
				// is CRITICAL.
				String error = String.format(intl("%s is overlapping other occupants."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to avoid overlap.");
				errors.accept(new SimError(Level.MODERATE, error, fix, obj));
			}

			if (location.overlapsWalls) {
				String error = String.format(intl("%s is overlapping a room boundary."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to avoid overlap.");
				errors.accept(new SimError(Level.CRITICAL, error, fix, obj));
			}

			// must pass component filter
			if (location.failsFilter) {
				// Standing in a rejected component is MODERATE.
				String error = String.format(intl("%s is placed in a rejected component."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to another location, or change rejected components.");
				errors.accept(new SimError(Level.MODERATE, error, fix, obj));
			}

			// must be able to emerge if inside a preventing occ objects
			getInsidePreventingBlockageErrors(md, location, errors, obj);

			getResolvedProfileErrors(obj, obj.getProfile(), errors, intl("Change shape or change profile so the occupant can move without assistance."));
			getAssistedEvacErrors(analysis, obj, obj.getProfile(), obj.getBehavior(), errors);
			getNotEnoughAssistingErrors(errors, md, analysis, obj);
			getVehicleNotFitInElevatorErrors(errors, md, analysis, obj);

			// check that all queues are permitted
			// make sure all queues support the profile used by obj
			for (GotoQueue gotoQueue : obj.getBehavior().flatten(GotoQueue.class)) {
				// Each GotoQueue action is checked on its own. The occupant is allowed in if at
				// least one listed queue admits the profile's parent, from getProfParent, rather
				// than the profile itself.
				List<QueueObject> naughtyQueues = new ArrayList<>();
				boolean allowedIn = false;
				for (QueueObject q : gotoQueue.getQueues()) {
					ObjsFilter<OccProfile> filter = q.getRestrictedProfiles();
					boolean allowedHere = filter.test(obj.getProfile().getProfParent());
					allowedIn = allowedIn || allowedHere;
					// The loop stops at the first queue that admits the occupant. The queues
					// gathered before that point are then not reported.
					if (allowedIn)
						break;

					if (!allowedHere)
						naughtyQueues.add(q);
				}

				// generate error
				if (!allowedIn) {
					// When no queue admits the profile, naughtyQueues holds every listed queue.
					// For example, if queues A and B both reject, the error objects are [agent,
					// action, A, B]. An action with no queues also gets this error, with only the
					// agent and action attached.
					String error = String.format(intl("%s is being directed to a queue their Profile restricts them from."), escapeHTML(obj.getName()));
					String fix = intl("Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");
					ArrayList<IMerlinObj> errObjs = new ArrayList<>(Arrays.asList(obj, gotoQueue));
					errObjs.addAll(naughtyQueues);
					errors.accept(new SimError(Level.MODERATE, error, fix, errObjs));
				}
			}

			getBadDirectBehaviorErrors(errors, obj, obj.getBehavior());

		});
		register(EgressAgent.class, FuncType.GetConflict, getStandardConflictGetter(EgressAgent.class));

		register(EgressAgentComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.agents);
		register(EgressAgentComp.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("OccupantGroup", 2)));
		registerIcon(EgressAgentComp.class, occupantGroupIcon);
		registerType(EgressAgentComp.class, EgressAgentComp.PROP_TYPES, intl("Occupant Group"), true);
		register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter<EgressAgentComp, Boolean>() {
			public Boolean get(MerlinData md, EgressAgentComp obj) {
				// Every occupant group except the root md.agents is an auto-delete group.
				return obj != md.agents;
			}
		});
		register(EgressAgentComp.class, FuncType.GetConflict, getStandardConflictGetter(EgressAgentComp.class));






		//CAMERAS
		register(ViewRoot.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.views);
		register(ViewRoot.class, FuncType.GetNameGenerator, (MerlinData md, ViewRoot obj) -> md.viewNameGen);
		registerIcon(ViewRoot.class, cameraListIcon);
		registerType(ViewRoot.class, ViewRoot.PROPS, intl("Views"), true);

		register(ViewRoot.ViewNode.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.views);
		register(ViewRoot.ViewNode.class, FuncType.GetNameGenerator, (MerlinData md, ViewRoot.ViewNode obj) -> md.viewNameGen);
		registerIcon(ViewRoot.ViewNode.class, cameraListIcon);
		registerType(ViewRoot.ViewNode.class, ViewRoot.ViewNode.PROP_TYPES, intl("View Group"), true);

		register(View.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.views);
		registerType(View.class, View.PROPS, intl("View"), true);
		register(View.class, FuncType.GetDeletionErr, new EntryPoint.Getter<View, Exception>() {
			@Override
			public Exception get(MerlinData md, View view) {
				// The active view cannot be deleted.
				if (view == md.views.getActiveView()) {
					return new Exception(intl("Cannot delete Active View"));
				}
				return null;
			}
		});
		register(View.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<View, Font>() {
			@Override public Font get(MerlinData md, View view) {
				// The active view is bold. Other views use the font from the entry point for
				// View's superclass.
				if (view == md.views.getActiveView())
					return s_bold;
				else
					return EntryPointFactory.get(View.class.getSuperclass()).tvEntryPoint.getFont(md, view);
			}
		});
		// A View holds at most one SectionBox and one Viewpoint. They are property slots rather
		// than a child list.
		register(View.class, FuncType.Grouping, new EntryPoint.IGrouping<View>(){
			@Override public void removeAll(MerlinData md, View parent, Collection<? extends IMerlinObj> children) {
				children.forEach(child -> {
					// A slot is cleared only when the removed child is the object currently in it.
					// Children of other types are ignored.
					if (child == parent.get(View.SECTION_BOX))
						parent.set(View.SECTION_BOX, null);
					else if (child == parent.get(View.VIEWPOINT))
						parent.set(View.VIEWPOINT, null);
				});
			}

			@Override public void addAll(MerlinData md, View parent, Collection<? extends IMerlinObj> children, OptionalInt where) {
				for (IMerlinObj child : children) {
					switch (child) {
						// Adding replaces whatever is already in the slot, and the insertion index
						// is ignored. Any other type trips the assertion when assertions are
						// enabled and is skipped otherwise.
						case SectionBox sb -> parent.set(View.SECTION_BOX, sb);
						case Viewpoint vp -> parent.set(View.VIEWPOINT, vp);
						default -> {
							assert false;
						}
					}
				}
			}
			@Override public boolean contains(MerlinData md, View obj, IMerlinObj child) {
				return switch (child) {
					// Membership is by identity against the current slot value.
					case SectionBox sb -> obj.get(View.SECTION_BOX) == sb;
					case Viewpoint vp -> obj.get(View.VIEWPOINT) == vp;
					default -> false;
				};
			}

			@Override public int indexOf(MerlinData md, View parent, IMerlinObj child) {
				// The children are copied into a list to find a position. The result is -1 when
				// the child is absent.
				return new ArrayList<>(parent.getChildren()).indexOf(child);
			}

			@Override public boolean isContainer(MerlinData md, View obj, IMerlinObj child) {
				// A null child throws NullPointerException rather than returning false.
				Objects.requireNonNull(child);
				return child instanceof SectionBox ||
						child instanceof Viewpoint;
			}
		});

		registerIcon(Viewpoint.class, cameraIcon);
		registerType(Viewpoint.class, Viewpoint.PROPS, intl("Viewpoint"), true);
		register(Viewpoint.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));

		registerType(SectionBox.class, SectionBox.PROPS, intl("Section Box"), true);
		register(SectionBox.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(SectionBox.class, FuncType.IsVisible, new EntryPoint.Getter<SectionBox,Boolean>() {
			public Boolean get(MerlinData md, SectionBox obj) {
				// Section boxes use their own isVisible instead of the VISIBILITY property. The
				// display filter still applies.
				return obj.isVisible() && !md.displayFilter.filter(obj);
			}
		});

		registerIcon(LegacyTour.class, cameraTourIcon);
		registerType(LegacyTour.class, LegacyTour.PROPS, intl("Camera Tour"), true);



		//FLOORS

		register(Floor.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Floor", 2)));
		// Floors cannot be moved, and they are indexed, so their order is significant.
		register(Floor.class, FuncType.IsMovable, new ConstantGetter<>(false));
		register(Floor.class, FuncType.GetConflict, getStandardConflictGetter(Floor.class));
		registerIcon(Floor.class, floorIcon);
		registerType(Floor.class, Floor.PROP_TYPES, intl("Floor"), true);
		register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<Floor, Font>() {@Override public Font get(MerlinData md, Floor obj) {
			// The active and working flags combine. An active floor that is also the working
			// geometry group is shown italic and bold.
			boolean active = md.floors.getActive() == obj;
			boolean working = md.floors.getActive().getWorkingGeomGroup() == obj;
			if (active && working)
				return s_italicBold;
			else if (active)
				return s_bold;
			else if (working)
				return s_italic;
			else
				return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(md, obj);
		}});
		register(Floor.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Floor, Exception>() {
			@Override
			public Exception get(MerlinData md, Floor obj) {
				// The active floor cannot be deleted. Switch the active floor first.
				if (obj == md.activeFloor()) {
					return new Exception(intl("The active floor cannot be deleted."));
				}
				return null;
			}
		});
		register(Floor.class, FuncType.IsIndexed, new ConstantGetter<>(true));

		registerIcon(FloorComposite.class, floorIcon);
		registerType(FloorComposite.class, FloorComposite.PROP_TYPES, intl("Floor Group"), true);

		//EGRESS COMPONENTS

		register(IEgressComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		// All egress components share one "Geom" generator, created once at class load.
		register(IEgressComp.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Geom", 2)));
		registerBasicErrors(IEgressComp.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, IEgressComp obj) -> _lambda$static$56(md, analysis, obj));

		registerIcon(IEgressOccupiable.class, roomIcon);
		register(IEgressOccupiable.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		register(IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter(IEgressOccupiable.class));

		register(IEgressConnector.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		register(IEgressConnector.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<IEgressConnector, Icon>() {
			@Override public Icon get(MerlinData md, IEgressConnector obj, Consumer<Icon> whenReady) {
				// The exit flag decides both the icon and the category name.
				return obj.isExit() ? exitIcon : doorIcon;
			}});
		register(IEgressConnector.class, FuncType.CategoryName, new EntryPoint.Getter<IEgressConnector, String>() {
			@Override public String get(MerlinData md, IEgressConnector obj) {return obj.isExit() ? intl("Exit", "Category name for exit door.") : intl("Door");}
		});

		registerIcon(EgressStair.class, stairsIcon);
		registerType(EgressStair.class, EgressStair.PROP_TYPES, intl("Stair"), true);
		register(EgressStair.class, FuncType.GetConflict, getStandardConflictGetter(EgressStair.class));

		registerIcon(EgressCorridor.class, rampIcon);
		registerType(EgressCorridor.class, EgressCorridor.PROP_TYPES, intl("Ramp"), true);
		registerErrors(EgressCorridor.class, false, List.of(IEgressComp.class), events -> isModified(events, IEgressOccupiable.class), (MerlinData md, ErrorAnalysis analysis, EgressCorridor obj, Consumer<SimError> errors) -> {
			// Only enabled ramps and stairs are checked.
			if (obj.isEnabled()) {
				IEgressOccupiable d_conn1 = obj.getDoor1().getRoom();
				IEgressOccupiable d_conn2 = obj.getDoor2().getRoom();
				// When neither end has a room the error is "not connected". Otherwise an elevator
				// room at either end is flagged.
				if (d_conn1 == null && d_conn2 == null) {
					errors.accept(new SimError(SimError.Level.MODERATE,
							String.format(intl("%s is not connected to any rooms."),
									escapeHTML(obj.getName())),
							intl("Delete or adjust handles to connect to a room."), obj));
				} else if ((d_conn1 instanceof ElevatorRoom) || (d_conn2 instanceof ElevatorRoom)) {
					errors.accept(new SimError(SimError.Level.MODERATE,
							intl("Stairs and ramps may not be connected to elevators."),
							intl("Remove this object or reconnect to a non-elevator room."), obj));
				}

				// This check is independent of the one above. A corridor with no room at either
				// end gets both errors, and one with a single open end gets only this one.
				if (d_conn1 == null || d_conn2 == null) {
					// EgressStair objects reach this check too, and they get the stairway wording.
					String msg = (obj instanceof EgressStair) ? 
								(intl("Disconnected Stairway")):
								(intl("Disconnected Ramp"));
							

					errors.accept(new SimError(SimError.Level.MODERATE, msg, 
							intl("Modify geometry or add a landing."), obj));
				}
			}
		});
		register(EgressCorridor.class, FuncType.GetConflict, getStandardConflictGetter(EgressCorridor.class));

		registerType(EgressDoor.class, EgressDoor.PROP_TYPES, intl("Door"), true);
		registerBasicErrors(EgressDoor.class, false, List.of(IEgressComp.class), (MerlinData md, ErrorAnalysis analysis, EgressDoor obj) -> _lambda$static$61(md, analysis, obj));
		register(EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter(EgressDoor.class));

		registerType(EgressRoom.class, EgressRoom.PROP_TYPES, intl("Room"), true);
		register(EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter(EgressRoom.class));

		//ELEVATORS AND COMPOSITES

		registerType(Elevator.class, Elevator.LOCAL_PROPS, intl("Elevator"), true);
		register(Elevator.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Elevator", 2)));
		register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
		register(Elevator.class, FuncType.GetDeletionErr, new ConstantGetter<Elevator, Exception>(null));
		registerErrors(Elevator.class, true, Collections.emptySet(), events -> isModified(events, Elevator.class) || isModified(events, ElevatorRoom.class), (MerlinData md, ErrorAnalysis analysis, Elevator obj, Consumer<SimError> errors) -> {

			// A missing discharge floor is reported only when ENABLED is true or unset.
			Floor dischargeFloor = obj.getDischargeFloor();
			if (dischargeFloor == null) {
				PropValue<Boolean> enabled = obj.getWithDetails(MerlinData.ENABLED);
				if (enabled.asOption().orElse(true))
					errors.accept(new SimError(SimError.Level.CRITICAL,
							intl("Elevator is not connected at its discharge floor."),
							intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."), obj));
			}


			// The two delays are summed. For example, 0.4 + 0.5 = 0.9 warns, while 0.5 + 0.5 = 1.0
			// does not. Either delay alone may supply the full second.
			if (obj.getCloseDelay().getValueNoUnit() + obj.getOpenDelay().getValueNoUnit() < 1.0) {
				errors.accept(new SimError(SimError.Level.MODERATE,
						intl("Combined open delay and close delay is less than 1 second."),
						intl("Make sure either open delay or close delay are at least 1 second."), obj));
			}

			getDoubleDeckElevatorWarnings(errors, md, obj);
		});
		register(Elevator.class, FuncType.GetConflict, getStandardConflictGetter(Elevator.class));

		registerType(ElevatorGroup.class, ElevatorGroup.PROP_TYPES, intl("Elevator Group"), true);
		register(ElevatorGroup.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		register(ElevatorGroup.class, FuncType.GetDeletionErr, new ConstantGetter<ElevatorGroup, Exception>(null));
		registerErrors(ElevatorGroup.class, true, Collections.emptySet(), events -> isModified(events, Elevator.class), (MerlinData md, ErrorAnalysis analysis, ElevatorGroup obj, Consumer<SimError> errors) -> {
			Optional<Floor> dischargeFloor = Optional.empty();
			// Elevators with no discharge floor are skipped. The first non-null floor becomes the
			// reference, and later floors are compared to it by identity.
			for (Elevator elevator : obj.flatten(Elevator.class)) {
				Floor floor = elevator.getDischargeFloor();
				if (floor == null)
					continue;
				if (!dischargeFloor.isPresent()) {
					dischargeFloor = Optional.of(floor);
				} else {
					if (dischargeFloor.get() != floor) {
						errors.accept(new SimError(SimError.Level.MODERATE,
								intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
								intl("Set all elevators in the group to the same discharge floor."), obj));
						// A group reports this error at most once.
						break;
					}

				}
			}
		});

		// Rooms and doors inside an elevator always refuse individual deletion.
		register(IElevatorComp.class, FuncType.GetDeletionErr, (MerlinData md, IElevatorComp obj) -> new Exception(intl("Elevator rooms and doors cannot be individually deleted.")));

		registerType(ElevatorRoom.class, ElevatorRoom.PROP_TYPES, intl("Elevator Room"), true);
		register(ElevatorRoom.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<ElevatorRoom, Font>() {@Override public Font get(MerlinData md, ElevatorRoom obj) {
			Object parent = md.hierarchy.getParent(obj);
			// The level that is its parent elevator's discharge room is shown bold.
			if ((parent instanceof Elevator) && ((Elevator)parent).getDischargeRoom() == obj)
				return s_bold;
			else
				return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
		}});
		registerErrors(ElevatorRoom.class, true, Collections.emptySet(), events -> isModified(events, ElevatorDoor.class) || isModified(events, ElevatorRoom.class),  (MerlinData md, ErrorAnalysis analysis, ElevatorRoom obj, Consumer<SimError> errors) -> {
			// These are the distinct floors reached through this level's doors. Doors with no
			// floor are ignored.
			Set<Floor> connectedFloors = new LinkedIdentityHashSet();
			for (ElevatorDoor door : obj.getElevatorDoors()) {
				Floor floor = ElevatorUtil.getFloor(md, obj, door);
				if (floor != null)
					connectedFloors.add(floor);
			}
			// For example, doors on Floor 1 and Floor 2 give a size of 2, which is CRITICAL.
			if (connectedFloors.size() > 1) {
				errors.accept(new SimError(SimError.Level.CRITICAL,
						String.format(intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size()),
						intl("Move all rooms connected to the elevator level to the same floor."), obj));
			}
			// Once a floor is found, the level's parent is expected to be an Elevator. A null
			// parent is reported as an invalid state.
			if (connectedFloors.size() >= 1) {
				Elevator elev = (Elevator) obj.getParent();
				if (elev != null) {
					Map<Floor, Integer> floorUseCounts = new IdentityHashMap();
					// This counts how many levels of the same elevator sit on each floor. Levels
					// with no floor are skipped.
					for (ElevatorRoom level : elev.getMembers(ElevatorRoom.class)) {
						Floor floor = ElevatorUtil.getFloor(md, level);
						if (floor == null)
							continue;
						Integer count = floorUseCounts.get(floor);
						if (count == null)
							floorUseCounts.put(floor, 1);
						else
							floorUseCounts.put(floor, ++count);
					}
					// Only the first floor collected above is looked up. For example, two levels
					// both on Floor 3 give a count of 2, so each of those levels reports the
					// error.
					Integer count = floorUseCounts.get(connectedFloors.iterator().next());
					if (count != null && count > 1) {
						errors.accept(new SimError(SimError.Level.CRITICAL,
								intl("Multiple elevator levels connected to one floor."),
								intl("This elevator level must be connected to its own floor."), obj));
					}
				} else {
					errors.accept(new SimError(SimError.Level.CRITICAL,
							intl("This elevator is in an invalid state."),
							intl("elevatorRoom.getParent() is returning null."), obj));
				}
			}
		});
		register(ElevatorRoom.class, FuncType.GetConflict, getStandardConflictGetter(ElevatorRoom.class));

		registerType(ElevatorDoor.class, ElevatorDoor.PROP_TYPES, intl("Elevator Door"), true);
		register(ElevatorDoor.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		registerBasicErrors(ElevatorDoor.class, true, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, ElevatorDoor obj) -> _lambda$static$73(md, analysis, obj));

		register(ElevatorDoor.class, FuncType.GetConflict, new EntryPoint.Getter<ElevatorDoor, ElevatorDoor>() {		// elevator doors are looked up through the elevator rooms
			@Override
			public ElevatorDoor get(MerlinData md, ElevatorDoor comparable) {
				// Doors live under elevator rooms, so the search walks every room's doors. It
				// returns the first equal door, or null.
				Collection<ElevatorRoom> elevatorRooms = md.elevators.flatten(ElevatorRoom.class);
				for (ElevatorRoom room : elevatorRooms) {
					for (ElevatorDoor door : room.getElevatorDoors()) {
						if (theUtil.equal(comparable, door)) {
							return door;
						}
					}
				}
				return null;
			}
		});

		//BLOCKAGES

		register(EgressBlockageComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.blockages);
		register(EgressBlockageComp.class, FuncType.GetNameGenerator, (MerlinData md, EgressBlockageComp obj) -> md.blkgNameGen);
		registerIcon(EgressBlockageComp.class, blockageGroupIcon);
		registerType(EgressBlockageComp.class, EgressBlockageComp.PROP_TYPES, intl("Obstacle Group"), true);

		register(EgressBlockage.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.blockages);
		register(EgressBlockage.class, FuncType.GetNameGenerator, (MerlinData md, EgressBlockage obj) -> md.blkgNameGen);
		registerIcon(EgressBlockage.class, blockageIcon);
		registerType(EgressBlockage.class, EgressBlockage.PROPS, intl("Obstacle"), true);
		register(EgressBlockage.class, FuncType.GetConflict, getStandardConflictGetter(EgressBlockage.class));
		registerBasicErrors(EgressBlockage.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, EgressBlockage obj) -> _lambda$static$78(md, analysis, obj));

		//IMPORTED GEOMETRY

		registerType(ImportedGeom.class, ImportedGeom.PROP_TYPES, intl("Imported Geometry"), intl("Imported"), true);
		register(ImportedGeom.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.sceneGeom);
		register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Imported", 2)));
		register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<ImportedGeom, Icon>() {public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
			// A nonzero getNumPrims(1) selects the 3D icon, and zero selects the 2D icon.
			if (obj.getGeom().getNumPrims(1) > 0)
				return importedGeometry3DIcon;
			else
				return importedGeometry2DIcon;
		}});

		//BACKGROUND IMAGES
		registerIcon(RasterImage.class, backgroundImageIcon);
		registerType(RasterImage.class, RasterImage.PROP_TYPES, intl("Background Image"), false);

		registerType(BGImage.class, BGImage.PROP_TYPES, intl("Background Image"), true);


		registerType(MeasurementRegionObj.class, MeasurementRegionObj.PROP_TYPES, intl("Measurement Region"), true);
		register(MeasurementRegionObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.regions);
		register(MeasurementRegionObj.class, FuncType.GetNameGenerator, (MerlinData md, MeasurementRegionObj obj) -> md.densityNameGen);
		registerIcon(MeasurementRegionObj.class, measurementRegionIcon);

		registerType(MeasurementRegions.class, MeasurementRegions.PROP_TYPES, intl("Measurement Region Group"), true);
		register(MeasurementRegions.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.regions);
		register(MeasurementRegions.class, FuncType.GetNameGenerator, (MerlinData md, MeasurementRegions obj) -> md.densityNameGen);
		registerIcon(MeasurementRegions.class, measurementRegionGroupIcon);


		//OCCUPANT SOURCES
		register(OccSourceObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occSources);
		register(OccSourceObj.class, FuncType.GetNameGenerator, (MerlinData md, OccSourceObj obj) -> md.occSourceNameGen);
		registerIcon(OccSourceObj.class, occupantSourceIcon);
		registerType(OccSourceObj.class, OccSourceObj.PROP_TYPES, intl("Occupant Source"), intl("Occ_Source"), true);
		register(OccSourceObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		registerErrors(OccSourceObj.class, false, Collections.EMPTY_SET, new ErrorAnalysis.ErrorGenerator<OccSourceObj>(objSourceFromRoot(OccSourceObj.class), events -> {

			// Source errors are recomputed when any type these checks read has changed.
			if (isModified(events, OccSourceObj.class)
					|| isModified(events, EgressAgent.class)
					|| isModified(events, Behavior.class)
					|| isModified(events, OccProfile.class)
					|| isModified(events, OccGroupTypeObj.class)
					|| isModified(events, ChangeBehavior.class)
					|| isModified(events, ChangeProfile.class)
					|| isModified(events, ChangeProfileProp.class)
					|| isModified(events, RevertProfileProp.class)
					|| isModified(events, VehicleShape.class)
					|| isModified(events, Elevator.class)
					|| isModified(events, SimParams.class)
					|| isModified(events, EgressBlockage.class)) {
				return true;
			}

			return false;
		}, (MerlinData md, ErrorAnalysis analysis, OccSourceObj obj, Consumer<SimError> errors) -> { // occ sources must have profiles and behaviors

			// The keys of each urn's weight map are the candidate profiles and behaviors. Both are
			// read from the object's properties, not cached.
			Set<OccProfile> profs = ((IUrn<OccProfile>) obj.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet();
			Set<Behavior> behaviors = ((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet();

			// An empty profile list or an empty behavior list is CRITICAL.
			if (profs.isEmpty()) {
				errors.accept(new SimError(SimError.Level.CRITICAL,
						intl("Occupant Source doesn't list any occupant profiles."),
						intl("Add an occupant profile to the source."), obj));
			}

			if (behaviors.isEmpty()) {
				errors.accept(new SimError(Level.CRITICAL,
						intl("Occupant Source doesn't list any behaviors."),
						intl("Add a behavior to the source."), obj));
			}

			profs.forEach(prof -> getResolvedProfileErrors(obj, prof, errors, intl("Change profile or remove profile from occupant source.")));

			// Every profile is checked against every behavior. For example, 3 profiles and 4
			// behaviors give 12 calls.
			for (OccProfile profile : profs) {
				for (Behavior behavior : behaviors) {
					getAssistedEvacErrors(analysis, obj, profile, behavior, errors);
				}
			}

			getNotEnoughAssistingErrors(errors, md, analysis, obj);
			getVehicleNotFitInElevatorErrors(errors, md, analysis, obj);

			// This applies only to component-based sources whose component is gone. The error is
			// attached to no objects.
			if (obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT
					&& Objects.equals(obj.get(OccSourceObj.PROP_COMPONENT), null)) {
				SimError e = new SimError(Level.CRITICAL,
						intl("Component of this occupant source was deleted."),
						intl("Assign this occupant source to an existing component."), Collections.emptyList());
				errors.accept(e);
			}

			// Membership in a movement group is computed once here and passed to every behavior
			// check.
			boolean inMovementGroup = obj.isGrouped(md);

			((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).forEach(behavior -> {
				getBadDirectBehaviorErrors(errors, obj, behavior);
				getGotoOccTargetErrors(errors, analysis, obj, inMovementGroup, behavior);
			});

			// This warns when no value in the enforce urn is true while the flow rate is a plain
			// or randomized impulse function.
			if (((IUrn<Boolean>) obj.get(OccSourceObj.PROP_ENFORCE_FLOWRATE)).stream().noneMatch(b -> b)
					&& (((obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d)
							|| ((obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof ImpulseFunction1d))))) {

				errors.accept(new SimError(SimError.Level.MODERATE,
						intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants."),
						"<html>" + intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."), obj));
			}

			getOverlappingOccSourceAndObstaclesErrors(errors, md, obj);

		}), new ErrorAnalysis.ErrorGenerator<OccSourceObj>(objSourceFromRoot(OccSourceObj.class), events -> {
			// The second generator is recomputed when sources, behaviors, doors or GotoExits
			// actions change.
			Predicate<Class<?>> isModified = c -> isModified(events, c);
			return isModified.test(OccSourceObj.class)
					|| isModified.test(Behavior.class)
					|| isModified.test(EgressDoor.class)
					|| isModified.test(GotoExits.class);
		}, (md, analysis, obj, errors) -> {
			// Disabled sources are skipped.
			if (!obj.isEnabled())
				return;
			IEgressComp comp = obj.getComponent();
			// Only sources attached to an exit door are checked.
			if (comp != null && (comp instanceof EgressDoor) && ((EgressDoor) comp).isExit()) {
				for (Behavior b : ((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet()) {
					Collection<IBehaviorAction> goals = b.flatten(IBehaviorAction.class);

					// Only the first action returned by flatten is examined. Behaviors with no
					// actions are skipped.
					IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();

					if (firstGoal == null)
						continue;
					else if (firstGoal instanceof GotoExits) {
						GotoExits gotoExits = (GotoExits) firstGoal;
						// A GotoExits action that targets any exit, or lists this door, sends new
						// occupants straight out through it. Other targets raise nothing.
						if (!(gotoExits.isGotoAny() || gotoExits.get(GotoExits.PROP_EXITS).contains(comp))) {
							continue;
						}
						String cause = String.format(intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached."), escapeHTML(b.getName()));
						String fix = String.format(intl("Change the first action in behavior:\"%s\" ."), escapeHTML(b.getName()));
						errors.accept(new SimError(Level.MODERATE, cause, fix, obj, b, comp));
					}
				}
			}
		}));

		register(OccSourceObj.OccSourceComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occSources);
		register(OccSourceObj.OccSourceComp.class, FuncType.GetNameGenerator, (MerlinData md, OccSourceObj.OccSourceComp obj) -> md.occSourceNameGen);
		registerIcon(OccSourceObj.OccSourceComp.class, occupantSourceGroupIcon);
		registerType(OccSourceObj.OccSourceComp.class, OccSourceObj.OccSourceComp.PROP_TYPES, intl("Occupant Source Group"), true);

		//OCCUPANT GROUP/TYPES
		register(OccGroupObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroups);
		register(OccGroupObj.class, FuncType.GetNameGenerator, (MerlinData md, OccGroupObj obj) -> md.occGroupNameGen);
		registerIcon(OccGroupObj.class, occupantGroupIcon);
		registerType(OccGroupObj.class, OccGroupObj.PROP_TYPES, intl("Movement Group"), true);
		register(OccGroupObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(OccGroupObj.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
		// This shares the generator used for movement group templates. Only the boolean flag
		// passed to registerErrors differs.
		registerErrors(OccGroupObj.class, true, Collections.emptySet(), getOccGroupObjErrorGenerator());

		register(OccGroupObj.OccGroupComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroups);
		register(OccGroupObj.OccGroupComp.class, FuncType.GetNameGenerator, (MerlinData md, OccGroupObj.OccGroupComp obj) -> md.occGroupNameGen);
		registerIcon(OccGroupObj.OccGroupComp.class, occupantGroupIcon);
		registerType(OccGroupObj.OccGroupComp.class, OccGroupObj.OccGroupComp.PROP_TYPES, intl("Movement Group Group"), true);

		register(OccGroupTypeObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroupTypes);
		register(OccGroupTypeObj.class, FuncType.GetNameGenerator, (MerlinData md, OccGroupTypeObj obj) -> md.occGroupTypeNameGen);
		registerIcon(OccGroupTypeObj.class, occupantGroupIcon);
		registerType(OccGroupTypeObj.class, OccGroupTypeObj.PROP_TYPES, intl("Movement Group Template"), true);
		register(OccGroupTypeObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		registerErrors(OccGroupTypeObj.class, false, Collections.emptySet(), getOccGroupObjErrorGenerator());
		register(OccGroupTypeObj.class, FuncType.GetConflict, new EntryPoint.Getter<OccGroupTypeObj, OccGroupTypeObj>() {
			@Override
			public OccGroupTypeObj get(MerlinData md, OccGroupTypeObj comparable) {
				// The NO_GROUP_TYPE sentinel maps onto this model's own instance, like NO_CHANGE
				// for profiles.
				if (theUtil.equal(comparable, md.occGroupTypes.NO_GROUP_TYPE))
					return md.occGroupTypes.NO_GROUP_TYPE;
				return getStandardConflictGetter(OccGroupTypeObj.class).get(md, comparable);
			}
		});

		registerIcon(OccGroupTypeObj.OccGroupTypeComp.class, occupantGroupIcon);
		register(OccGroupTypeObj.OccGroupTypeComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroupTypes);
		register(OccGroupTypeObj.OccGroupTypeComp.class, FuncType.GetNameGenerator, (MerlinData md, OccGroupTypeObj.OccGroupTypeComp obj) -> md.occGroupTypeNameGen);
		registerType(OccGroupTypeObj.OccGroupTypeComp.class, OccGroupTypeObj.OccGroupTypeComp.PROP_TYPES, intl("Movement Group Template Group"), true);

		//MOVEMENT GROUP proxies
		register(Proxy.class, FuncType.TypeString, (MerlinData md, Proxy obj) -> get((IMerlinObj)obj.getObj()).getTypeString(md, (IMerlinObj)obj.getObj()));
		// Proxies take their type and category from the wrapped object. For example, a wrapped
		// category of "Occupant" becomes "Occupant Reference" through the translated format.
		register(Proxy.class, FuncType.CategoryName, (MerlinData md, Proxy obj) -> {
			String baseName = get((IMerlinObj)obj.getObj()).getCategoryName(md, (IMerlinObj)obj.getObj());
			return String.format(intl("%s Reference"), baseName);
		});
		register(Proxy.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroups);
		register(Proxy.class, FuncType.TV_GetForcedAutoexpand, new EntryPoint.Getter<Proxy<? extends IMerlinObj>, Boolean>() {
			@Override public Boolean get(MerlinData md, Proxy<? extends IMerlinObj> obj) {
				// A proxy auto-expands only while it is selected.
				return md.selection.isSelected(obj);
			}});
		register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Proxy<? extends IMerlinObj>, Icon>() {@Override public Icon get(MerlinData md, Proxy<? extends IMerlinObj> proxy, Consumer<Icon> whenReady) {
			IMerlinObj obj = proxy.getObj();
			// The icon function is looked up by the wrapped object's class. The proxy shows that
			// object's icon, including any later update through whenReady.
			EntryPoint.AsyncGetter<IMerlinObj, Icon> plain = (EntryPoint.AsyncGetter)EntryPointFactory.findFunc(obj.getClass(), FuncType.TV_GetIcon);
			return plain.get(md, obj, whenReady);
		}});
		// Name rules and the unique-name group both come from the wrapped object.
		register(Proxy.class, FuncType.GetNameFormatRules, (MerlinData md, Proxy<IMerlinObj> obj) -> get(obj.getObj()).getNameValidator(md, obj.getObj()));
		register(Proxy.class, FuncType.GetUniqueNameGroup, (MerlinData md, Proxy<IMerlinObj> obj) -> get(obj.getObj()).getUniqueNameGroup(md, obj.getObj()));
		registerErrors(Proxy.class, true, List.of(), events -> isModified(events, OccGroupObj.class), (md, analysis, proxy, errors) -> {

			IMerlinObj target = proxy.getObj();
			if (target instanceof EgressAgent) {
				EgressAgent a = (EgressAgent) target;
				Set<Proxy<? extends IMerlinObj>> proxies = md.proxies.getProxies(a);
				// A Stream can be consumed only once, so the supplier builds a fresh one for the
				// count and another for the name list. Proxies with no OccGroupObj ancestor are
				// dropped.
				Supplier<? extends Stream<? extends OccGroupObj>> getGroups = () -> proxies.stream().map(p -> ((OccGroupObj) md.hierarchy.getAncestor(p, OccGroupObj.class))).filter(group -> group != null);
				if (getGroups.get().count() > 1L) {
					String sb = getGroups.get().map(group -> group.getName()).collect(Collectors.joining(", "));
					String error = String.format(intl("Occupants can only participate in a single movement group. Occupant %s is a member of following movement groups: %s."), escapeHTML(a.getName()), escapeHTML(sb));
					String fix = String.format(intl("Make sure occupant %s is a member of at most one movement group."), escapeHTML(a.getName()));
					errors.accept(new SimError(Level.CRITICAL, error, fix, proxy));
				}
			}
		});

		//TAGS

		registerType(TagsComp.class, TagsComp.PROP_TYPES, intl("Tag Group"), true);
		registerIcon(TagsComp.class, changeTagsIcon);
		register(TagsComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.tags);

		registerType(Tag.class, Tag.PROP_TYPES, intl("Tag"), true);
		register(Tag.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.tags);
		register(Tag.class, FuncType.GetNameGenerator, (MerlinData md, Tag obj) -> md.tagNameGen);
		// Tag names must be unique across all tags under md.tags, and they must pass the tag name
		// predicate registered below.
		register(Tag.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.tags.flatten(Tag.class)));
		registerIcon(Tag.class, changeTagsIcon);
		register(Tag.class, FuncType.GetConflict, getStandardConflictGetter(Tag.class));
		register(Tag.class, FuncType.GetNameFormatRules, (MerlinData md, Tag obj) -> StringTagsUtil.getValidTagNamePredicate());

		//BEHAVIORS

		registerIcon(BehaviorRoot.class, behaviorIcon);
		registerType(BehaviorRoot.class, BehaviorRoot.PROP_TYPES, intl("Behavior Root"), false);
		register(BehaviorRoot.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);

		register(Behavior.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);
		register(Behavior.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Behavior", 2)));
		registerIcon(Behavior.class, behaviorIcon);
		registerType(Behavior.class, Behavior.PROP_TYPES, intl("Behavior"), false);
		register(Behavior.class, FuncType.DomainRequiredType, always(Behavior.class));
		registerErrors(Behavior.class, true, Collections.emptySet(), events -> isModified(events, ChangeBehavior.class) || isModified(events, Behavior.class), (MerlinData md, ErrorAnalysis analysis, Behavior obj, Consumer<SimError> errors) -> {
			Optional<IBehaviorAction> last = obj.getLastAction();
			// This reports a missing ending when there is no last action, or when the last action
			// is neither a must-be-last action nor makes the behavior terminal.
			if (!last.isPresent() || !(last.get().mustBeLast() || MerlinUtil.isBehaviorTerminal(obj))) {
				String error = String.format(intl("Behavior, %s, does not have an ending action."), escapeHTML(obj.getName()));
				String fix = intl("Add an ending action to the behavior, such as Goto Exit.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, obj));

			} else if (obj.getInitialDelay() instanceof ConstantCurve && ((ConstantCurve)obj.getInitialDelay()).getValue().getRawValue() == 0.0 && obj.getMembers().size() == 1 && last.map(a -> a.mustBeLast() && a.isImmediate()).orElse(false)) {
				// This branch needs all four conditions: a constant initial delay of exactly 0,
				// exactly one member, and a last action that must be last and is immediate.
				String error = String.format(intl("Behavior, %s, will end immediately after being started."), escapeHTML(obj.getName()));
				String fix = intl("Set an initial delay or add intermediate actions for the occupants to perform.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, obj));
			}
		});
		register(Behavior.class, FuncType.GetConflict, new EntryPoint.Getter<Behavior, Behavior>() {
			@Override
			public Behavior get(MerlinData md, Behavior comparable) {
				if (theUtil.equal(comparable, md.behaviors.NO_CHANGE))
					return md.behaviors.NO_CHANGE;
				return getStandardConflictGetter(Behavior.class).get(md, comparable);
			}
		});


		register(IBehaviorAction.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);
		register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		// Behavior actions are indexed, so their order within a behavior is significant.
		register(IBehaviorAction.class, FuncType.IsIndexed, new ConstantGetter<>(true));
		registerErrors(IBehaviorAction.class, false, Collections.emptySet(), events -> isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class), (md, analysis, obj, errors) -> getBehaviorActionErrors(md, obj, errors));
		registerIcon(Wait.class, waitIcon);
		registerType(Wait.class, Wait.PROP_TYPES, intl("Wait"), true);
		registerIcon(WaitUntil.class, waitIcon);
		registerType(WaitUntil.class, WaitUntil.PROP_TYPES, intl("Wait Until"), true);
		registerIcon(GotoWaypoint.class, gotoIcon);
		registerType(GotoWaypoint.class, GotoWaypoint.PROP_TYPES, intl("Go To Waypoint"), true);
		registerBasicErrors(GotoWaypoint.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoWaypoint obj) -> _lambda$static$128(md, analysis, obj));
		registerIcon(GotoExits.class, exitIcon);
		registerType(GotoExits.class, GotoExits.PROP_TYPES, intl("Go To Exit"), true);
		registerErrors(GotoExits.class, true, List.of(IBehaviorAction.class), events -> isModified(events, EgressDoor.class), (md, analysis, obj, errors) -> {
			// check for non-exit doors
			boolean invalidExits = false;
			// One non-exit door is enough, so the loop stops at the first.
			for (EgressDoor door : obj.get(GotoExits.PROP_EXITS)) {
				if (!door.isExit()) {
					invalidExits = true;
					break;
				}
			}
			if (invalidExits) {
				String error = String.format(intl("%s is set to exit out non-exit doors."), escapeHTML(obj.getName()));
				String fix = intl("Edit exits.");
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
			}
		});
		registerIcon(RemoveOcc.class, EntryPointFactory.removeOccIcon);
		registerType(RemoveOcc.class, RemoveOcc.PROP_TYPES, intl("Remove Occupant"), intl("Remove_Occ"), true);
		registerIcon(WaitUntilEnd.class, waitUntilEndIcon);
		registerType(WaitUntilEnd.class, WaitUntilEnd.PROP_TYPES, intl("Wait Until End"), true);
		registerIcon(ResumePrior.class, resumePriorIcon);
		registerType(ResumePrior.class, ResumePrior.PROP_TYPES, intl("Resume Prior"), true);
		registerIcon(GotoElevators.class, elevatorIcon);
		registerType(GotoElevators.class, GotoElevators.PROP_TYPES, intl("Goto Elevators"), true);
		registerIcon(GotoQueue.class, queueIcon);
		registerType(GotoQueue.class, GotoQueue.PROP_TYPES, intl("Goto Queues"), true);
		registerBasicErrors(GotoQueue.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoQueue obj) -> _lambda$static$131(md, analysis, obj));
		registerType(GotoRooms.class, GotoRooms.PROP_TYPES, intl("Goto Rooms"), true);
		register(GotoRooms.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GotoRooms, Icon>() {
			@Override
			public Icon get(MerlinData md, GotoRooms obj, Consumer<Icon> whenReady) {
				// Actions that must be last get the refuge room icon.
				if( obj.mustBeLast())
					return refugeRoomIcon;
				else
					return roomIcon;
			}
		});
		registerErrors(GotoRooms.class, true, List.of(IBehaviorAction.class), events -> isModified(events, IEgressOccupiable.class) || isModified(events, Behavior.class) || isModified(events, GotoRooms.class) || isModified(events, EgressAgent.class),
				(MerlinData md, ErrorAnalysis analysis, GotoRooms obj, Consumer<SimError> errors) -> {
					// An empty room list is accepted only when the filter allows any room.
					if (obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(obj.getFilter())) {
						String error = intl("No rooms are selected.");
						String fix = intl("Specify target rooms.");
						errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
					}

					// Each selected room the filter rejects gets its own CRITICAL error. The
					// message text is the filter's toString.
					obj.getRooms().stream().filter(obj.getFilter().negate()).forEach(room -> {
						String error = obj.getFilter().toString();
						String fix = intl("Choose valid target rooms.");
						errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj, room));
					});

					getRefugeRoomSizeWarnings(errors, md, analysis, obj);

				});
		registerType(GotoOccTarget.class, GotoOccTarget.PROP_TYPES, intl("Goto Occupant Target"), intl("Goto_Occ_Target"), true);
		register(GotoOccTarget.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GotoOccTarget, Icon>() {
			@Override
			public Icon get(MerlinData md, GotoOccTarget obj, Consumer<Icon> whenReady) {
				return gotoOccTargetIcon;
			}});
		registerBasicErrors(GotoOccTarget.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoOccTarget obj) -> _lambda$static$135(md, analysis, obj));
		registerIcon(GotoOcc.class, EntryPointFactory.gotoOccIcon);
		registerType(GotoOcc.class, GotoOcc.PROP_TYPES, intl("Goto Occupant"), intl("Goto_Occ"), true);
		registerIcon(GotoCurrentAttractor.class, EntryPointFactory.gotoCurrentAttractorIcon);
		registerType(GotoCurrentAttractor.class, GotoCurrentAttractor.PROP_TYPES, intl("Goto Current Trigger"), true);
		registerIcon(AssistOccupants.class, assistIcon);
		registerType(AssistOccupants.class, AssistOccupants.PROP_TYPES, intl("Assist Occupants"), true);
		registerBasicErrors(AssistOccupants.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, AssistOccupants obj) -> _lambda$static$136(md, analysis, obj));
		registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
		registerType(WaitForAssistance.class, WaitForAssistance.PROP_TYPES, intl("Wait for Assistance"), true);
		registerIcon(DetachAssistants.class, detachIcon);
		registerType(DetachAssistants.class, DetachAssistants.PROP_TYPES, intl("Detach from Assistants"), true);
		registerIcon(AbandonOccTargets.class, abandonOccTargetsIcon);
		registerType(AbandonOccTargets.class, AbandonOccTargets.PROP_TYPES, intl("Abandon Occupant Targets"), intl("Abandon_Occ_Targets"), true);
		registerIcon(JoinOccGroup.class, joinGroupIcon);
		registerType(JoinOccGroup.class, JoinOccGroup.PROP_TYPES, intl("Join Occupant Group"), intl("Join_Occ_Group"), false);

		registerErrors(JoinOccGroup.class, true, List.of(IBehaviorAction.class), events -> isModified(events, OccGroupObj.class), (md, analysis, obj, errors) -> {
			// A missing group is CRITICAL. For LEAD_GROUP, the group must also require a leader.
			// Other join types are not checked further.
			if (obj.getGroup() == null) {
				String error = intl("No movement group is selected.");
				String fix = intl("Specify a movement group to join.");
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
			} else if (obj.type.equals(JoinOccGroup.Type.LEAD_GROUP)) {
				// check that occ group is properly configured
				if (!obj.getGroup().get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
					String error = intl("This action must be used with a movement group or a movement group template that follows a leader.");
					String fix = String.format(intl("Check the Follow Leader checkbox in the dialog for %s"), escapeHTML(obj.getGroup().getName()));
					errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}
			}
		});
		registerIcon(ChangeBehavior.class, EntryPointFactory.behaviorIcon);
		registerType(ChangeBehavior.class, ChangeBehavior.PROP_TYPES, intl("Change Behavior"), true);
		registerIcon(ChangeProfile.class, occupantProfileIcon);
		registerType(ChangeProfile.class, ChangeProfile.PROP_TYPES, intl("Change Profile"), true);
		registerErrors(ChangeProfile.class, false, List.of(IBehaviorAction.class), events -> isModified(events, OccProfile.class) || isModified(events, ChangeProfile.class), (md, analysis, obj, errors) -> {
			// Every target profile is checked, with the same resolved-profile rules used for
			// occupants and sources.
			for (OccProfile prof : obj.getAllTargetProfiles()) {
				getResolvedProfileErrors(obj, prof, errors, intl("Change profile or remove profile from target profiles list."));
			}
		});
		// Java has no class literal for a parameterized type. makeGeneric gives
		// ChangeProfileProp.class the type Class<ChangeProfileProp<?>>, which the generic register
		// calls need.
		final Class<ChangeProfileProp<?>> clazz = theUtil.makeGeneric(ChangeProfileProp.class);
		registerIcon(clazz, changeOccProfilePropIcon);
		registerType(clazz, ChangeProfileProp.PROP_TYPES, intl("Change Profile Property"), true);
		registerBasicErrors(clazz, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, ChangeProfileProp<?> obj) -> _lambda$static$141(md, analysis, obj));
		registerIcon(RevertProfileProp.class, EntryPointFactory.revertOccProfilePropIcon);
		registerType(RevertProfileProp.class, RevertProfileProp.PROP_TYPES, intl("Reset Profile Property"), true);
		registerBasicErrors(RevertProfileProp.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, RevertProfileProp obj) -> _lambda$static$143(md, analysis, obj));
		registerIcon(ChangeTags.class, changeTagsIcon);
		registerType(ChangeTags.class, ChangeTags.PROP_TYPES, intl("Change Tags"), true);
		registerBasicErrors(ChangeTags.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, ChangeTags obj) -> _lambda$static$144(md, analysis, obj));

		registerIcon(LookAt.class, EntryPointFactory.lookAtIcon);
		registerType(LookAt.class, LookAt.PROP_TYPES, intl("Look At"), true);
		registerIcon(LookAhead.class, EntryPointFactory.lookAheadIcon);
		registerType(LookAhead.class, LookAhead.PROP_TYPES, intl("Look Ahead"), true);
		registerIcon(CreateAttractor.class, createAttractorIcon);
		registerType(CreateAttractor.class, CreateAttractor.PROP_TYPES, intl("Create Trigger"), true);
		registerBasicErrors(CreateAttractor.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, CreateAttractor obj) -> _lambda$static$145(md, analysis, obj));
		registerIcon(DestroyAttractor.class, destroyAtttractorIcon);
		registerType(DestroyAttractor.class, DestroyAttractor.PROP_TYPES, intl("Destroy Trigger"), true);
		registerBasicErrors(DestroyAttractor.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, DestroyAttractor obj) -> _lambda$static$146(md, analysis, obj));

		registerType(MaterialDB.class, MaterialDB.PROP_TYPES, intl("Material Database"), false);
		register(MaterialDB.class, FuncType.TV_GetParent, (MerlinData md, MaterialDB obj) -> null);
		// One composite grouping is created here and shared by the MaterialDB grouping below.
		EntryPoint.IGrouping<Composite<?>> compGrouping = getCompositeGrouping();
		register(MaterialDB.class, FuncType.Grouping, new EntryPoint.IGrouping<MaterialDB>() {
			// Only Material children are removed, and anything else passed in is ignored. The
			// other operations delegate to the composite grouping.
			@Override public void removeAll(MerlinData md, MaterialDB parent, Collection<? extends IMerlinObj> children) {parent.removeAll(theUtil.filter(children, Material.class), true);}
			@Override public void addAll(MerlinData md, MaterialDB parent, Collection<? extends IMerlinObj> children, OptionalInt where) {compGrouping.addAll(md, parent, children, where);}
			@Override public boolean contains(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.contains(md, parent, child);}
			@Override public int indexOf(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.indexOf(md, parent, child);}
			@Override public boolean isContainer(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.isContainer(md, parent, child);}
		});
		registerType(Material.class, Material.PROP_TYPES, intl("Material"), false);
		register(Material.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.materials);
		// Deleting a permanent material cannot be undone. Other materials can.
		register(Material.class, FuncType.IsDelUndoable, (MerlinData md, Material obj) -> !md.materials.isPermanent(obj));
		register(Material.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Material, Icon>() {@Override public Icon get(MerlinData md, Material obj, Consumer<Icon> whenReady) {
			// Element 0 of the immediate result is returned. whenReady receives element 0 again
			// when the asynchronous load finishes.
			return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]), obj, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
		}});
		register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

		registerType(ScenarioRoot.class, ScenarioRoot.PROP_TYPES, intl("Scenario_Root"), false);
		registerIcon(ScenarioRoot.class, scenariosIcon);
		register(ScenarioRoot.class, FuncType.TV_GetParent, (MerlinData md, ScenarioRoot obj) -> null);
		registerType(Scenario.class, Scenario.PROPS, intl("Scenario"), true);
		registerIcon(Scenario.class, scenariosIcon);
		register(Scenario.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.scenarios);
		// The default scenario is bold. It is also hidden from referencing lists and cannot be
		// deleted.
		register(Scenario.class, FuncType.TV_GetBaseFont, (md, obj) -> obj.isDefault() ? s_bold : s_plain);
		register(Scenario.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Scenario, Icon>() {@Override public Icon get(MerlinData md, Scenario obj, Consumer<Icon> whenReady) {
			return obj.newDecaratorIcon();
		}});

		register(Scenario.class, FuncType.CanShowInReferencingLists, (md, scenario) -> !scenario.isDefault());
		register(Scenario.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.scenarios.flatten(Scenario.class)));
		register(Scenario.class, FuncType.GetNameFormatRules, (MerlinData md, Scenario obj) -> ScenarioUtil.getValidScenarioNamePredicate());
		register(Scenario.class, FuncType.GetDeletionErr, (MerlinData md, Scenario obj) -> {
			if (obj.isDefault())
				return new Exception(intl("Cannot delete the default Scenario."));
			else
				return null;
		});

		// Application.isDev() is read once, when this class initializes. A later change does not
		// affect this registration.
		registerType(JsonObj.class, JsonObj.PROP_TYPES, intl("JSON"), Application.isDev());

		register(JsonObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.json);
		register(JsonObj.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("JsonObj", 2)));

		// EditCustomScripts.isCustomScriptingEnabled() is also read only once, at class
		// initialization.
		registerType(ScriptObj.class, ScriptObj.PROP_TYPES, intl("Script"), EditCustomScripts.isCustomScriptingEnabled());
		register(ScriptObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.customScripts);
		register(ScriptObj.class, FuncType.GetNameGenerator, (MerlinData md, ScriptObj obj) -> md.customScriptNameGen);

		registerType(SimParams.class, SimParams.PROP_TYPES, intl("Simulation Parameters"), false);
		registerType(MonteCarlo.class, MonteCarlo.PROPS, intl("Monte Carlo"), false);
		// Monte Carlo settings and the action property holders below never appear in referencing
		// lists.
		register(MonteCarlo.class, FuncType.CanShowInReferencingLists, always(false));

		register(RunInferno.ActionProps.class, FuncType.CanShowInReferencingLists, always(false));
		register(CreateElevator.ActionProps.class, FuncType.CanShowInReferencingLists, always(false));

		// This visits every (class, function) key in registration order, so a class with many
		// registrations is passed to get many times. get must not add registrations here, because
		// changing the LinkedHashMap during this iteration throws ConcurrentModificationException.
		for (Pair<Class<?>, FuncType> funcEntry : s_funcs.keySet()) {
			get(funcEntry.v1); // tickle all constructs at startup
		}
	}
}
