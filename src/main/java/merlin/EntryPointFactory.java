/*
 * Builds and caches, for each model class, an EntryPoint that bundles the functions the editor
 * asks of an object: tree-view text, icon, font and children, deletion checks, grouping, naming,
 * type strings and validation error generators. The static initializer installs defaults for the
 * FuncTypes, then registers class- or interface-specific functions under (class, FuncType) keys.
 * get(Class) resolves each FuncType by searching the class, then its superclass chain, then its
 * interfaces, and falls back to the default. It caches the result, so every registration must come
 * before the first get for that class. Validation checks become error generators whose dirty tests
 * use isModified, and several checks share cached results through ErrorAnalysis.getSharedValue.
 */
package merlin;

import static merlin.Intl.intl;
import static merlin.gui.guiUtil.escapeHTML;

import common.data.ClientAwareness;
import inferno.sim.KnownFuncs;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.Icon;
import javax.vecmath.Point3d;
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
import merlin.data.egress.SimError.Level;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.PredefOccArea;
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
import merlin.data.egress.scripting.IDestinationAction;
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
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.views.LegacyTour;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.data.views.Viewpoint;
import merlin.geom.GeomUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.treeview.TVEntryPoint;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory {

	/**
	 * Kinds of functions an entry point can supply for a handled type.
	 * The TV_ entries are the tree view functions.
	 */
	private enum FuncType {
		/**
		 * Getter returning null when deletion is allowed, or an Exception whose message gives the
		 * reason it is refused.
		 */
		GetDeletionErr,
		/**
		 * Getter returning the object already in the model that equals the given one, or null when
		 * there is none.
		 */
		GetConflict,
		/**
		 * IGrouping that adds, removes, locates and tests children of a parent; the default
		 * accepts and holds nothing.
		 */
		Grouping,
		IsAutoDeleteGroup,
		IsDelUndoable,
		DomainRequiredType,
		IsVisible,
		SetVisible,
		/**
		 * Supplier of the root composite that holds objects of the type; unlike the getters it
		 * receives only the MerlinData.
		 */
		GetCompositeRoot,
		GetNameGenerator,
		/**
		 * Getter of the collection within which names must be unique; the default answers null.
		 */
		GetUniqueNameGroup,
		IsIndexed,
		IsMovable,
		ShowBounds,
		/**
		 * Getter of the category name with spaces, slashes and backslashes turned into underscores
		 * by makeValidType.
		 */
		TypeString,
		CategoryName,
		GetNameFormatRules,
		CanShowInReferencingLists,
		/**
		 * Getter of the ErrorAnalysis generators that validate objects of the type, including
		 * inherited ones when registerErrors asks for them.
		 */
		GetErrorGens,
		GetPropertyDefs,
		IsSearchType,
		TV_GetName,
		TV_SetName,
		TV_CanRename,
		TV_GetIcon,
		TV_GetBaseFont,
		TV_IsVisible,
		TV_IsEnabled,
		TV_GetForcedAutoexpand,
		TV_IsLeaf,
		TV_GetChildren,
		TV_GetParent
	}

	/**
	 * <p>Entry points keyed by the class they handle, kept in insertion order.</p>
	 */
	private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();

	/**
	 * Functions registered for an exact class or interface; the walk up the type hierarchy happens
	 * in findFuncHelper, not here. Insertion order lets the final loop of the static initializer
	 * build entry points in registration order.
	 */
	private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();

	/**
	 * Fallback used by findFunc when no class in the hierarchy has a registration.
	 * GetNameFormatRules is the one FuncType given no default, so for a class with no registration
	 * of it anywhere in its hierarchy findFunc returns null.
	 */
	private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();

	/**
	 * Small badge that getManagerIcon lays over an item icon to mark a group of such items.
	 */
	public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");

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
	/**
	 * These load the same image files as the two group icons above; the group and item entries
	 * differ only in name.
	 */
	public static final Icon vehicleIcon =  guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
	public static final Icon assistedEvacTeamIcon  = guiUtil.loadMerlinIcon("ae_team16.png", 16);

	public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
	public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
	public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
	public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
	public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
	public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
	public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
	public static final Icon roomIcon  = guiUtil.loadMerlinIcon("openrect16.png", 16);
	public static final Icon removeOccIcon  = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
	public static final Icon resumePriorIcon  = guiUtil.loadMerlinIcon("return16.png", 16);
	public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
	public static final Icon importedGeometry2DIcon  = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
	public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
	public static final Icon importedGeometryGroupIcon  = guiUtil.loadMerlinIcon("composite16.png", 16);
	public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
	public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);

	/**
	 * Null icon, returned by the GeomComposite icon getter for a group under none of the scene
	 * geometry, floors or elevators roots.
	 */
	public static final Icon blankIcon = null;
	public static final Icon behaviorIcon  = guiUtil.loadMerlinIcon("script16.png", 16);
	public static final Icon gotoIcon  = guiUtil.loadMerlinIcon("flag16.png", 16);
	public static final Icon attractorIcon  = guiUtil.loadMerlinIcon("attractor16.png", 16);

	/**
	 * Static fields initialize in textual order, so this must stay below attractorIcon; placed
	 * above it, it would read null and getManagerIcon would return null.
	 */
	public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);

	public static final Icon abandonOccTargetsIcon  = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
	public static final Icon occTargetIcon  = guiUtil.loadMerlinIcon("occloc16.png", 16);

	/**
	 * Aliases share the one loaded instance instead of loading the image again.
	 */
	public static final Icon gotoOccTargetIcon = occTargetIcon;

	public static final Icon gotoOccIcon = occupantIcon;
	public static final Icon gotoCurrentAttractorIcon  = attractorIcon;

	/**
	 * Like attractorGroupIcon, this depends on occTargetIcon being initialized above it.
	 */
	public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);

	public static final Icon waitIcon  = guiUtil.loadMerlinIcon("clock16.png", 16);
	public static final Icon waitUntilEndIcon = waitIcon;
	public static final Icon elevatorIcon  = guiUtil.loadMerlinIcon("elevator16.png", 16);
	public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png",16);
	public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);
	public static final Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
	public static final Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
	public static final Icon assistIcon  = guiUtil.loadMerlinIcon("assist16.png", 16);
	public static final Icon waitForAssistanceIcon  = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
	public static final Icon detachIcon  = guiUtil.loadMerlinIcon("detach16.png", 16);
	public static final Icon joinGroupIcon  = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	public static final Icon leaveGroupIcon  = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	public static final Icon queueIcon  = guiUtil.loadMerlinIcon("queue16.png", 16);
	public static final Icon queueGroupIcon  = guiUtil.loadMerlinIcon("queue16.png", 16);
	public static final Icon queuePathIcon  = guiUtil.loadMerlinIcon("path16.png", 16);
	public static final Icon queueServiceIcon  = guiUtil.loadMerlinIcon("service16.png", 16);
	public static final Icon queuePathNodeIcon  = guiUtil.loadMerlinIcon("Node16.png", 16);
	/**
	 * Loaded without a size argument, unlike most icons here; blockageGroupIcon below decorates
	 * it.
	 */
	public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
	public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);

	public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
	public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);
	public static final Icon scenariosIcon = guiUtil.loadMerlinIcon("composite16_4.png", 16);

	// Fonts
	private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	/**
	 * Tree fonts: plain by default, bold for the active view, floor, default scenario or discharge
	 * elevator level, italic for the working geometry group.
	 */
	private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	/**
	 * Used when a floor is at once the active floor and the working geometry group.
	 */
	private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

	/**
	 * Cache of per-type object sources for error generators, filled on demand by
	 * objSourceFromRoot; assigned inside the static initializer rather than here.
	 */
	private static final Map<Class, ErrorAnalysis.IObjectSource> s_objSources;

	static {
		// Default functions
		registerDefault(FuncType.GetDeletionErr, new ConstantGetter<IMerlinObj,Exception>(null));
		// With the default on the line above, deletion is allowed unless a type registers
		// otherwise, and no object reports a conflict.
		registerDefault(FuncType.GetConflict, new ConstantGetter<IMerlinObj,IMerlinObj>(null));
		// Objects that are not containers: contains and isContainer answer false, indexOf answers
		// -1, and add or remove do nothing.
		registerDefault(FuncType.Grouping, new EntryPoint.IGrouping<Object>() {
			public void removeAll(MerlinData md, Object parent, Collection<? extends IMerlinObj> children) {}
			public void addAll(MerlinData md, Object parent, Collection<? extends IMerlinObj> children, OptionalInt where) {}
			public int indexOf(MerlinData md, Object parent, IMerlinObj child) {return -1;}
			public boolean isContainer(MerlinData md, Object object, IMerlinObj child) {return false;}
			public boolean contains(MerlinData md, Object object, IMerlinObj child) {return false;}
		});
		registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.IsDelUndoable, always(true));
		registerDefault(FuncType.DomainRequiredType, always(null));
		registerDefault(FuncType.IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.SetVisible, new NullSetter<IMerlinObj,Boolean>());
		registerDefault(FuncType.GetCompositeRoot, new ConstantSupplier<IMerlinObj,Composite<?>>(null));
		registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
		registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<Object,Iterable<?>>(null));
		registerDefault(FuncType.IsIndexed, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.IsMovable, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.ShowBounds, new ConstantGetter<IMerlinObj,Boolean>(true));
		// The default type string comes from the object's own category name, looked up through its
		// EntryPoint, so a type that registers only CategoryName still gets a matching type
		// string; a category of "Elevator Group" would give "Elevator_Group".
		registerDefault(FuncType.TypeString, new EntryPoint.Getter<Object,String>() {
			public String get(MerlinData md, Object obj) {
				return makeValidType(EntryPointFactory.get(obj).getCategoryName(md, obj));
			}
		});
		// With no category registered anywhere, both the category and the derived default type
		// string are empty.
		registerDefault(FuncType.CategoryName, new ConstantGetter<IMerlinObj,String>(""));
		registerDefault(FuncType.CanShowInReferencingLists, always(true));
		registerDefault(FuncType.GetPropertyDefs, new ConstantSupplier<>(null));
		registerDefault(FuncType.IsSearchType, new ConstantSupplier<IMerlinObj,Boolean>(true));
		// Types without registered error generators get an empty list.
		registerDefault(FuncType.GetErrorGens, new ConstantGetter<>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetName, new ConstantGetter<IMerlinObj,String>(""));
		registerDefault(FuncType.TV_SetName, new NullSetter<IMerlinObj,String>());
		registerDefault(FuncType.TV_CanRename, new ConstantGetter<IMerlinObj,Boolean>(false));
		registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<IMerlinObj,Icon>(null));
		registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<IMerlinObj,Font>(s_plain));
		registerDefault(FuncType.TV_IsVisible, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<IMerlinObj,Boolean>(true));
		registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj,Boolean>(false));
		// Leaf by default; the IMerlinObj registration below makes it depend on the children list.
		registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<IMerlinObj,Boolean>(true));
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

		// Must run before the first registerErrors call below, because each generator's object
		// source comes from objSourceFromRoot, which reads this map.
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
		// Renaming in the tree is offered only where the object reports that setName is supported.
		register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter<INamed, Boolean>() {
			@Override public Boolean get(MerlinData md, INamed obj) {
				return obj.isSetNameSupported();
			}
		});
		// INamed names pass any text; Tag and Scenario register stricter validators further down.
		register(INamed.class, FuncType.GetNameFormatRules, new EntryPoint.Getter<INamed, Predicate<String>>() {
			@Override public Predicate<String> get(MerlinData md, INamed obj) {
				return Predicates.alwaysTrue();
			}
		});

		// Generic tree structure: children come from the object, the parent from md.hierarchy, and
		// an object is a leaf exactly when its children list is empty.
		register(IMerlinObj.class, FuncType.TV_GetChildren, (MerlinData md, IMerlinObj obj) -> obj.getChildren());
		register(IMerlinObj.class, FuncType.TV_GetParent, (MerlinData md, IMerlinObj obj) -> md.hierarchy.getParent(obj));
		register(IMerlinObj.class, FuncType.TV_IsLeaf, (MerlinData md, IMerlinObj obj) -> obj.getChildren().isEmpty());
		// Tree renames go through RenameAction with a one-element list holding the object, instead
		// of calling setName directly.
		register(IMerlinObj.class, FuncType.TV_SetName, new EntryPoint.Setter<IMerlinObj, String>() {
			@Override public void set(MerlinData md, IMerlinObj obj, String arg) {
				RenameAction.rename(md, null, Arrays.asList(new IMerlinObj[]{obj}), arg);
			}
		});
		// The VISIBILITY property counts as true when asOption gives no value, and
		// md.displayFilter can still hide an otherwise visible object; TV_IsVisible below reads
		// the property alone and skips the filter.
		register(IMerlinObj.class, FuncType.IsVisible, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				PropValue<Boolean> value = obj.getWithDetails(MerlinData.VISIBILITY);
				boolean basevis = value.asOption().orElse(true);
				return basevis && !md.displayFilter.filter(obj);
			}
		});
		// An object with no single ENABLED value is shown as enabled in the tree.
		register(IMerlinObj.class, FuncType.TV_IsEnabled, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				PropValue<Boolean> val = obj.getWithDetails(MerlinData.ENABLED);
				return val.asOption().orElse(true);
			}
		});
		register(IMerlinObj.class, FuncType.SetVisible, new EntryPoint.Setter<IMerlinObj, Boolean>() {
			@Override public void set(MerlinData md, IMerlinObj obj, Boolean arg) {
				obj.set(MerlinData.VISIBILITY, arg);
			}
		});
		register(IMerlinObj.class, FuncType.TV_IsVisible, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override public Boolean get(MerlinData md, IMerlinObj obj) {
				PropValue<Boolean> value = obj.getWithDetails(MerlinData.VISIBILITY);
				return value.asOption().orElse(true);
			}
		});


		//////DATA

		//ANIMATIONS
		register(Animation.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.animations);
		// Animations name new items through the animNameGen held on MerlinData.
		register(Animation.class, FuncType.GetNameGenerator, (MerlinData md, Animation obj) -> md.animNameGen);
		// Deleting an animation is reported as not undoable.
		register(Animation.class, FuncType.IsDelUndoable, always(false));
		// The last argument marks whether the type takes part in search; animations do not.
		registerType(Animation.class, Animation.PROP_TYPES, intl("Animation"), false);

		// The animation database reports no tree parent.
		register(AnimationDB.class, FuncType.TV_GetParent, (MerlinData md, AnimationDB obj) -> null);
		registerType(AnimationDB.class, AnimationDB.PROP_TYPES, intl("Animation Database"), false);

		register(ActionProps.class, FuncType.TV_GetParent, always(null));

		//PROFILES
		register(OccProfile.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.profiles);
		register(OccProfile.class, FuncType.GetNameGenerator, (MerlinData md, OccProfile obj) -> md.profNameGen);
		// Profile names must be unique among all profiles flattened from the profiles root; the
		// collection is read when the check runs, not when registered.
		register(OccProfile.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.profiles.flatten(OccProfile.class)));
		registerIcon(OccProfile.class, occupantProfileIcon);
		// The second string sets the type string directly instead of deriving it from the category
		// name.
		registerType(OccProfile.class, OccProfile.ALL_PROPS, intl("Occupant Profile"), intl("Profile"), true);
		register(OccProfile.class, FuncType.DomainRequiredType, always(OccProfile.class));
		register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		// An object equal to the NO_CHANGE placeholder resolves to md.profiles.NO_CHANGE itself;
		// any other profile goes through the standard search over the profiles root.
		register(OccProfile.class, FuncType.GetConflict, new EntryPoint.Getter<OccProfile, OccProfile>() {
			@Override public OccProfile get(MerlinData md, OccProfile comparable) {
				if (theUtil.equal(comparable, md.profiles.NO_CHANGE))
					return md.profiles.NO_CHANGE;
				return getStandardConflictGetter(OccProfile.class).get(md, comparable);
			}
		});
		// New occupants take a profile and a behavior (AgentDropper), so the last of each stays.
		register(OccProfile.class, FuncType.GetDeletionErr, (MerlinData md, OccProfile obj) ->
			md.profiles.flatten(OccProfile.class).size() > 1 ? null : new Exception(intl("At least one profile must remain.")));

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

		// Queues also collect their superclass's generators (second argument true); dirtiness is
		// decided by QueueObject.testValidateDirty, and obj.validate reports at MODERATE level.
		registerErrors(QueueObject.class, true, Collections.emptySet(), events -> QueueObject.testValidateDirty(events), (md, analysis, obj, errors) -> obj.validate(md, SimError.Level.MODERATE, errors));
		register(QueueObject.class, FuncType.GetConflict, getStandardConflictGetter(QueueObject.class));

		// Queue elements share the queues root with queues, paths and queue groups.
		register(IQueueElement.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(IQueueElement.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		// Registered with no property definitions and excluded from search.
		registerType(IQueueElement.class, null, intl("Queue Element"), false);


		register(QueuePath.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		register(QueuePath.class, FuncType.GetNameGenerator, (MerlinData md, QueuePath obj) -> md.queuePathNameGen);
		registerIcon(QueuePath.class, queuePathIcon);
		registerType(QueuePath.class, QueuePath.PROP_TYPES, intl("Queue Path"), intl("Path"), true);

		registerIcon(QueuePathNode.class, queuePathNodeIcon);
		registerType(QueuePathNode.class, QueuePathNode.PROP_TYPES, intl("Queue Path Node"), intl("Node"), true);
		register(QueuePathNode.class, FuncType.IsIndexed, new ConstantGetter<>(true));
		// registerBasicErrors pairs queuePathNodeErrors with a dirty test that answers false for
		// every event set, and adds no superclass generators.
		registerBasicErrors(QueuePathNode.class, false, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, QueuePathNode obj) -> queuePathNodeErrors(md, analysis, obj));

		// No composite root is registered for services here, so GetCompositeRoot resolves through
		// the class hierarchy or the null default.
		register(QueueService.class, FuncType.GetNameGenerator, (MerlinData md, QueueService obj) -> md.queueServiceNameGen);
		registerIcon(QueueService.class, queueServiceIcon);
		registerType(QueueService.class, QueueService.PROP_TYPES, intl("Queue Service"), intl("Service"), true);
		registerBasicErrors(QueueService.class, false, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, QueueService obj) -> queueServiceErrors(md, analysis, obj));

		//QUEUE COMPOSITES
		register(QueueObjectComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.queues);
		// Queue groups use the same name generator as queues.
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
		registerBasicErrors(OccTarget.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, OccTarget obj) -> occTargetErrors(md, analysis, obj));

		// All trigger composites and triggers share md.attractorsRoot and one name generator.
		register(AttractorRootComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorRootComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorRootComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorRootComp.class, attractorGroupIcon);
		registerType(AttractorRootComp.class, AttractorRootComp.PROP_TYPES, intl("Triggers"), true);
		register(AttractorComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorComp.class, attractorGroupIcon);
		registerType(AttractorComp.class, AttractorComp.PROP_TYPES, intl("Trigger Group"), true);
		// The placed-triggers composite md.attractors is never deletable; any other trigger group
		// is deletable only when every direct child passes its own testDelete, and the first child
		// exception becomes this group's error.
		register(AttractorComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<AttractorComp, Exception>() {
			@Override public Exception get(MerlinData md, AttractorComp obj) {
				if (obj == md.attractors)
					return new Exception(intl("Cannot delete Placed Triggers group."));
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
		register(AttractorTemplateComp.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.attractorsRoot);
		register(AttractorTemplateComp.class, FuncType.GetNameGenerator, (MerlinData md, AttractorTemplateComp obj) -> md.attractorsNameGen);
		registerIcon(AttractorTemplateComp.class, attractorGroupIcon);
		registerType(AttractorTemplateComp.class, AttractorTemplateComp.PROP_TYPES, intl("Trigger Template Group"), true);
		// Same rule as for trigger groups, with md.attractorTemplates as the undeletable group.
		register(AttractorTemplateComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<AttractorTemplateComp, Exception>() {
			@Override public Exception get(MerlinData md, AttractorTemplateComp obj) {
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
		// Triggers do not show bounds.
		register(Attractor.class, FuncType.ShowBounds, new ConstantGetter<>(false));
		registerBasicErrors(Attractor.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, Attractor obj) -> attractorErrors(md, analysis, obj));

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

		// A composite whose hierarchy parent is MerlinData itself is a root and cannot be deleted.
		// Otherwise each direct child's EntryPoint.testDelete runs in order and the first
		// exception it throws is returned, so a group fails as soon as one child would.
		register(Composite.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Composite<?>, Exception>() {
			@Override public Exception get(MerlinData md, Composite obj) {
				if (md.hierarchy.getParent(obj) == md)
					return new Exception(intl("Cannot delete a root object."));

				for (Object child : obj.getChildren()) {
					EntryPoint ep = EntryPointFactory.get(child);
					try {
						ep.testDelete(md, child);
					} catch (Exception e) {
						return e;
					}
				}

				return null;
			}
		});
		register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		// Composites hold children through their own insert, addAll and removeAll; see
		// getCompositeGrouping.
		register(Composite.class, FuncType.Grouping, getCompositeGrouping());
		// The active floor's working geometry group is italic; any other geometry group takes the
		// base font from the entry point of GeomComposite's superclass, which resolves through
		// that class's registrations and the defaults.
		register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<GeomComposite<?>, Font>() {@Override public Font get(MerlinData md, GeomComposite<?> obj) {
			if (md.floors.getActive().getWorkingGeomGroup() == obj) {
				return s_italic;
			} else {
				return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
			}
		}});
		// The icon follows which root the group sits under, tested in the order scene geometry,
		// floors, elevators; a group under none of them gets blankIcon, which is null.
		register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>() {public Icon get(MerlinData md, GeomComposite<?> obj, Consumer<Icon> whenReady) {
			if (md.hierarchy.isDescendent(md.sceneGeom, obj))
				return importedGeometryGroupIcon;
			else if (md.hierarchy.isDescendent(md.floors, obj))
				return floorGroupIcon;
			else if (md.hierarchy.isDescendent(md.elevators, obj))
				return elevatorIcon;
			return blankIcon;
		}});
		// Groups under the scene geometry and floors roots share the name Geometry Group; under
		// elevators the name is Elevator Group, elsewhere Group.
		register(GeomComposite.class, FuncType.CategoryName, new EntryPoint.Getter<GeomComposite<?>, String>() {
			public String get(MerlinData md, GeomComposite<?> obj) {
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
		// One SequentialNameGen instance, created when the class loads, serves every occupant name
		// request.
		register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Occupant", 2)));
		registerIcon(EgressAgent.class, occupantIcon);
		registerType(EgressAgent.class, EgressAgent.PROP_TYPES, intl("Occupant"), true);
		// Occupant errors are recomputed when any listed type changed; the checks below read
		// rooms, profiles, behaviors, behavior and profile changes, sources, vehicles, elevators,
		// queues, simulation parameters and obstacles.
		registerErrors(EgressAgent.class, false, Collections.EMPTY_LIST, events -> {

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

			// The location is read before the enabled check, but a disabled occupant returns
			// without any error.
			OccLocation location = obj.getLocation();
			if (!obj.isEnabled())
				return;

			// must be in room
			if (location.room == null || (location.room instanceof AEgressComp && !((AEgressComp) location.room).isEnabled())) {
				// A missing room, or a room that is a disabled AEgressComp, is CRITICAL; of the
				// placement problems below, only wall overlap is also CRITICAL.
				String error = String.format(intl("%s is not in a room."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to a room.");
				errors.accept(new SimError(Level.CRITICAL, error, fix, obj));
			}

			// must not overlap other agents
			if (location.isOverlappingAgents()) {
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
				String error = String.format(intl("%s is placed in a rejected component."), escapeHTML(obj.getName()));
				String fix = intl("Delete or move to another location, or change rejected components.");
				errors.accept(new SimError(Level.MODERATE, error, fix, obj));
			}

			// must be able to emerge if inside a preventing occ objects
			getInsidePreventingBlockageErrors(md, location, errors, obj);

			// The occupant's own profile is checked for requiring assistance without a vehicle
			// shape.
			getResolvedProfileErrors(obj, obj.getProfile(), errors, intl("Change shape or change profile so the occupant can move without assistance."));
			// Assistance checks trace the behavior from a state built from the profile and are
			// cached per behavior and state; see getAssistedEvacErrors.
			getAssistedEvacErrors(analysis, obj, obj.getProfile(), obj.getBehavior(), errors);
			getNotEnoughAssistingErrors(errors, md, analysis, obj);
			getVehicleNotFitInElevatorErrors(errors, md, analysis, obj);

			// check that all queues are permitted
			// make sure all queues support the profile used by obj
			for (GotoQueue gotoQueue : obj.getBehavior().flatten(GotoQueue.class)) {
				// For each GotoQueue action the occupant passes as soon as one queue's
				// restricted-profile filter accepts its profile's parent. naughtyQueues keeps the
				// rejecting queues seen before that, so when no queue accepts it holds every queue
				// of the action, and all are attached to the error. Example: queues Q1 and Q2 both
				// reject, so the error lists the occupant, the action, Q1 and Q2.
				List<QueueObject> naughtyQueues = new ArrayList<>();
				boolean allowedIn = false;
				for (QueueObject q : gotoQueue.getQueues()) {
					ObjsFilter<OccProfile> filter = q.getRestrictedProfiles();
					boolean allowedHere = filter.test(obj.getProfile().getProfParent());
					allowedIn = allowedIn || allowedHere;
					if (allowedIn)
						break;

					if (!allowedHere)
						naughtyQueues.add(q);
				}

				// generate error
				if (!allowedIn) {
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
		// Every occupant group except the md.agents root reports IsAutoDeleteGroup true.
		register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter<EgressAgentComp, Boolean>() {
			public Boolean get(MerlinData md, EgressAgentComp obj) {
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
		// Only the active view is protected; any other view may be deleted.
		register(View.class, FuncType.GetDeletionErr, new EntryPoint.Getter<View, Exception>() {
			@Override
			public Exception get(MerlinData md, View view) {
				if (view == md.views.getActiveView()) {
					return new Exception(intl("Cannot delete Active View"));
				}
				return null;
			}
		});
		// The active view is bold; the others take the font of View's superclass entry point
		// through getFont.
		register(View.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<View, Font>() {
			@Override public Font get(MerlinData md, View view) {
				if (view == md.views.getActiveView())
					return s_bold;
				else
					return EntryPointFactory.get(View.class.getSuperclass()).tvEntryPoint.getFont(md, view);
			}
		});
		// A view holds at most two children, one in the SECTION_BOX slot and one in the VIEWPOINT
		// slot, so grouping maps onto those two properties instead of a child list.
		register(View.class, FuncType.Grouping, new EntryPoint.IGrouping<View>(){
			@Override public void removeAll(MerlinData md, View parent, Collection<? extends IMerlinObj> children) {
				// A child is removed only if it is the object now in one of the slots, compared by
				// identity; anything else is ignored.
				children.forEach(child -> {
					if (child == parent.get(View.SECTION_BOX))
						parent.set(View.SECTION_BOX, null);
					else if (child == parent.get(View.VIEWPOINT))
						parent.set(View.VIEWPOINT, null);
				});
			}

			// The insertion index is not used; each SectionBox or Viewpoint replaces whatever
			// occupied its slot, so adding two viewpoints at once leaves the second.
			@Override public void addAll(MerlinData md, View parent, Collection<? extends IMerlinObj> children, OptionalInt where) {
				for (IMerlinObj child : children) {
					switch (child) {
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
					case SectionBox sb -> obj.get(View.SECTION_BOX) == sb;
					case Viewpoint vp -> obj.get(View.VIEWPOINT) == vp;
					default -> false;
				};
			}

			// The position is taken from the order getChildren returns, copied into a list; -1
			// when the child is not there.
			@Override public int indexOf(MerlinData md, View parent, IMerlinObj child) {
				return new ArrayList<>(parent.getChildren()).indexOf(child);
			}

			// Views accept only SectionBox and Viewpoint children; a null child throws
			// NullPointerException.
			@Override public boolean isContainer(MerlinData md, View obj, IMerlinObj child) {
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
		// Section boxes take visibility from isVisible() instead of the VISIBILITY property, still
		// subject to md.displayFilter.
		register(SectionBox.class, FuncType.IsVisible, new EntryPoint.Getter<SectionBox,Boolean>() {
			public Boolean get(MerlinData md, SectionBox obj) {
				return obj.isVisible() && !md.displayFilter.filter(obj);
			}
		});

		registerIcon(LegacyTour.class, cameraTourIcon);
		registerType(LegacyTour.class, LegacyTour.PROPS, intl("Camera Tour"), true);



		//FLOORS

		register(Floor.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Floor", 2)));
		// Floors report that they cannot be moved.
		register(Floor.class, FuncType.IsMovable, new ConstantGetter<>(false));
		register(Floor.class, FuncType.GetConflict, getStandardConflictGetter(Floor.class));
		registerIcon(Floor.class, floorIcon);
		registerType(Floor.class, Floor.PROP_TYPES, intl("Floor"), true);
		// Bold italic when the floor is both the active floor and its working geometry group, bold
		// when only active, italic when only working, else the superclass entry point's font.
		register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<Floor, Font>() {@Override public Font get(MerlinData md, Floor obj) {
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
		// The floor returned by md.activeFloor() is undeletable; other floors pass.
		register(Floor.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Floor, Exception>() {
			@Override
			public Exception get(MerlinData md, Floor obj) {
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
		register(IEgressComp.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Geom", 2)));
		// Every egress component gets the zero-area check in egressCompErrors; subtypes pull it in
		// by listing IEgressComp among their interface error sources.
		registerBasicErrors(IEgressComp.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, IEgressComp obj) -> egressCompErrors(md, analysis, obj));

		registerIcon(IEgressOccupiable.class, roomIcon);
		register(IEgressOccupiable.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		register(IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter(IEgressOccupiable.class));

		register(IEgressConnector.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.floors);
		// Doors and exits share the class; isExit decides both the icon and the category name.
		register(IEgressConnector.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<IEgressConnector, Icon>() {
			@Override public Icon get(MerlinData md, IEgressConnector obj, Consumer<Icon> whenReady) {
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
		// EgressCorridor collects IEgressComp's generators, then this one, rerun when any
		// occupiable component changed, because the checks read the room at each end.
		registerErrors(EgressCorridor.class, false, List.of(IEgressComp.class), events -> isModified(events, IEgressOccupiable.class), (MerlinData md, ErrorAnalysis analysis, EgressCorridor obj, Consumer<SimError> errors) -> {
			if (obj.isEnabled()) {
				IEgressOccupiable d_conn1 = obj.getDoor1().getRoom();
				IEgressOccupiable d_conn2 = obj.getDoor2().getRoom();
				// Both ends unconnected give two warnings, this one and the disconnected one
				// below; one end unconnected gives only the disconnected warning; an elevator room
				// at either end adds its own warning.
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

				// The message uses the stair wording when the corridor is an EgressStair,
				// otherwise the ramp wording.
				if (d_conn1 == null || d_conn2 == null) {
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
		// Doors collect the IEgressComp generators and add the unconnected-door check.
		registerBasicErrors(EgressDoor.class, false, List.of(IEgressComp.class), (MerlinData md, ErrorAnalysis analysis, EgressDoor obj) -> egressDoorErrors(md, analysis, obj));
		register(EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter(EgressDoor.class));

		registerType(EgressRoom.class, EgressRoom.PROP_TYPES, intl("Room"), true);
		register(EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter(EgressRoom.class));

		//ELEVATORS AND COMPOSITES

		registerType(Elevator.class, Elevator.LOCAL_PROPS, intl("Elevator"), true);
		register(Elevator.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Elevator", 2)));
		register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
		// This explicit null wins over a deletion error registered on any interface further up,
		// because findFuncHelper finds the class's own entry before searching supertypes.
		register(Elevator.class, FuncType.GetDeletionErr, new ConstantGetter<Elevator, Exception>(null));
		// Elevator errors include the superclass's generators and rerun when an elevator or an
		// elevator room changed.
		registerErrors(Elevator.class, true, Collections.emptySet(), events -> isModified(events, Elevator.class) || isModified(events, ElevatorRoom.class), (MerlinData md, ErrorAnalysis analysis, Elevator obj, Consumer<SimError> errors) -> {

			Floor dischargeFloor = obj.getDischargeFloor();
			if (dischargeFloor == null) {
				// A missing discharge floor is an error only when ENABLED is true or has no single
				// value.
				PropValue<Boolean> enabled = obj.getWithDetails(MerlinData.ENABLED);
				if (enabled.asOption().orElse(true))
					errors.accept(new SimError(SimError.Level.CRITICAL,
							intl("Elevator is not connected at its discharge floor."),
							intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."), obj));
			}


			// Delays are compared as plain numbers: 0.4 and 0.5 sum to 0.9 and warn, 0.5 and 0.5
			// sum to 1.0 and pass.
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
		// Elevators without a discharge floor are skipped. The first floor found becomes the
		// reference, and the first elevator whose floor differs by identity raises one warning and
		// ends the loop, so a group gets at most one such warning.
		registerErrors(ElevatorGroup.class, true, Collections.emptySet(), events -> isModified(events, Elevator.class), (MerlinData md, ErrorAnalysis analysis, ElevatorGroup obj, Consumer<SimError> errors) -> {
			Optional<Floor> dischargeFloor = Optional.empty();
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
						break;
					}

				}
			}
		});

		// Rooms and doors inside an elevator refuse individual deletion; Elevator and
		// ElevatorGroup register their own null error.
		register(IElevatorComp.class, FuncType.GetDeletionErr, (MerlinData md, IElevatorComp obj) -> new Exception(intl("Elevator rooms and doors cannot be individually deleted.")));

		registerType(ElevatorRoom.class, ElevatorRoom.PROP_TYPES, intl("Elevator Room"), true);
		register(ElevatorRoom.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		// An elevator level is bold when its parent Elevator names it as the discharge room.
		register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<ElevatorRoom, Font>() {@Override public Font get(MerlinData md, ElevatorRoom obj) {
			Object parent = md.hierarchy.getParent(obj);
			if ((parent instanceof Elevator) && ((Elevator)parent).getDischargeRoom() == obj)
				return s_bold;
			else
				return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
		}});
		registerErrors(ElevatorRoom.class, true, Collections.emptySet(), events -> isModified(events, ElevatorDoor.class) || isModified(events, ElevatorRoom.class),  (MerlinData md, ErrorAnalysis analysis, ElevatorRoom obj, Consumer<SimError> errors) -> {
			// Floors are collected by identity, so several doors on the same floor count once.
			Set<Floor> connectedFloors = new LinkedIdentityHashSet();
			for (ElevatorDoor door : obj.getElevatorDoors()) {
				Floor floor = ElevatorUtil.getFloor(md, obj, door);
				if (floor != null)
					connectedFloors.add(floor);
			}
			// Doors reaching two or more different floors make this level CRITICAL.
			if (connectedFloors.size() > 1) {
				errors.accept(new SimError(SimError.Level.CRITICAL,
						String.format(intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size()),
						intl("Move all rooms connected to the elevator level to the same floor."), obj));
			}
			if (connectedFloors.size() >= 1) {
				Elevator elev = (Elevator) obj.getParent();
				if (elev != null) {
					// Counts, for each floor, how many levels of the same elevator sit on it,
					// using ElevatorUtil.getFloor on each level.
					Map<Floor, Integer> floorUseCounts = new IdentityHashMap();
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
					// Looks up the count for this level's first connected floor. Example: if this
					// level and another level of the same elevator both resolve to Floor 2, the
					// count is 2 and this level gets the error.
					Integer count = floorUseCounts.get(connectedFloors.iterator().next());
					if (count != null && count > 1) {
						errors.accept(new SimError(SimError.Level.CRITICAL,
								intl("Multiple elevator levels connected to one floor."),
								intl("This elevator level must be connected to its own floor."), obj));
					}
				} else {
					// Reached when a connected level has no parent elevator.
					errors.accept(new SimError(SimError.Level.CRITICAL,
							intl("This elevator is in an invalid state."),
							intl("elevatorRoom.getParent() is returning null."), obj));
				}
			}
		});
		register(ElevatorRoom.class, FuncType.GetConflict, getStandardConflictGetter(ElevatorRoom.class));

		registerType(ElevatorDoor.class, ElevatorDoor.PROP_TYPES, intl("Elevator Door"), true);
		register(ElevatorDoor.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.elevators);
		registerBasicErrors(ElevatorDoor.class, true, Collections.emptySet(), (MerlinData md, ErrorAnalysis analysis, ElevatorDoor obj) -> elevatorDoorErrors(md, analysis, obj));

		// Returns the first door, across every elevator room in turn, that theUtil.equal reports
		// equal to the given one; null when none does.
		register(ElevatorDoor.class, FuncType.GetConflict, new EntryPoint.Getter<ElevatorDoor, ElevatorDoor>() {		// elevator doors are looked up through the elevator rooms
			@Override
			public ElevatorDoor get(MerlinData md, ElevatorDoor comparable) {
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
		registerBasicErrors(EgressBlockage.class, false, Collections.EMPTY_SET, (MerlinData md, ErrorAnalysis analysis, EgressBlockage obj) -> blockageErrors(md, analysis, obj));

		//IMPORTED GEOMETRY

		registerType(ImportedGeom.class, ImportedGeom.PROP_TYPES, intl("Imported Geometry"), intl("Imported"), true);
		register(ImportedGeom.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.sceneGeom);
		register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("Imported", 2)));
		// Geometry for which getNumPrims(1) reports any primitives gets the 3D icon, otherwise the
		// 2D icon.
		register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<ImportedGeom, Icon>() {public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
			if (obj.getGeom().getNumPrims(1) > 0)
				return importedGeometry3DIcon;
			else
				return importedGeometry2DIcon;
		}});

		//BACKGROUND IMAGES
		registerIcon(RasterImage.class, backgroundImageIcon);
		// Raster images are not searchable while BGImage below is; both share the category name
		// Background Image.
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
		// Occupant sources register two generators directly through the varargs overload, a
		// general one and one for sources attached to exit doors, each with its own dirty test.
		registerErrors(OccSourceObj.class, false, Collections.EMPTY_SET, new ErrorAnalysis.ErrorGenerator<OccSourceObj>(objSourceFromRoot(OccSourceObj.class), events -> {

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

			// Only the keys of the two distributions matter for these checks; their weights are
			// not read.
			Set<OccProfile> profs = ((IUrn<OccProfile>) obj.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet();
			Set<Behavior> behaviors = ((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet();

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

			// Assistance checks run for every pairing of a listed profile with a listed behavior.
			for (OccProfile profile : profs) {
				for (Behavior behavior : behaviors) {
					getAssistedEvacErrors(analysis, obj, profile, behavior, errors);
				}
			}

			getNotEnoughAssistingErrors(errors, md, analysis, obj);
			getVehicleNotFitInElevatorErrors(errors, md, analysis, obj);

			// A component-type source whose component property is null gets a CRITICAL error
			// carrying an empty object list.
			if (obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT
					&& Objects.equals(obj.get(OccSourceObj.PROP_COMPONENT), null)) {
				SimError e = new SimError(Level.CRITICAL,
						intl("Component of this occupant source was deleted."),
						intl("Assign this occupant source to an existing component."), Collections.emptyList());
				errors.accept(e);
			}

			// Grouped sources make behaviors that go to occupant targets an error; see
			// getGotoOccTargetErrors.
			boolean inMovementGroup = obj.isGrouped(md);

			((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).forEach(behavior -> {
				getBadDirectBehaviorErrors(errors, obj, behavior);
				getGotoOccTargetErrors(errors, analysis, obj, inMovementGroup, behavior);
			});

			// Warns only when no value of the enforce-flow-rate urn is true and the flow rate is
			// an impulse function, randomized or not.
			if (((IUrn<Boolean>) obj.get(OccSourceObj.PROP_ENFORCE_FLOWRATE)).stream().noneMatch(b -> b)
					&& (((obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d)
							|| ((obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof ImpulseFunction1d))))) {

				errors.accept(new SimError(SimError.Level.MODERATE,
						intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants."),
						"<html>" + intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."), obj));
			}

			getOverlappingOccSourceAndObstaclesErrors(errors, md, obj);

		}), new ErrorAnalysis.ErrorGenerator<OccSourceObj>(objSourceFromRoot(OccSourceObj.class), events -> {
			// This generator reruns when sources, behaviors, doors or GotoExits actions changed.
			Predicate<Class<?>> isModified = c -> isModified(events, c);
			return isModified.test(OccSourceObj.class)
					|| isModified.test(Behavior.class)
					|| isModified.test(EgressDoor.class)
					|| isModified.test(GotoExits.class);
		}, (md, analysis, obj, errors) -> {
			if (!obj.isEnabled())
				return;
			// Applies only to enabled sources attached to an exit door. For each behavior in the
			// distribution, only the first action is inspected: a GotoExits that targets any exit,
			// or this very door, is flagged. Behaviors without actions or with a different first
			// action pass.
			IEgressComp comp = obj.getComponent();
			if (comp != null && (comp instanceof EgressDoor) && ((EgressDoor) comp).isExit()) {
				for (Behavior b : ((IUrn<Behavior>) obj.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet()) {
					Collection<IBehaviorAction> goals = b.flatten(IBehaviorAction.class);

					IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();

					if (firstGoal == null)
						continue;
					else if (firstGoal instanceof GotoExits) {
						GotoExits gotoExits = (GotoExits) firstGoal;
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
		// Movement groups take superclass generators too; templates below get a separate generator
		// from the same factory, without superclass ones.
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
		// The NO_GROUP_TYPE placeholder resolves to itself, everything else through the standard
		// search.
		register(OccGroupTypeObj.class, FuncType.GetConflict, new EntryPoint.Getter<OccGroupTypeObj, OccGroupTypeObj>() {
			@Override
			public OccGroupTypeObj get(MerlinData md, OccGroupTypeObj comparable) {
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
		// A proxy's category is its target's category plus the Reference suffix, so Occupant
		// becomes Occupant Reference.
		register(Proxy.class, FuncType.CategoryName, (MerlinData md, Proxy obj) -> {
			String baseName = get((IMerlinObj)obj.getObj()).getCategoryName(md, (IMerlinObj)obj.getObj());
			return String.format(intl("%s Reference"), baseName);
		});
		register(Proxy.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.occGroups);
		// A proxy node is forced open only while it is selected.
		register(Proxy.class, FuncType.TV_GetForcedAutoexpand, new EntryPoint.Getter<Proxy<? extends IMerlinObj>, Boolean>() {
			@Override public Boolean get(MerlinData md, Proxy<? extends IMerlinObj> obj) {
				return md.selection.isSelected(obj);
			}});
		// The icon comes from the target's TV_GetIcon function, found with findFunc on the
		// target's runtime class rather than through the cached EntryPoint.
		register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Proxy<? extends IMerlinObj>, Icon>() {@Override public Icon get(MerlinData md, Proxy<? extends IMerlinObj> proxy, Consumer<Icon> whenReady) {
			IMerlinObj obj = proxy.getObj();
			EntryPoint.AsyncGetter<IMerlinObj, Icon> plain = (EntryPoint.AsyncGetter)EntryPointFactory.findFunc(obj.getClass(), FuncType.TV_GetIcon);
			return plain.get(md, obj, whenReady);
		}});
		// The double cast gives Proxy the generic class type these lambdas need; name rules and
		// the unique-name group are taken from the target object.
		register((Class<Proxy<IMerlinObj>>)(Class<?>)Proxy.class, FuncType.GetNameFormatRules, (MerlinData md, Proxy<IMerlinObj> obj) -> get(obj.getObj()).getNameValidator(md, obj.getObj()));
		register((Class<Proxy<IMerlinObj>>)(Class<?>)Proxy.class, FuncType.GetUniqueNameGroup, (MerlinData md, Proxy<IMerlinObj> obj) -> get(obj.getObj()).getUniqueNameGroup(md, obj.getObj()));
		// Runs for proxies whenever movement groups changed. For an occupant target, each of its
		// proxies is mapped to its enclosing OccGroupObj, and more than one result is CRITICAL.
		// getGroups is a Supplier because the stream is needed twice and a stream can be consumed
		// once. Example: proxies in groups A and B give the list "A, B".
		registerErrors(Proxy.class, true, List.of(), events -> isModified(events, OccGroupObj.class), (md, analysis, proxy, errors) -> {

			IMerlinObj target = proxy.getObj();
			if (target instanceof EgressAgent) {
				EgressAgent a = (EgressAgent) target;
				Set<Proxy<? extends IMerlinObj>> proxies = md.proxies.getProxies(a);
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
		// Tag names must be unique across all tags flattened from the tags root and must also pass
		// StringTagsUtil's tag-name predicate.
		register(Tag.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.tags.flatten(Tag.class)));
		registerIcon(Tag.class, changeTagsIcon);
		register(Tag.class, FuncType.GetConflict, getStandardConflictGetter(Tag.class));
		register(Tag.class, FuncType.GetNameFormatRules, (MerlinData md, Tag obj) -> StringTagsUtil.getValidTagNamePredicate());

		//BEHAVIORS

		registerIcon(BehaviorRoot.class, behaviorIcon);
		registerType(BehaviorRoot.class, BehaviorRoot.PROP_TYPES, intl("Behavior Root"), false);
		register(BehaviorRoot.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);

		register(Behavior.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);
		register(Behavior.class, FuncType.GetNameGenerator, (MerlinData md, Behavior obj) -> md.behaviorNameGen);
		registerIcon(Behavior.class, behaviorIcon);
		registerType(Behavior.class, Behavior.PROP_TYPES, intl("Behavior"), false);
		register(Behavior.class, FuncType.DomainRequiredType, always(Behavior.class));
		// A behavior warns when it has no last action, or when its last action neither must be
		// last nor makes MerlinUtil.isBehaviorTerminal true. Otherwise it warns that it ends at
		// once when its initial delay is a constant of exactly 0, it has a single member, and that
		// member both must be last and is immediate.
		registerErrors(Behavior.class, true, Collections.emptySet(), events -> isModified(events, ChangeBehavior.class) || isModified(events, Behavior.class), (MerlinData md, ErrorAnalysis analysis, Behavior obj, Consumer<SimError> errors) -> {
			Optional<IBehaviorAction> last = obj.getLastAction();
			if (!last.isPresent() || !(last.get().mustBeLast() || MerlinUtil.isBehaviorTerminal(obj))) {
				String error = String.format(intl("Behavior, %s, does not have an ending action."), escapeHTML(obj.getName()));
				String fix = intl("Add an ending action to the behavior, such as Goto Exit.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, obj));

			} else if (obj.getInitialDelay() instanceof ConstantCurve && ((ConstantCurve)obj.getInitialDelay()).getValue().getRawValue() == 0.0 && obj.getMembers().size() == 1 && last.map(a -> a.mustBeLast() && a.isImmediate()).orElse(false)) {
				String error = String.format(intl("Behavior, %s, will end immediately after being started."), escapeHTML(obj.getName()));
				String fix = intl("Set an initial delay or add intermediate actions for the occupants to perform.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, obj));
			}
		});
		// The NO_CHANGE placeholder resolves to itself, as for profiles.
		register(Behavior.class, FuncType.GetConflict, new EntryPoint.Getter<Behavior, Behavior>() {
			@Override
			public Behavior get(MerlinData md, Behavior comparable) {
				if (theUtil.equal(comparable, md.behaviors.NO_CHANGE))
					return md.behaviors.NO_CHANGE;
				return getStandardConflictGetter(Behavior.class).get(md, comparable);
			}
		});
		// The last remaining behavior cannot be deleted; the count flattens the whole behaviors
		// root.
		register(Behavior.class, FuncType.GetDeletionErr, (MerlinData md, Behavior obj) ->
			md.behaviors.flatten(Behavior.class).size() > 1 ? null : new Exception(intl("At least one behavior must remain.")));


		register(IBehaviorAction.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.behaviors);
		register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
		register(IBehaviorAction.class, FuncType.IsIndexed, new ConstantGetter<>(true));
		// Every behavior action gets the reachability and must-be-last checks of
		// getBehaviorActionErrors; concrete actions pull these in by listing IBehaviorAction as an
		// interface error source.
		registerErrors(IBehaviorAction.class, false, Collections.emptySet(), events -> isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class), (md, analysis, obj, errors) -> getBehaviorActionErrors(md, obj, errors));
		registerIcon(Wait.class, waitIcon);
		registerType(Wait.class, Wait.PROP_TYPES, intl("Wait"), true);
		registerIcon(WaitUntil.class, waitIcon);
		registerType(WaitUntil.class, WaitUntil.PROP_TYPES, intl("Wait Until"), true);
		registerIcon(GotoWaypoint.class, gotoIcon);
		registerType(GotoWaypoint.class, GotoWaypoint.PROP_TYPES, intl("Go To Waypoint"), true);
		// Waypoints collect both their superclass's and IBehaviorAction's generators.
		registerBasicErrors(GotoWaypoint.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoWaypoint obj) -> gotoWaypointErrors(md, analysis, obj));
		registerIcon(GotoExits.class, exitIcon);
		registerType(GotoExits.class, GotoExits.PROP_TYPES, intl("Go To Exit"), true);
		// One CRITICAL error however many listed doors are not exits; the loop stops at the first.
		registerErrors(GotoExits.class, true, List.of(IBehaviorAction.class), events -> isModified(events, EgressDoor.class), (md, analysis, obj, errors) -> {
			// check for non-exit doors
			boolean invalidExits = false;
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
		registerBasicErrors(GotoQueue.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoQueue obj) -> gotoQueueErrors(md, analysis, obj));
		registerType(GotoRooms.class, GotoRooms.PROP_TYPES, intl("Goto Rooms"), true);
		// A GotoRooms that must be last shows the refuge icon, any other the plain room icon.
		register(GotoRooms.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GotoRooms, Icon>() {
			@Override
			public Icon get(MerlinData md, GotoRooms obj, Consumer<Icon> whenReady) {
				if( obj.mustBeLast())
					return refugeRoomIcon;
				else
					return roomIcon;
			}
		});
		// No rooms together with a filter that does not allow any room is CRITICAL. Each listed
		// room the filter rejects gives its own error, whose text is the filter's toString. Refuge
		// capacity is checked last.
		registerErrors(GotoRooms.class, true, List.of(IBehaviorAction.class), events -> isModified(events, IEgressOccupiable.class) || isModified(events, Behavior.class) || isModified(events, GotoRooms.class) || isModified(events, EgressAgent.class),
				(MerlinData md, ErrorAnalysis analysis, GotoRooms obj, Consumer<SimError> errors) -> {
					if (obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(obj.getFilter())) {
						String error = intl("No rooms are selected.");
						String fix = intl("Specify target rooms.");
						errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
					}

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
		// noGotoOccTargetErrors adds nothing, so this action reports only the IBehaviorAction
		// errors.
		registerBasicErrors(GotoOccTarget.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, GotoOccTarget obj) -> noGotoOccTargetErrors(md, analysis, obj));
		registerIcon(GotoOcc.class, EntryPointFactory.gotoOccIcon);
		registerType(GotoOcc.class, GotoOcc.PROP_TYPES, intl("Goto Occupant"), intl("Goto_Occ"), true);
		registerIcon(GotoCurrentAttractor.class, EntryPointFactory.gotoCurrentAttractorIcon);
		registerType(GotoCurrentAttractor.class, GotoCurrentAttractor.PROP_TYPES, intl("Goto Current Trigger"), true);
		registerIcon(AssistOccupants.class, assistIcon);
		registerType(AssistOccupants.class, AssistOccupants.PROP_TYPES, intl("Assist Occupants"), true);
		registerBasicErrors(AssistOccupants.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, AssistOccupants obj) -> assistOccupantsErrors(md, analysis, obj));
		registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
		registerType(WaitForAssistance.class, WaitForAssistance.PROP_TYPES, intl("Wait for Assistance"), true);
		registerIcon(DetachAssistants.class, detachIcon);
		registerType(DetachAssistants.class, DetachAssistants.PROP_TYPES, intl("Detach from Assistants"), true);
		registerIcon(AbandonOccTargets.class, abandonOccTargetsIcon);
		registerType(AbandonOccTargets.class, AbandonOccTargets.PROP_TYPES, intl("Abandon Occupant Targets"), intl("Abandon_Occ_Targets"), true);
		registerIcon(JoinOccGroup.class, joinGroupIcon);
		registerType(JoinOccGroup.class, JoinOccGroup.PROP_TYPES, intl("Join Occupant Group"), intl("Join_Occ_Group"), false);

		// Having no group is CRITICAL; a LEAD_GROUP join also needs a group that requires a
		// leader.
		registerErrors(JoinOccGroup.class, true, List.of(IBehaviorAction.class), events -> isModified(events, OccGroupObj.class), (md, analysis, obj, errors) -> {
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
		// Each possible target profile is checked for requiring assistance without a vehicle
		// shape.
		registerErrors(ChangeProfile.class, false, List.of(IBehaviorAction.class), events -> isModified(events, OccProfile.class) || isModified(events, ChangeProfile.class), (md, analysis, obj, errors) -> {
			for (OccProfile prof : obj.getAllTargetProfiles()) {
				getResolvedProfileErrors(obj, prof, errors, intl("Change profile or remove profile from target profiles list."));
			}
		});
		// makeGeneric yields a Class typed with the wildcard, so the generic registration calls
		// below compile.
		final Class<ChangeProfileProp<?>> clazz = theUtil.makeGeneric(ChangeProfileProp.class);
		registerIcon(clazz, changeOccProfilePropIcon);
		registerType(clazz, ChangeProfileProp.PROP_TYPES, intl("Change Profile Property"), true);
		registerBasicErrors(clazz, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, ChangeProfileProp<?> obj) -> changeProfilePropErrors(md, analysis, obj));
		registerIcon(RevertProfileProp.class, EntryPointFactory.revertOccProfilePropIcon);
		registerType(RevertProfileProp.class, RevertProfileProp.PROP_TYPES, intl("Reset Profile Property"), true);
		registerBasicErrors(RevertProfileProp.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, RevertProfileProp obj) -> revertProfilePropErrors(md, analysis, obj));
		registerIcon(ChangeTags.class, changeTagsIcon);
		registerType(ChangeTags.class, ChangeTags.PROP_TYPES, intl("Change Tags"), true);
		registerBasicErrors(ChangeTags.class, false, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, ChangeTags obj) -> changeTagsErrors(md, analysis, obj));

		registerIcon(LookAt.class, EntryPointFactory.lookAtIcon);
		registerType(LookAt.class, LookAt.PROP_TYPES, intl("Look At"), true);
		registerIcon(LookAhead.class, EntryPointFactory.lookAheadIcon);
		registerType(LookAhead.class, LookAhead.PROP_TYPES, intl("Look Ahead"), true);
		registerIcon(CreateAttractor.class, createAttractorIcon);
		registerType(CreateAttractor.class, CreateAttractor.PROP_TYPES, intl("Create Trigger"), true);
		registerBasicErrors(CreateAttractor.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, CreateAttractor obj) -> createAttractorErrors(md, analysis, obj));
		registerIcon(DestroyAttractor.class, destroyAtttractorIcon);
		registerType(DestroyAttractor.class, DestroyAttractor.PROP_TYPES, intl("Destroy Trigger"), true);
		registerBasicErrors(DestroyAttractor.class, true, List.of(IBehaviorAction.class), (MerlinData md, ErrorAnalysis analysis, DestroyAttractor obj) -> destroyAttractorErrors(md, analysis, obj));

		registerType(MaterialDB.class, MaterialDB.PROP_TYPES, intl("Material Database"), false);
		register(MaterialDB.class, FuncType.TV_GetParent, (MerlinData md, MaterialDB obj) -> null);
		// Built once and reused by the MaterialDB grouping below.
		EntryPoint.IGrouping<Composite<?>> compGrouping = getCompositeGrouping();
		register(MaterialDB.class, FuncType.Grouping, new EntryPoint.IGrouping<MaterialDB>() {
			// Removal passes on only the Material children, with true as second argument; the
			// other operations behave as for a plain composite.
			@Override public void removeAll(MerlinData md, MaterialDB parent, Collection<? extends IMerlinObj> children) {parent.removeAll(theUtil.filter(children, Material.class), true);}
			@Override public void addAll(MerlinData md, MaterialDB parent, Collection<? extends IMerlinObj> children, OptionalInt where) {compGrouping.addAll(md, parent, children, where);}
			@Override public boolean contains(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.contains(md, parent, child);}
			@Override public int indexOf(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.indexOf(md, parent, child);}
			@Override public boolean isContainer(MerlinData md, MaterialDB parent, IMerlinObj child) {return compGrouping.isContainer(md, parent, child);}
		});
		registerType(Material.class, Material.PROP_TYPES, intl("Material"), false);
		register(Material.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.materials);
		// Deleting a permanent material is reported as not undoable; other materials report true.
		register(Material.class, FuncType.IsDelUndoable, (MerlinData md, Material obj) -> !md.materials.isPermanent(obj));
		// getIconsAsync returns an icon array at once and its element 0 is used now; when the
		// callback fires, the first icon of its array goes to whenReady.
		register(Material.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Material, Icon>() {@Override public Icon get(MerlinData md, Material obj, Consumer<Icon> whenReady) {
			return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]), obj, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
		}});
		register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

		registerType(ScenarioRoot.class, ScenarioRoot.PROP_TYPES, intl("Scenario_Root"), false);
		registerIcon(ScenarioRoot.class, scenariosIcon);
		register(ScenarioRoot.class, FuncType.TV_GetParent, (MerlinData md, ScenarioRoot obj) -> null);
		registerType(Scenario.class, Scenario.PROPS, intl("Scenario"), true);
		registerIcon(Scenario.class, scenariosIcon);
		register(Scenario.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.scenarios);
		// The default scenario is bold and others plain; this getter never consults superclass
		// fonts.
		register(Scenario.class, FuncType.TV_GetBaseFont, (md, obj) -> obj.isDefault() ? s_bold : s_plain);
		register(Scenario.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Scenario, Icon>() {@Override public Icon get(MerlinData md, Scenario obj, Consumer<Icon> whenReady) {
			return obj.newDecaratorIcon();
		}});

		// The default scenario is kept out of referencing lists and cannot be deleted.
		register(Scenario.class, FuncType.CanShowInReferencingLists, (md, scenario) -> !scenario.isDefault());
		register(Scenario.class, FuncType.GetUniqueNameGroup, nameGroup((MerlinData md) -> md.scenarios.flatten(Scenario.class)));
		register(Scenario.class, FuncType.GetNameFormatRules, (MerlinData md, Scenario obj) -> ScenarioUtil.getValidScenarioNamePredicate());
		register(Scenario.class, FuncType.GetDeletionErr, (MerlinData md, Scenario obj) -> {
			if (obj.isDefault())
				return new Exception(intl("Cannot delete the default Scenario."));
			else
				return null;
		});

		// Searchable only in a development build, decided once when the class loads.
		registerType(JsonObj.class, JsonObj.PROP_TYPES, intl("JSON"), Application.isDev());

		register(JsonObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.json);
		register(JsonObj.class, FuncType.GetNameGenerator, new ConstantGetter<>(new SequentialNameGen("JsonObj", 2)));

		// Scripts are searchable only if custom scripting was enabled when the class loaded.
		registerType(ScriptObj.class, ScriptObj.PROP_TYPES, intl("Script"), EditCustomScripts.isCustomScriptingEnabled());
		register(ScriptObj.class, FuncType.GetCompositeRoot, (MerlinData md) -> md.customScripts);
		register(ScriptObj.class, FuncType.GetNameGenerator, (MerlinData md, ScriptObj obj) -> md.customScriptNameGen);

		registerType(SimParams.class, SimParams.PROP_TYPES, intl("Simulation Parameters"), false);
		registerType(MonteCarlo.class, MonteCarlo.PROPS, intl("Monte Carlo"), false);
		register(MonteCarlo.class, FuncType.CanShowInReferencingLists, always(false));

		register(RunInferno.ActionProps.class, FuncType.CanShowInReferencingLists, always(false));
		register(CreateElevator.ActionProps.class, FuncType.CanShowInReferencingLists, always(false));

		// Builds the EntryPoint of every class that has any registration, after all registrations
		// are in, so none is cached with a function missing.
		for (Pair<Class<?>, FuncType> funcEntry : s_funcs.keySet()) {
			get(funcEntry.v1); // tickle all constructs at startup
		}
	}

	/**
	 * A null item icon stays null; otherwise the manager badge is drawn over it.
	 */
	private static Icon getManagerIcon(Icon itemIcon) { return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3); }

	private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func) { s_defaults.put(funcType, func); }

	/**
	 * All register overloads end here; the key is the exact class, and the type hierarchy is
	 * consulted only at lookup.
	 */
	private static <T> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {
		s_funcs.put(new Pair<>(type, funcType), func);
	}

	private static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter) {
		// The typed overloads only let lambdas bind to a target type: a one-argument lambda
		// becomes a Supplier, a two-argument one a Getter; each is then stored as a raw Func.
		register(type, funcType, (EntryPoint.Func)getter);
	}

	private static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Supplier<T, ReturnT> supplier) {
		register(type, funcType, (EntryPoint.Func)supplier);
	}

	private static <T, ReturnT, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Action<T, ReturnT, ArgT> supplier) {
		register(type, funcType, (EntryPoint.Func)supplier);
	}

	private static <T, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Setter<T, ArgT> setter) {
		register(type, funcType, (EntryPoint.Func)setter);
	}

	/**
	 * Ignores whenReady and returns the fixed value at once, so the callback is never invoked.
	 */
	private static class ConstantAsyncGetter<T, ReturnT> implements EntryPoint.AsyncGetter<T, ReturnT> {
		public final ReturnT value;

		public ConstantAsyncGetter(ReturnT value) { this.value = value; }

		@Override
		public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> whenReady) { return value; }
	}

	/**
	 * Returns the same value for every object; used for defaults and fixed per-type answers.
	 */
	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantGetter(ReturnT value) { d_value = value; }

		@Override
		public ReturnT get(MerlinData md, T obj) { return d_value; }
	}

	private static class ConstantSupplier<T, ReturnT> implements EntryPoint.Supplier<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantSupplier(ReturnT value) { d_value = value; }

		@Override
		public ReturnT get(MerlinData md) { return d_value; }
	}

	/**
	 * Accepts and discards the value; the default for setters.
	 */
	private static class NullSetter<T, ArgT> implements EntryPoint.Setter<T, ArgT> {
		@Override
		public void set(MerlinData md, T object, ArgT arg) {}
	}

	private static void registerIcon(Class<?> type, Icon icon) {
		register(type, FuncType.TV_GetIcon, new ConstantAsyncGetter<>(icon));
	}

	/**
	 * Create a type (for the search tree) and register with property defs
	 * @param type
	 * @param propertyDefs
	 * @param category
	 * @param <T>
	 */
	private static <T extends IMerlinObj> void registerType(Class<?> type, PropertyDefs<? super T> propertyDefs, String category, boolean searchable) {
		// The type string is the category with separators replaced, so a category of "Occupant
		// Source" would give "Occupant_Source"; OccSourceObj itself passes "Occ_Source"
		// explicitly.
		registerType(type, propertyDefs, category, makeValidType(category), searchable);
	}

	/**
	 * Create a type (for the search tree) and register with property defs
	 * @param type
	 * @param propertyDefs
	 * @param categoryName
	 * @param valid_type_string
	 * @param <T>
	 */
	@SuppressWarnings("SameParameterValue")
	private static <T extends IMerlinObj> void registerType(Class<?> type, PropertyDefs<? super T> propertyDefs, String categoryName, String valid_type_string, boolean searchable) {
		// Registers four constant functions for the class: property definitions, type string,
		// category name and searchability.
		register(type, FuncType.GetPropertyDefs, new ConstantSupplier<>(propertyDefs));
		register(type, FuncType.TypeString, new ConstantGetter<>(valid_type_string));
		register(type, FuncType.CategoryName, new ConstantGetter<>(categoryName));
		register(type, FuncType.IsSearchType, new ConstantSupplier<>(searchable));
	}

	/**
	 * Dispatches on the runtime class, so a subclass instance gets the subclass's entry point; a
	 * null obj throws NullPointerException.
	 */
	public static <T> EntryPoint<T> get(T obj) { return (EntryPoint<T>)get(obj.getClass()); }

	/**
	 * Get the EntryPoint for this type, building it from the registered functions (or the defaults) on first use.
	 * @param clazz
	 * @param <T>
	 */
	@SuppressWarnings("unchecked")
	synchronized public static <T> EntryPoint<T> get(Class<T> clazz) {
		// Synchronized so concurrent first requests for a class build and cache a single
		// EntryPoint.
		EntryPoint<T> ep = (EntryPoint<T>)s_entryPoints.get(clazz);
		if (ep != null) return ep;

		// Each slot gets the nearest registered function or the default, cast to the interface
		// that slot expects.
		TVEntryPoint<T> tvep = new TVEntryPoint<>(
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetName),
			(EntryPoint.Setter)findFunc(clazz, FuncType.TV_SetName),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_CanRename),
			(EntryPoint.AsyncGetter)findFunc(clazz, FuncType.TV_GetIcon),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetBaseFont),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsVisible),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsEnabled),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsLeaf),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetChildren),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetParent));

		ep = new EntryPoint<>(clazz, tvep,
			(EntryPoint.IGrouping)findFunc(clazz, FuncType.Grouping),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetDeletionErr),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetConflict),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsDelUndoable),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsVisible),
			(EntryPoint.Setter)findFunc(clazz, FuncType.SetVisible),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.GetCompositeRoot),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetNameFormatRules),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetNameGenerator),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetUniqueNameGroup),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsIndexed),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsMovable),
			(EntryPoint.Getter)findFunc(clazz, FuncType.ShowBounds),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TypeString),
			(EntryPoint.Getter)findFunc(clazz, FuncType.CategoryName),
			(EntryPoint.Getter)findFunc(clazz, FuncType.DomainRequiredType),
			(EntryPoint.Getter)findFunc(clazz, FuncType.CanShowInReferencingLists),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetErrorGens),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.GetPropertyDefs),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.IsSearchType));

		// Cached for good; a registration made for this class afterwards would not be seen.
		s_entryPoints.put(clazz, ep);
		return ep;
	}

	/**
	 * Returns the nearest registered function, else the FuncType's default, which is null where
	 * none was registered.
	 */
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz, FuncType funcType) {
		EntryPoint.Func<T> func = findFuncHelper(clazz, funcType);
		return (func != null) ? func : (EntryPoint.Func<T>)s_defaults.get(funcType);
	}

	@SuppressWarnings("unchecked")
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz, FuncType funcType) {
		// Depth-first: the exact class, then the whole superclass chain with each superclass's
		// interfaces, and only then this class's own interfaces, so a function on a superclass
		// beats one on an interface the class itself declares. For an interface, getSuperclass is
		// null and the search moves straight to its super-interfaces.
		if (clazz == null) return null;
		EntryPoint.Func<T> func = (EntryPoint.Func<T>)s_funcs.get(new Pair<>(clazz, funcType));
		if (func != null) return func;

		if ((func = findFuncHelper(clazz.getSuperclass(), funcType)) != null) { return func; }

		for (Class<?> ifaceClass : clazz.getInterfaces()) {
			if ((func = findFuncHelper(ifaceClass, funcType)) != null) { return func; }
		}
		return null;
	}

	/**
	 * Returns the map's live values view of the entry points built so far; after class loading
	 * this includes every registered class.
	 */
	synchronized public static Collection<EntryPoint> getAll() { return s_entryPoints.values(); }

	// Finds the member of the root composite that equals the given object.
	private static <T> EntryPoint.Getter<T, T> getStandardConflictGetter(Class<T> clazz) {
		// Searches the root composite of the given object's own type, flattened to clazz, and
		// returns the first member theUtil.equal reports equal, or null.
		return new EntryPoint.Getter<T, T>() {
			@Override
			public T get(MerlinData md, T comparable) {
				Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md).flatten(clazz);
				for (T conflict : members) {
					if (theUtil.equal(comparable, conflict)) return conflict;
				}
				return null;
			}
		};
	}

	private static <T> ErrorAnalysis.IObjectSource<? extends T> objSourceFromRoot(final Class<T> type) {
		// One object source per type, created on first request and reused; each time it is asked
		// it streams every member of the type under the type's root composite.
		return s_objSources.computeIfAbsent(type, t -> md -> EntryPointFactory.get(t).getRootComposite(md).flatten(t).stream());
	}

	/**
	 * The dirty test for basic errors answers false for every event set.
	 */
	private static <T> ErrorAnalysis.IIsDirtyPredicate<? super T> getBasicErrorsDirtyTest() { return events -> false; }

	private static <T> void registerBasicErrors(final Class<T> type,
		boolean getSuperClassErrors,
		final Collection<Class<? super T>> interfaceErrors,
		final TriFunction<? super MerlinData, ? super ErrorAnalysis, ? super T, Collection<? extends SimError>> computeErrors) {
		// Adapts a function returning a collection to the consumer form, passing each returned
		// error on in order.
		registerErrors(type, getSuperClassErrors, interfaceErrors, getBasicErrorsDirtyTest(), (md, analysis, obj, consumeErrors) -> {
			Collection<? extends SimError> errors = computeErrors.apply(md, analysis, obj);
			errors.forEach(consumeErrors);
		});
	}

	private static <T> void registerErrors(final Class<T> type,
		boolean getSuperClassErrors,
		final Collection<Class<? super T>> interfaceErrors,
		ErrorAnalysis.IIsDirtyPredicate<? super T> isDirty,
		ErrorAnalysis.IGenerateErrors<? super T> fn) {
		registerErrors(type, getSuperClassErrors, interfaceErrors, new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(type), isDirty, fn));
	}

	/**
	 * Super sources are the direct superclass, when requested and present, plus the listed
	 * interfaces. With none, GetErrorGens returns the fixed generator list. Otherwise the list is
	 * rebuilt on each call: each super type's generators from its own EntryPoint, then these; the
	 * Set's order decides which super type comes first. Example: GotoWaypoint gets its
	 * superclass's, IBehaviorAction's and its own generators.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	private static <T> void registerErrors(final Class<T> type, boolean getSuperClassErrors, final Collection<Class<? super T>> interfaceErrors, ErrorAnalysis.IErrorGenerator<? super T>... generators) {
		Stream<Class<? super T>> superClassStream = getSuperClassErrors && (type.getSuperclass() != null) ?
			Stream.concat(Stream.of(type.getSuperclass()), interfaceErrors.stream()) : interfaceErrors.stream();

		Set<Class<? super T>> superClasses = superClassStream.collect(Collectors.toSet());

		if (superClasses.isEmpty()) {
			register(type, FuncType.GetErrorGens, always(Arrays.asList(generators)));
		} else {
			register(type, FuncType.GetErrorGens, (md, obj) -> {
				List<ErrorAnalysis.IErrorGenerator<? super T>> gens = new ArrayList<>(superClasses.size() + generators.length);
				for (Class<? super T> superType : superClasses) {
					gens.addAll(EntryPointFactory.get(superType).getErrorGenerators(md, obj));
				}
				gens.addAll(Arrays.asList(generators));
				return gens;
			});
		}
	}

	/**
	 * Shorthand for a ConstantGetter returning value for every object.
	 */
	private static <T, RetT> EntryPoint.Getter<T, RetT> always(final RetT value) {
		return new ConstantGetter<>(value);
	}

	//---------------------------------------------------------------------------------

	private static EntryPoint.IGrouping<Composite<?>> getCompositeGrouping() {
		// Each call returns a new grouping object that delegates to the Composite's own methods.
		return new EntryPoint.IGrouping<Composite<?>>() {
			@Override public void removeAll(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> children) {
				parent.removeAll(children);
			}
			@Override public void addAll(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> children, OptionalInt where) {
				// With an index the children are inserted there; without one they are appended.
				if (where.isPresent()) {
					parent.insert(children, where.getAsInt());
				} else {
					parent.addAll(children);
				}
			}
			@Override public int indexOf(MerlinData md, Composite<?> parent, IMerlinObj child) { return parent.indexOf(child); }
			// A composite can hold a child when its filter accepts it.
			@Override public boolean isContainer(MerlinData md, Composite<?> obj, IMerlinObj child) { return obj.getFilter().test(child); }
			@Override public boolean contains(MerlinData md, Composite<?> obj, IMerlinObj child) { return obj.contains(child); }
		};
	}

	/*------------------------------------------------------------------------------*
	 * Error generator functions
	 * ------------------------------------------------------------------------------
	 */
	private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
		// Callers start with the immutable Collections.emptyList(), so the first add swaps in a
		// new ArrayDeque; the caller must keep the returned collection, not the one it passed in.
		if (coll.isEmpty()) coll = new ArrayDeque<>();
		coll.add(err);
		return coll;
	}

	private static int getTotNumOccs(MerlinData md, OccSourceObj os) {
		// The most occupants the flow rate can produce for the source's seed within the
		// simulation's RUNTIME_MAX.
		IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
		return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX));
	}

	/**
	 * Holds a cached function from a vehicle shape and behavior to a list of {action index,
	 * helpers still missing} pairs.
	 */
	private record NotEnoughAssisting(BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded) {}

	private static NotEnoughAssisting getNotEnoughAssisting(ErrorAnalysis errAnalysis) {
		// Shared through the ErrorAnalysis under this key; the second lambda passed below is its
		// dirty test.
		return errAnalysis.getSharedValue("NOT_ENOUGH_ASSISTING", //NON-NLS
			// getValue:
			(md, key) -> {
				Map<Integer, Map<AssistedEvacTeam, int[]>> rounds = new HashMap<>();
				// rounds: (serial assists)-> { team-> number of occupants >= number of "vehicles" that want to assist at this time }
				// rounds.get(0) -> first time any team might assist.
				// rounds.get(ix).get(team) >= the number of occupants at the station assisting this team at the same time step.

				// Function which returns a new empty Map(used in computeIfAbsent)
				Function<Integer, Map<AssistedEvacTeam, int[]>> newBehaviorRound = i -> new IdentityHashMap<>();
				// Counters are one-element arrays, so the array returned by computeIfAbsent can be
				// incremented in place.
				Function<AssistedEvacTeam, int[]> newTeamCount = t -> new int[] { 0 };
				// 1) map occ source agents to the behaviors used by their occs.
				// 2) map behaviors to the maximum number of occupant goals using that behavior
				//    (e.g. [Assist Self]-> 200408, which means that at most 200408 occupants will be using assist self).
				Map<Behavior, int[]> usedBehaviors = new LinkedIdentityHashMap<>();
				Function<Behavior, int[]> newCount = b -> new int[] { 0 };

				// Find which behaviors occupants are using (and how many will be using them)
				for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) { // For each occupant agent:
					// Each placed occupant adds one to its behavior's count.
					usedBehaviors.computeIfAbsent(agent.getBehavior(), newCount)[0]++;
				}
				// Find which behaviors are used by occupant sources (and how many will be using them)
				for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
					double totNumOccs = getTotNumOccs(md, os);
					// Sources that can produce no occupants add nothing.
					if (totNumOccs == 0) continue;
					IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
					for (Map.Entry<Behavior, Double> entry : behaviors.getWeights().entrySet()) {
						// Collect the behaviors of this occupant source (numBehaviorOccs will be more than exactly correct but error will be small and in the right direction)
						int numBehaviorOccs = (int)Math.round(totNumOccs * entry.getValue());
						// Example: a source producing at most 100 occupants with a behavior weight
						// of 0.25 adds Math.round(25.0) = 25 to that behavior.
						usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
					}
				}

				// Round i collects the i-th AssistOccupants action of every behavior. Example: a
				// behavior used by 10 occupants whose actions assist team A then team B adds 10 to
				// round 0 under A and 10 to round 1 under B.
				for (Map.Entry<Behavior, int[]> entry : usedBehaviors.entrySet()) {
					Behavior behavior = entry.getKey();
					int numOccsUsing = entry.getValue()[0];
					int roundix = 0;
					for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
						AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
						Map<AssistedEvacTeam, int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
						round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
						roundix++;
					}
				}

				// Shared zero counter, only read, for teams absent from a round.
				int[] noCount = new int[] { 0 };
				Function<Pair<VehicleShape, Behavior>, List<int[]>> getOccHelpersNeeded = pair -> {
					VehicleShape shape = pair.v1;
					Behavior behavior = pair.v2;
					List<int[]> errors = Collections.emptyList();
					int goalIx = 0;
					// goalIx counts every action, so it is the action's position in the behavior,
					// not its position among WaitForAssistance actions.
					for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
						if (!(action instanceof WaitForAssistance)) { goalIx++; continue; }
						WaitForAssistance wfa = (WaitForAssistance)action;
						int maxHelpersRemaining = 0;
						if (!rounds.isEmpty()) {
							// requestedTeams == empty indicates wait for any assistance
							Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
							roundsLoop:
							for (Map<AssistedEvacTeam, int[]> teamAssists : rounds.values()) {
								// Each round starts with one missing helper per attachment
								// position of the shape and subtracts the assistants of each
								// requested team, or of every team in the round when the request
								// names none. Example: 4 positions, team A only; round 0 has A=3,
								// leaving 1; round 1 has A=5, reaching -1, so the goal counts as
								// covered and the result is 0.
								int helpersRemaining = shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
								Set<AssistedEvacTeam> teams = requestedTeams.isEmpty() ? teamAssists.keySet() : requestedTeams;
								for (AssistedEvacTeam otherTeam : teams) {
									int nassists = teamAssists.getOrDefault(otherTeam, noCount)[0];
									helpersRemaining -= nassists;
									if (helpersRemaining <= 0) {
										// We have enough helpers in this round, so this goal is covered.
										maxHelpersRemaining = 0;
										break roundsLoop;
									}
								}
								// An uncovered round keeps the largest shortfall seen so far; a
								// covering round found later resets it to 0.
								maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
							}
						} else {
							// With no assistants anywhere, every attachment position is missing.
							maxHelpersRemaining = shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
						}
						if (maxHelpersRemaining > 0) { // no round in which enough helpers might assist at once.
							if (errors.isEmpty()) errors = new ArrayList<>(1);
							// Each uncovered WaitForAssistance yields {action index, largest
							// shortfall}.
							errors.add(new int[] { goalIx, maxHelpersRemaining });
						}

						goalIx++;
					}
					return errors;
				};
				// Results are cached per shape and behavior inside this shared value, in a
				// synchronized map.
				Map<Pair<VehicleShape, Behavior>, List<int[]>> occHelpersNeeded = Collections.synchronizedMap(new HashMap<>());
				return new NotEnoughAssisting((shape, behavior) -> occHelpersNeeded.computeIfAbsent(new Pair<>(shape, behavior), getOccHelpersNeeded));
			}, (md, events) -> {
				// Recomputed when profiles, occupants, sources, behaviors, vehicle shapes or
				// simulation parameters changed.
				Predicate<Class<?>> isModified = type -> EntryPointFactory.isModified(events, type);
				return isModified.test(OccProfile.class) || isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) || isModified.test(Behavior.class) ||
					isModified.test(VehicleShape.class) || isModified.test(SimParams.class);
			});
	}

	/**
	 * For one placed occupant, reports each WaitForAssistance action that might lack helpers,
	 * using the shared NotEnoughAssisting cache.
	 */
	private static void getNotEnoughAssistingErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, EgressAgent agent) {
		VehicleShape shape = agent.getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		// Occupants whose profile has VehicleShape.NONE are skipped.
		if (shape == VehicleShape.NONE) return;

		Behavior behavior = agent.getBehavior();
		List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
		if (nNeeded.isEmpty()) return;

		for (int[] error : nNeeded) {
			// Messages number actions from 1, so index 0 is shown as action 1.
			String cause = String.format(
				Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."),//NON-NLS
				guiUtil.escapeHTML(behavior.getName()), (error[0] + 1));
			String fix = String.format(
				Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),//NON-NLS
				error[1]);
			errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, agent));
		}
	}

    /**
     * Holds a cached function from a vehicle shape and behavior to {action number, minimum nominal
     * load} pairs.
     */
    private record FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors)
    {
    }

    private static void getNotEnoughAssistingErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, OccSourceObj os)
    {
        // Same check as the occupant version, for every profile and behavior pair the source may
        // produce.
        double totNumOccs = getTotNumOccs(md, os);
        if (totNumOccs == 0.0)
            return;

        Map<Behavior, Double> behaviors = ((IUrn) os.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights();
        Map<OccProfile, Double> profiles = ((IUrn) os.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights();
        for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet())
        {
            VehicleShape shape = pentry.getKey().get(OccProfile.PROP_VEHICLE_SHAPE);
            if (shape == VehicleShape.NONE)
                continue;

            OccProfile profile = pentry.getKey();
            for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet())
            {
                // Expected count for this pair is total times profile weight times behavior
                // weight. Example: 200 × 0.5 × 0.3 = 30; a pair that rounds to 0 is skipped.
                int noccs = (int) Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                if (noccs == 0)
                    continue;

                Behavior behavior = bentry.getKey();
                List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
                if (nNeeded.isEmpty())
                    continue;

                for (int[] error : nNeeded)
                {
                    String cause = String.format(
                        Intl.intl(
                            "Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."),
                        guiUtil.escapeHTML(profile.getName()), guiUtil.escapeHTML(behavior.getName()), error[0] + 1);
                    String fix = String.format(
                        Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                        error[1]);
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                }
            }
        }
    }

    /**
     * Shared cache: for a vehicle shape and behavior, the GotoElevators actions where no candidate
     * elevator's nominal load covers the vehicle plus its attached helpers.
     */
    private static FitInElevator getFitInElevator(ErrorAnalysis errAnalysis)
    {
        return errAnalysis.getSharedValue(
            "FIT_IN_ELEVATOR",
            (md, key) ->
            {
                Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
                // With no elevators at all, no shape or behavior is flagged.
                if (elevators.isEmpty())
                    return new FitInElevator((vs, b) -> Collections.emptyList());

                Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p ->
                {
                    Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
                    Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);
                    // Behaviors without a GotoElevators action have nothing to check.
                    if (goToElevators.isEmpty())
                        return Collections.emptyList();

                    Point3d[] points = p.v1.getBodyPoints();
                    // Floor area of the vehicle's body polygon.
                    double area = Util3D.simplePolygonArea(Arrays.asList(points));

                    // Footprint of a single occupant, taken as a circle of radius 0.24
                    double occArea = Math.PI * Math.pow(0.24, 2);
                    // The vehicle's area expressed in occupants, each taken as a circle of area
                    // about 0.181. Example: a body area of 1.0 gives 1.0 / 0.181 ≈ 5.53, rounded
                    // to 6.
                    int correspondingOccCount = (int) Math.round(area / occArea);

                    // Fit results per elevator hold only while the helper count stays the same, so
                    // the map is cleared whenever a wait or detach changes that count.
                    Map<Elevator, Boolean> checked = new HashMap<>();
                    // Action numbers start at 1 and count every action of the behavior.
                    int actionID = 1;
                    int currentHelperCount = 0;
                    List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<>();
                    for (IBehaviorAction action : allActions)
                    {
                        if (action instanceof WaitForAssistance)
                        {
                            // Each WaitForAssistance adds one helper per attachment position;
                            // helpers pile up across several waits until a detach resets them.
                            currentHelperCount += p.v1.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS)
                                .length;
                            checked.clear();
                        }
                        else if (action instanceof DetachAssistants)
                        {
                            currentHelperCount = 0;
                            checked.clear();
                        }
                        else if (action instanceof GotoElevators)
                        {
                            GotoElevators gte = (GotoElevators) action;
                            boolean isError = true;

                            // An empty elevator selection means any elevator in the model.
                            Set<Elevator> els = gte.getElevators();
                            if (els.isEmpty())
                            {
                                els = new HashSet<>(elevators);
                            }

                            if (els.isEmpty())
                            {
                                isError = false;
                            }

                            for (Elevator el : els)
                            {
                                // Copied into an effectively final local for use inside the
                                // lambda.
                                int chc = currentHelperCount;
                                boolean fit = checked.computeIfAbsent(el, elev ->
                                {
                                    // An elevator fits when the vehicle's occupant count plus its
                                    // current helpers is at most the nominal load read as a plain
                                    // number. Example: 6 + 2 = 8 fits a load of 8 but not 7.
                                    double load = elev.getNominalLoad().get(Unit.ONE);
                                    return (correspondingOccCount + chc) <= load;
                                });

                                // The action is an error only if no candidate elevator fits; the
                                // loop stops at the first that does.
                                isError &= !fit;
                                if (fit)
                                    break;
                            }

                            if (isError)
                            {
                                // Records the action number and the load needed, the vehicle count
                                // plus helpers.
                                errorActionIDs.add(new Pair<>(actionID,
                                    correspondingOccCount + currentHelperCount));
                            }
                        }
                        ++actionID;
                    }

                    return errorActionIDs;
                };

                Map<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = Collections
                    .synchronizedMap(new HashMap<>());

                return new FitInElevator((vs, b) -> errorCache
                    .computeIfAbsent(new Pair<>(vs, b), getError));
            },
            (md, events) ->
            {
                // Recomputed when profiles, occupants, sources, behaviors, vehicle shapes or
                // elevators changed.
                Predicate<Class<?>> isModified = type -> isModified(events, type);
                return isModified.test(OccProfile.class) ||
                    isModified.test(EgressAgent.class) ||
                    isModified.test(OccSourceObj.class) ||
                    isModified.test(Behavior.class) ||
                    isModified.test(VehicleShape.class) ||
                    isModified.test(Elevator.class);
            });
    }

    private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, EgressAgent a)
    {
        // Uses the occupant's stored profile value for the vehicle shape and skips occupants where
        // it is null.
        VehicleShape vs = a.getStoredProfileVal(OccProfile.PROP_VEHICLE_SHAPE).value();
        if (vs == null)
            return;

        Behavior b = a.getBehavior();
        List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, b);
        if (errorActions.isEmpty())
            return;

        for (Pair<Integer, Integer> action : errorActions)
        {
            Integer actionID = action.v1;
            Integer minLoad = action.v2;

            String cause = String.format(
                Intl.intl(
                    "Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."),
                actionID, minLoad);
            String fix = String.format(
                Intl.intl(
                    "Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."),
                actionID, minLoad);
            errors.accept(new SimError(SimError.Level.MODERATE, cause, fix));
        }
    }

    private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, OccSourceObj source)
    {
        // Every profile and behavior in the source's distributions is checked, whatever its
        // weight.
        for (OccProfile prof : ((IUrn<OccProfile>) source.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet())
        {
            VehicleShape vs = prof.get(OccProfile.PROP_VEHICLE_SHAPE);
            if (vs == null)
                continue;

            for (Behavior b : ((IUrn<Behavior>) source.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet())
            {
                List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors
                    .apply(vs, b);

                for (Pair<Integer, Integer> action : errorActions)
                {
                    Integer actionID = action.v1;
                    Integer minLoad = action.v2;

                    String cause = String.format(
                        Intl.intl(
                            "Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
                        guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(b.getName()), actionID, minLoad);
                    String fix = String.format(
                        Intl.intl(
                            "Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."),
                        actionID, minLoad);
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, prof, b));
                }
            }
        }
    }

    /**
     * Double-deck elevators need at least four levels, an even number of levels below the
     * discharge pair and above it, equal spacing within every pair, and a connected upper
     * discharge level.
     */
    private static void getDoubleDeckElevatorWarnings(Consumer<? super SimError> errors, MerlinData md,
        Elevator elevator)
    {
        PropValue<Boolean> enabledObj = elevator.getWithDetails(MerlinData.ENABLED);
        boolean enabled = enabledObj.asOption()
            .orElse(true);

        // Only enabled double-deck elevators are checked; ENABLED with no single value counts as
        // enabled.
        if (!enabled || !elevator.isDoubleDeck())
            return;

        ElevatorRoom dischargeRoom = elevator.getDischargeRoom();

        // Levels in the order getDeepMembers returns them; the checks treat this as level order,
        // with the level right after the discharge room as the upper deck of the discharge pair.
        List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
        // Finds the discharge room's position; if it is absent, index ends at rooms.size(), which
        // the assertion rejects.
        int index = 0;
        for (ElevatorRoom room : rooms)
        {
            if (dischargeRoom == room)
                break;
            index++;
        }
        assert index < rooms.size();

        int beforeDischarge = index;
        // Levels below the discharge pair and above it. Example: 6 levels with discharge at index
        // 2 give 2 below and 6 - 2 - 2 = 2 above, both even, so the count passes; discharge at
        // index 5 leaves -1 above.
        int afterDischarge = rooms.size() - index - 2;

        boolean incorrectNumberOfLevels = false;
        // Each failed count rule is reported, and any failure ends the check before the height
        // tests.
        if (rooms.size() < 4)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl("Double-deck elevator has to contain at least 4 levels."),
                Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
            incorrectNumberOfLevels = true;
        }

        if ((beforeDischarge % 2) != 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain an even number of levels under the discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains even number of levels under the discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }

        if (afterDischarge < 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain at least one level above the discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains at least one level above the discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }
        else if ((afterDischarge % 2) != 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain an even number of levels above the upper discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains even number of levels above the upper discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }

        if (incorrectNumberOfLevels)
            return;

        // The height gap of the discharge pair is the reference every other pair must match.
        double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
        double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
        double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;

        // Pairs are (0,1), (2,3) and so on. Passing the count checks makes the size even (below +
        // 2 + above), so rooms.get(i + 1) stays in range. The first gap differing by more than
        // 1e-6 is reported once and ends the loop.
        for (int i = 0; i < rooms.size(); i += 2)
        {
            ElevatorRoom er1 = rooms.get(i);
            ElevatorRoom er2 = rooms.get(i + 1);
            double er1Height = er1.getBounds().getMinZ();
            double er2Height = er2.getBounds().getMinZ();

            double distanceTopToBottom = er2Height - er1Height;
            if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 1e-6))
            {
                errors.accept(new SimError(SimError.Level.CRITICAL,
                    Intl.intl(
                        "Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
                    Intl.intl("Change height of floors to match the requirement."), elevator));
                break;
            }
        }

        // The upper deck of the discharge pair must also connect to a floor.
        if (elevator.getConnectedFloor(rooms.get(index + 1)) == null)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl("Elevator is not connected at its upper discharge floor."),
                Intl.intl(
                    "Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."),
                elevator));
        }
    }

    private static void getOverlappingOccSourceAndObstaclesErrors(Consumer<? super SimError> errors,
        MerlinData md,
        OccSourceObj obj)
    {
        // Candidate obstacles are found from the source's bounding box with a 1e-6 tolerance, then
        // tested exactly against the source model.
        Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md,
            (ITest) new AABoxTest(obj.getBounds(), 1e-6), 1);
        if (blockages.isEmpty())
            return;

        OccSourceObj.ModelRep occSourceModel = obj.getModel();
        // A source with no model gives no warnings.
        if (occSourceModel == null)
            return;

        for (EgressBlockage eb : blockages)
        {
            // Only obstacles that prevent occupant placement matter here.
            if (!eb.getPreventOccPlacement())
                continue;

            NmtSolidUtil.IntersectionResult overlapResult = NmtSolidUtil.testIntersection(eb.getSearchModel(),
                occSourceModel.rep(), occSourceModel.isSolid(), true);

            // A positive intersection always counts. For a non-solid source, a model with faces
            // also counts when the result is TOUCHING_FACE, and one with edges but no faces when
            // the result is MODEL2_EDGE_ADJACENT_MODEL1; solid sources need a positive result.
            BooleanSupplier testResult = () ->
            {
                if (overlapResult.positive)
                    return true;

                if (!occSourceModel.isSolid())
                {
                    if (!occSourceModel.rep()
                        .getFaces()
                        .isEmpty())
                    {
                        return overlapResult == NmtSolidUtil.IntersectionResult.TOUCHING_FACE;
                    }

                    if (!occSourceModel.rep()
                        .getEdges()
                        .isEmpty())
                    {
                        return overlapResult == NmtSolidUtil.IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;
                    }
                }

                return false;
            };

            if (testResult.getAsBoolean())
            {
                String msg;

                var enforceFlowRateUrn = obj.get(OccSourceObj.PROP_ENFORCE_FLOWRATE);
                // The wording depends on one value drawn from the enforce-flow-rate urn with a
                // fresh Random.
                boolean enforceFlowRate = enforceFlowRateUrn.getValue(new Random());

                if (enforceFlowRate)
                {
                    msg = Intl.intl(
                        String.format(
                            "Occupant source enforces flow rate and intersects obstacle %s, which doesn't allow occupants. The source may need to produce some occupants inside the obstacle.",
                            escapeHTML(eb.getName())));
                }
                else
                {
                    msg = Intl.intl(
                        String.format(
                            "Occupant source doesn't enforce flow rate and intersects obstacle %s, which doesn't allow occupants. The source may produce fewer occupants than expected.",
                            escapeHTML(eb.getName())));
                }

                errors.accept(new SimError(SimError.Level.MODERATE, msg,
                    Intl.intl(
                        "Move the obstacle or occupant source bounds so that they do not overlap or uncheck 'Prevent Occupant Placement' on obstacle."),
                    obj, eb));
            }
        }
    }

    /**
     * Builds the validation generator shared in shape by movement groups and movement group
     * templates.
     */
    private static final ErrorAnalysis.ErrorGenerator<OccGroupObj> getOccGroupObjErrorGenerator()
    {
        // Rerun on changes to occupants, behaviors, behavior changes, GotoOccTarget actions, group
        // templates, groups or proxies.
        ErrorAnalysis.IIsDirtyPredicate<OccGroupObj> isDirty = events -> isModified(events, EgressAgent.class) ||
            isModified(events, Behavior.class) ||
            isModified(events, ChangeBehavior.class) ||
            isModified(events, GotoOccTarget.class) ||
            isModified(events, OccGroupTypeObj.class) ||
            isModified(events, OccGroupObj.class) ||
            isModified(events, Proxy.class);

        ErrorAnalysis.IGenerateErrors<OccGroupObj> genErrs = (md, analysis, group, errors) ->
        {
            String disabledLeaderErrorMsg = Intl
                .intl("Movement group leader is disabled.");
            String disabledLeaderFix = Intl.intl("Enable the movement group leader.");

            boolean multipleBehaviors = false;

            PropValue<Boolean> groupEnabledObj = group.getWithDetails(MerlinData.ENABLED);
            // A group with no single ENABLED value counts as enabled.
            boolean groupEnabled = groupEnabledObj.orElse(true);

            if (groupEnabled)
            {
                Behavior b = null;

                // Proxies whose ENABLED value is not uniform are skipped, as are proxies to
                // anything but an occupant.
                for (Proxy p : group.flatten(Proxy.class))
                {
                    PropValue<Boolean> enabled = p.getWithDetails(MerlinData.ENABLED);
                    if (!enabled.isUniform())
                        continue;

                    IMerlinObj obj = p.getObj();
                    if (!(obj instanceof EgressAgent a))
                        continue;

                    // A disabled member is left out of the behavior check, but if it is the
                    // required leader of a movement group (not a template), that is CRITICAL.
                    if (!enabled.get())
                    {
                        if (!(group instanceof OccGroupTypeObj))
                        {
                            if (group.<Boolean> get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
                            {
                                if (group.<EgressAgent> get(OccGroupObj.PROP_GROUP_LEADER) == a)
                                {
                                    errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg,
                                        disabledLeaderFix, group));
                                }
                            }
                        }

                        continue;
                    }

                    // The first enabled member's behavior is the reference; the first member with
                    // a different one is reported once.
                    if (b == null)
                    {
                        b = a.getBehavior();
                    }
                    else if (!multipleBehaviors && a.getBehavior() != b)
                    {
                        String errorMsg = Intl.intl(
                            "Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
                        String fix = Intl.intl("Change the behavior of selected occupants.");
                        errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                        multipleBehaviors = true;
                    }
                }

                if (b != null)
                {
                    // Any ChangeBehavior found by deepFlatten in the shared behavior that may pick
                    // among several behaviors is reported once, naming its parent behavior.
                    Collection<ChangeBehavior> changeBehaviorActions = b.deepFlatten(ChangeBehavior.class);
                    for (ChangeBehavior changeBehavior : changeBehaviorActions)
                    {
                        if (changeBehavior.getAllTargetBehaviors()
                            .size() > 1)
                        {
                            String errorMsg = String.format(
                                Intl.intl(
                                    "Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."),
                                guiUtil.escapeHTML(((Behavior) md.hierarchy.getParent(changeBehavior)).getName()));
                            String fix = Intl.intl("Change the behavior of movement group members.");
                            errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                            break;
                        }
                    }

                    // Members are checked as grouped occupants for the occupant-target rule.
                    getGotoOccTargetErrors(errors, analysis, group, true, b);
                }

                // For movement groups that require a leader, the leader must be set, enabled and
                // among the group's proxies; only the first failing condition is reported.
                if (!(group instanceof OccGroupTypeObj))
                {
                    if (group.<Boolean> get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
                    {
                        EgressAgent leader = group
                            .<EgressAgent> get(OccGroupObj.PROP_GROUP_LEADER);

                        if (leader == null)
                        {
                            String errorMsg = Intl.intl("Movement group leader is not set.");
                            String fix = Intl
                                .intl("Set the movement group leader to one of the movement group members.");
                            errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                        }
                        else if (!leader.isEnabled())
                        {
                            errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg,
                                disabledLeaderFix, group));
                        }
                        else if (group.flatten(Proxy.class)
                            .stream()
                            .noneMatch(p -> p.getObj() == leader))
                        {
                            errors.accept(new SimError(SimError.Level.CRITICAL,
                                Intl.intl("Movement group leader is not a member of the group."),
                                Intl.intl("Select a group member as the leader.")));
                        }
                    }
                }
            }

            // Templates must be able to produce at least one member; this runs even when the
            // template is disabled.
            if (group instanceof OccGroupTypeObj groupType)
            {
                if (groupType.<Boolean> get(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
                {
                    Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData = groupType
                        .<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> get(
                            OccGroupTypeObj.PROP_PROFILE_DATA);

                    // With per-profile data, minimum member counts are summed across profiles
                    // until the total reaches 1. Example: minimums 0 and 0 give 0 and an error; 0
                    // and 1 reach 1 and pass. This branch returns before the template-wide minimum
                    // check.
                    double minTotal = 0d;
                    for (OccProfile prof : profData.keySet())
                    {
                        minTotal += profData.get(prof).prefNumberOfMembers.getMin()
                            .get(Unit.ONE);

                        if (minTotal >= 1d)
                            break;
                    }

                    if (minTotal < 1d)
                    {
                        String errorMsg = OccGroupsPanel.MIN_WARNING;
                        String fix = Intl.intl("Review movement group creation parameters.");
                        errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                    }

                    return;
                }

                // Otherwise the template-wide preferred-size curve must have a minimum of at least
                // 1.
                double min = ((ICurve) groupType
                    .get(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS)).getMin()
                        .get(Unit.ONE);

                if (min < 1d)
                {
                    String errorMsg = OccGroupsPanel.MIN_WARNING;
                    String fix = Intl.intl("Review group creation parameters.");
                    errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                }
            }
        };

        // Groups and templates alike get objects from the OccGroupObj root source cached in
        // s_objSources.
        return new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(OccGroupObj.class), isDirty, genErrs);
    }

	/**
	 * Checks an action's place within its behavior: whether earlier actions let it be reached, and
	 * whether a must-be-last action is last.
	 */
	private static void getBehaviorActionErrors(MerlinData md, IBehaviorAction action, Consumer<? super SimError> errors) {
		// An action outside any behavior is not checked.
		Behavior behavior = (Behavior) md.hierarchy.getParent((IMerlinObj) action);

		if (behavior == null)
			return;

		// first check if actions prior to us can reach us
		int tindex = 0;
		// Walks the actions before this one. A prior ChangeBehavior with a target behavior whose
		// last action is not ResumePrior gives one warning, for its first such target; targets
		// with no actions do not count.
		for (IBehaviorAction baction : behavior.flatten(IBehaviorAction.class)) {
			if (baction == action)
				break;
			else if (baction instanceof ChangeBehavior) {
				ChangeBehavior cb = (ChangeBehavior) baction;
				for (Behavior targetBehavior : cb.getAllTargetBehaviors()) {
					Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
					if (targetLast.isPresent() && !(targetLast.get() instanceof ResumePrior)) {
						errors.accept(new SimError(SimError.Level.MODERATE,
								String.format(
										intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."),
										escapeHTML(action.getName())),
								intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
								action, targetBehavior));
						break;
					}
				}
			}
			// When the action is found the loop breaks before this increment, so tindex ends as
			// the action's position.
			tindex++;
		}

		// check that the action is last if it must be
		if (action.mustBeLast() && tindex != behavior.getMembers().size() - 1) {
			// A must-be-last action anywhere but the final member position is CRITICAL.
			String error = String.format(intl("%s must be last in the behavior list."),
					escapeHTML(action.getName()));
			String fix = String.format(
					intl("Delete %s or drag it until it is the last action in the behavior list."),
					escapeHTML(action.getName()));
			errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, action));
		}
	}

	/**
	 * Returns the behaviors that end with
	 * {@link GotoRooms} to a refuge room setting.
	 *
	 * @param errAnalysis the current {@link ErrorAnalysis}
	 * @return the collection of behaviors
	 */
	private static Collection<Behavior> getRefugeRoomBehaviors(final ErrorAnalysis errAnalysis) {
		// Shared cached list of behaviors whose last action is a GotoRooms with a RefugeFilter.
		return errAnalysis.getSharedValue("REFUGE_ROOM_BEHAVIORS", (md, obj) -> {
			// get behaviors, flatten, and then filter for behaviors that directly
			// target refuge rooms
			return md.behaviors.flatten(Behavior.class).stream().filter(b -> {
				Optional<IBehaviorAction> last = b.getLastAction();
				if (!last.isPresent()) {
					return false;
				}
				if (last.get() instanceof GotoRooms) {
					GotoRooms gotoRooms = (GotoRooms) last.get();
					return isGotoRefugeRoom(gotoRooms);
				} else {
					return false;
				}
			}).collect(Collectors.toList());
		}, (md, events) -> {
			return isModified(events, Behavior.class) || isModified(events, EgressAgent.class)
					|| isModified(events, IEgressOccupiable.class);
		});
	}

	private static boolean isGotoRefugeRoom(GotoRooms rooms) {
		return rooms.getFilter() instanceof RefugeFilter;
	}

	private static void getRefugeRoomSizeWarnings(Consumer<? super SimError> errors, MerlinData md,
			ErrorAnalysis errAnalysis,
			GotoRooms b1Action) {
		// Only refuge GotoRooms actions inside a behavior are checked.
		if (!isGotoRefugeRoom(b1Action)) {
			return;
		}
		Behavior b1 = md.hierarchy.getAncestor(b1Action, Behavior.class);
		if (b1 == null) {
			return;
		}
		Collection<Behavior> refugeRoomBehaviors = getRefugeRoomBehaviors(errAnalysis);

		Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
		try {
			// If the destination cannot be traced, the stack trace is printed and no warning is
			// given.
			b1TargetRooms = b1Action.getDestination().getExitComponents();
		} catch (Exception e) {
			// could not trace destination
			e.printStackTrace();
			return;
		}

		int totalCapacity = 0;
		for (Object o : b1TargetRooms) {
			if (!(o instanceof IEgressOccupiable)) {
				continue;
			}
			IEgressOccupiable room = (IEgressOccupiable) o;

			// Waiting spaces per unit area: the reciprocal of the predefined waiting-space area.
			double density =
					1.0 / PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
			double area = room.getArea().getValue(SIUS.unit(4));

			// Capacity adds KnownFuncs.maxPersons for each occupiable target room; other
			// components are skipped.
			totalCapacity += KnownFuncs.maxPersons(area, density);
		}

		// Counts placed occupants using this behavior; only md.agents is searched.
		int numAgents = md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b1).size();

		// Adds occupants of other refuge behaviors whose targets all lie within this behavior's
		// targets. Example: this behavior targets R1 and R2; one targeting only R1 adds its
		// occupants, one targeting R3 does not.
		for (Behavior b2 : refugeRoomBehaviors) {
			if (b2 == b1) {
				continue;
			}
			GotoRooms b2Action = (GotoRooms) b2.getLastAction().get();
			Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
			try {
				b2TargetRooms = b2Action.getDestination().getExitComponents();
			} catch (Exception e) {
				// could not trace destination
				e.printStackTrace();
				continue;
			}
			if (b2TargetRooms.isEmpty() || !b1TargetRooms.containsAll(b2TargetRooms)) {
				continue;
			}
			numAgents += md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b2).size();
		}

		// Warns, with an empty fix text, when the counted occupants exceed capacity.
		if (numAgents > totalCapacity) {
			String error = String
					.format(intl("Refuge rooms are not large enough for all occupants seeking refuge."));
			String fix = "";
			errors.accept(new SimError(SimError.Level.MODERATE, error, fix, b1Action));
		}
	}

	/**
	 * Ensures that the given occupant profile property is able to hold the specified value.
	 *
	 * @param obj        the object that holds the property value
	 * @param pprop      the property to check
	 * @param value      the value to check
	 * @param errors     the consumer of resulting errors
	 * @param <OccT>     the type of the object being checked
	 * @param <ProfT>    the type of the property value
	 */
	private static <OccT, ProfT> void getValueErrors(
			IMerlinObj obj,
			IProfileProp<OccT, ProfT> pprop,
			ProfT value,
			Consumer<? super SimError> errors) {
		// The object's domain is cast to MerlinData and the property checks the value there.
		pprop.getValueErrors((MerlinData) obj.getDomain(), obj, value, errors);
	}

	/**
	 * Spaces, slashes and backslashes become underscores, so "Queue Path/Node" gives
	 * "Queue_Path_Node".
	 */
	public static String makeValidType(String str) {
		return str.replace(' ', '_').replace('/', '_').replace('\\', '_');
	}

	private static void getAssistedEvacErrors(ErrorAnalysis analysis, IMerlinObj obj,
			OccProfile profile,
			Behavior behavior, Consumer<? super SimError> errors) {
		// Shared per ErrorAnalysis: a map from a behavior and starting AssistState to the error
		// makers its trace produced.
		AssistWarnings assistWarnings =
				analysis.getSharedValue("ASSISTED_EVAC_WARNINGS", (md, key) -> {
					return new AssistWarnings(Collections.synchronizedMap(new HashMap<>()));
				}, (md, events) -> {
					return isModified(events, OccProfile.class) || isModified(events, EgressAgent.class)
							|| isModified(events, OccSourceObj.class)
							|| isModified(events, Behavior.class) || isModified(events, VehicleShape.class);
				});
		// Two profiles with the same assistance facts reuse one traced result for a given
		// behavior.
		Pair<Behavior, AssistState> key = new Pair<>(behavior, new AssistState(profile));
		List<Function<IMerlinObj, SimError>> gens =
				assistWarnings.value().computeIfAbsent(key, p -> {
					List<Function<IMerlinObj, SimError>> errGens = new ArrayList<>();
					// A null behavior yields no error makers.
					if (p.v1 != null) {
						getAssistedEvacErrors(p.v2, p.v1, errGens);
					}
					return errGens;
				});
		for (Function<IMerlinObj, SimError> gen : gens) {
			// Makers take the reported object, so one cached trace serves occupants and sources,
			// with wording suited to each.
			errors.accept(gen.apply(obj));
		}
	}

	/**
	 * Walks the behavior's path from the starting state and adds an error maker for each
	 * assistance problem found.
	 */
	private static void getAssistedEvacErrors(
			final AssistState initState,
			final Behavior behavior,
			final List<Function<IMerlinObj, SimError>> errors) {
		try {
			// initState belongs to the cache key, so the trace works on a copy and leaves the
			// key's facts unchanged.
			final AssistState state = initState.clone();
			behavior.tracePath(bnode -> {
				// A ChangeBehavior or ChangeProfile with more than one target ends the trace
				// through the exception; makers added before that stay in the list.
				if ((bnode.action instanceof ChangeBehavior
						&& ((ChangeBehavior) bnode.action).getAllTargetBehaviors().size() > 1)
						|| (bnode.action instanceof ChangeProfile
								&& ((ChangeProfile) bnode.action).getAllTargetProfiles().size() > 1)) {
					throw new CannotTraceException();
				}

				if (bnode.action instanceof ChangeProfile) {
					ChangeProfile cp = (ChangeProfile) bnode.action;
					// A profile change with no target profiles leaves the state as it is.
					if (cp.getAllTargetProfiles().isEmpty()) {
						return null;
					}
					OccProfile prof = cp.getAllTargetProfiles().iterator().next();
					state.update(prof);
				} else if (bnode.action instanceof ChangeProfileProp) {
					state.update((ChangeProfileProp) bnode.action);
				} else if (bnode.action instanceof RevertProfileProp) {
					state.update((RevertProfileProp) bnode.action);
				} else if (bnode.action instanceof DetachAssistants) {
					// A detach without a preceding wait is CRITICAL; either way the occupant is no
					// longer waiting afterwards.
					if (!state.waitingForOrReceivingAssistance) {
						final String error =
								intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
						final String fix = intl(
								"Add a Wait for Assistance action before the Detach from Assistants action.");
						errors.add(obj -> new SimError(SimError.Level.CRITICAL, error, fix, obj));
					}
					state.waitingForOrReceivingAssistance = false;
				} else if (bnode.action instanceof WaitForAssistance) {
					// A second wait while still waiting is CRITICAL. Otherwise a shape that is not
					// a polygon (-1) is CRITICAL and a vehicle with 0 attachment positions is
					// MODERATE.
					if (state.waitingForOrReceivingAssistance) {
						final String error =
								intl("Assistance doesn't end before another Wait for Assistance action starts.");
						final String fix =
								intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
						errors.add(obj -> new SimError(SimError.Level.CRITICAL, error, fix, obj));
					} else {
						if (state.numVehicleAttachPoints == -1) {
							final String err =
									intl("Occupants must have a polygon shape when they request assistance.");
							final String fix =
									intl(
											"Change shape to a polygon before requesting assistance or do not request assistance "
													+
													"in the occupant's behavior.");
							errors.add(obj -> new SimError(SimError.Level.CRITICAL, err, fix, obj));
						} else if (state.numVehicleAttachPoints == 0) {
							errors.add(obj -> {
								final boolean generatedOccs = obj instanceof OccSourceObj;
								final String err;
								final String fix;
								if (generatedOccs) {
									err =
											intl("Generated occupants do not have any positions defined for attached occupants.");
								} else {
									err =
											intl("Occupant vehicle does not have any positions defined for attached occupants.");
								}
								fix = intl("In vehicle shape, define attached occupant positions.");
								return new SimError(SimError.Level.MODERATE, err, fix, obj);
							});
						}
					}
					state.waitingForOrReceivingAssistance = true;
				} else if (bnode.action instanceof IDestinationAction) {
					// A destination action while assistance is required but not being waited for
					// is MODERATE.
					if (state.requiresAssistance && !state.waitingForOrReceivingAssistance) {
						errors.add(obj -> {
							final boolean generatedOccs = obj instanceof OccSourceObj;
							final String err;
							final String fix;
							if (generatedOccs) {
								err =
										intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
								fix =
										intl("Change behavior or change profile so occupants do not require assistance.");
							} else {
								err =
										intl("Occupant requires assistance to move but does not request assistance through its behavior.");
								fix =
										intl("Change behavior or change profile so occupant does not require assistance.");
							}
							return new SimError(SimError.Level.MODERATE, err, fix, obj);
						});
					}
				}
				return null;
			});
		} catch (CannotTraceException e) {
			// behaviors that branch to several targets are not traced
		}
	}

	/**
	 * What the assistance checks know of an occupant at one point of its behavior. The profile is
	 * kept so that a Reset Profile Property action can restore its values. It is part of a cache
	 * key, so it compares by the three facts only: a reset restores the facts of the profile the
	 * state started with or changed to, so equal facts give equal traces whatever the profile.
	 */
	private static class AssistState implements Cloneable {
		private OccProfile d_profile;
		/**
		 * True from a Wait for Assistance action until the next Detach from Assistants.
		 */
		boolean waitingForOrReceivingAssistance;
		boolean requiresAssistance;
		/** -1 when the shape is not a polygon (no vehicle), else the attached-occupant positions. */
		int numVehicleAttachPoints;

		AssistState(OccProfile profile) { update(profile); }

		/**
		 * A profile change resets both facts from the new profile and makes it the source for
		 * later resets.
		 */
		void update(OccProfile profile) {
			d_profile = profile;
			requiresAssistance = requiresAssistance(profile);
			numVehicleAttachPoints = getNumVehicleAttachPoints(profile.get(OccProfile.PROP_VEHICLE_SHAPE));
		}

		/**
		 * A property change updates only the fact it touches; d_profile stays, so a later reset
		 * returns to the profile's value, not this one.
		 */
		void update(ChangeProfileProp<?> action) {
			IProfileProp<?, ?> prop = action.getProp();
			// The action stores its value under the profile property; the shape's value holds the
			// vehicle shape.
			if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE)
				requiresAssistance = requiresAssistance(action.get(OccProfile.PROP_REQUIRES_ASSISTANCE));
			else if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE)
				numVehicleAttachPoints = getNumVehicleAttachPoints(action.get(OccProfile.PROP_VEHICLE_SHAPE));
		}

		void update(RevertProfileProp<?> action) {
			IProfileProp<?, ?> prop = action.get(RevertProfileProp.PROFILE_PROP);
			if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE)
				requiresAssistance = requiresAssistance(d_profile);
			else if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE)
				numVehicleAttachPoints = getNumVehicleAttachPoints(d_profile.get(OccProfile.PROP_VEHICLE_SHAPE));
		}

		/**
		 * VehicleShape.NONE maps to -1, any other shape to its number of attachment positions.
		 */
		private static int getNumVehicleAttachPoints(VehicleShape shape) {
			return shape == VehicleShape.NONE ? -1 : shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
		}

		@Override
		public AssistState clone() {
			try {
				// Shallow copy; the tracked facts are primitives, and the profile reference is
				// shared.
				return (AssistState) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof AssistState other
					&& waitingForOrReceivingAssistance == other.waitingForOrReceivingAssistance
					&& requiresAssistance == other.requiresAssistance
					&& numVehicleAttachPoints == other.numVehicleAttachPoints;
		}

		@Override
		public int hashCode() {
			return Objects.hash(waitingForOrReceivingAssistance, requiresAssistance, numVehicleAttachPoints);
		}
	}

	private record AssistWarnings(Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value) {}

	/**
	 * Unchecked, so it can be thrown out of the tracePath callback.
	 */
	private static class CannotTraceException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Converts a function that returns a collection of objects into an entry point getter.
	 *
	 * @param getter a function that returns a collection of objects
	 * @return the entry point getter created from the given collection getter
	 */
	private static <T> EntryPoint.Getter<T, EntryPoint.INameGroup> nameGroup(Function<MerlinData, ? extends Collection<?>> getter) {
		// The getter's apply becomes the name group, wrapped as a constant for every object of the
		// type, so the collection is computed whenever the group is asked for, not at
		// registration.
		return new ConstantGetter<>(getter::apply);
	}

	/**
	 * A record holding more than changes counts as modified; one holding only changes counts
	 * unless those changes are exclusive to SELECTION_CHANGED and VISIBILITY.
	 */
	public static boolean isModified(Events events, Class<?> type) {
		IEventRecord<?> rec = events.getEvents(type);
		return rec.isModified() &&
				(!rec.areChangesOnly() || !rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY));
	}

	private static Set<Behavior> getBehaviorsGotoOccTargets(ErrorAnalysis errAnalysis) {
		// Shared identity set of behaviors with some path containing a GotoOccTarget, recomputed
		// when behaviors or behavior changes are modified.
		return errAnalysis.getSharedValue("BEHAVIORS_GO_TO_OCC_TARGETS", (md, obj) -> {
			// gets all behaviors that use GotoOccTarget actions
			return md.behaviors.flatten(Behavior.class).stream()
					.filter(behavior -> behavior.somePathsContain(GotoOccTarget.class))
					.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		}, (md, events) -> {
			return isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class);
		});
	}

	/**
	 * Returns the first value of the given constant urn, or {@code false} if it has no values.
	 *
	 * @param requiresAssistance the urn to check
	 * @return the value the urn represents
	 */
	private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
		// Expects a constant urn; an urn with no values reads as false.
		assert requiresAssistance.isConstant();
		return requiresAssistance.stream().findFirst().orElse(false);
	}

	/**
	 * Tests whether the occupant requires assistance to move, but the occupant doesn't have any
	 * vehicle shape defined in their profile.
	 *
	 * @param prof the profile to test
	 * @return whether the profile requires assistance but no vehicle shapes are defined
	 */
	private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
		return !hasVehicle(prof) && requiresAssistance(prof);
	}

	private static boolean requiresAssistance(OccProfile prof) {
		return requiresAssistance(prof.get(OccProfile.PROP_REQUIRES_ASSISTANCE));
	}

	private static boolean hasVehicle(OccProfile prof) {
		return prof.get(OccProfile.PROP_VEHICLE_SHAPE) != null;
	}

	private static void getGotoOccTargetErrors(Consumer<? super SimError> errors, ErrorAnalysis errAnalysis,
			IMerlinObj source, boolean isInGroup, Behavior behavior) {
		// Only sources or groups that belong to a movement group are checked.
		if (isInGroup) {
			if (getBehaviorsGotoOccTargets(errAnalysis).contains(behavior)) {
				errors.accept(new SimError(
						SimError.Level.MODERATE,
						String.format(intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
						intl("Use a different behavior or change the referenced behavior."),
						source,
						behavior));
			}
		}
	}

	private static void getBadDirectBehaviorErrors(Consumer<? super SimError> errors, IMerlinObj source, Behavior behavior) {
		// A behavior referenced directly must not end with ResumePrior.
		Optional<IBehaviorAction> taction = behavior.getLastAction();
		if (taction.isPresent() && taction.get() instanceof ResumePrior) {
			errors.accept(new SimError(
					SimError.Level.CRITICAL,
					String.format(intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), escapeHTML(MerlinUtil.getName(source))),
					intl("Use a different behavior or change the referenced behavior."),
					source,
					behavior));
		}
	}

	/**
	 * Generates warnings for the given occupant if they're inside a location that prevents occupants from
	 * being placed inside it.
	 *
	 * @param md the current MerlinData instance
	 * @param occLoc the occupant's start location
	 * @param errors the current error list
	 * @param occ the current occupant instance to associate errors with
	 */
	private static void getInsidePreventingBlockageErrors(MerlinData md, OccLocation occLoc,
			Consumer<? super SimError> errors, EgressAgent occ) {
		// With no location or no room there is nothing to check.
		if (occLoc == null || occLoc.room == null)
			return;

		// Candidates come from a point-in-box search around the occupant's point; each is then
		// confirmed with doBlockagesContainPoint.
		Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md,
				new PointInAABoxTest(occLoc.point, 1e-06),
				1);

		for (EgressBlockage blockage : blockages) {
			boolean blocking = GeomUtil.doBlockagesContainPoint(Set.of(blockage), occLoc.point);
			if (blocking) {
				String error =
						String.format(intl("%1$s is placed in a blocking obstacle %2$s."),
								escapeHTML(occ.getName()),
								escapeHTML(blockage.getName()));
				String fix =
						intl(
								"Delete or move to another location, or disable obstacle's 'Prevent Occupant Placement' property.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, occ, blockage));
			}
		}
	}

	/**
	 * Adds errors related to the resolved profile.
	 *
	 * @param obj the object to mark the error for
	 * @param profile the occupant/source profile
	 * @param errors the error list
	 * @param fixProfile the fix message for profile errors
	 */
	private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile,
			Consumer<? super SimError> errors, String fixProfile) {
		if (requiresAssistanceWithNoVehicle(profile)) {
			// Occupants get the general wording; sources and actions get a message naming the
			// profile.
			if (obj instanceof EgressAgent) {
				String error = intl("Only occupants with vehicle shapes can receive assistance.");
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
			} else {
				String error =
						String.format(
								intl("Profile, \"%s\", requires assistance but has no vehicle shape."),
								escapeHTML(profile.getName()));
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
			}
		}
	}

	private static Collection destroyAttractorErrors(MerlinData md, ErrorAnalysis analysis,
			DestroyAttractor obj) {
		List<SimError> errors = new ArrayList<>();
		if (obj.getAttractors().isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, intl("No triggers selected to destroy."),
					intl("Select a trigger template to destroy."), obj));
		}
		return errors;
	}

	private static Collection createAttractorErrors(MerlinData md, ErrorAnalysis analysis,
			CreateAttractor obj) {
		List<SimError> errors = new ArrayList<>();
		// A fixed-location create action needs a room; an empty trigger list is only MODERATE.
		if (obj.getLocation() == CreateAttractor.LocationMode.FIXED_LOCATION && obj.getFixedRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL,
					intl("Trigger create location is not in a room."),
					intl("Move trigger create location to a room."), obj));
		}
		if (obj.getAttractors().isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, intl("No triggers selected to create."),
					intl("Select a trigger template to create."), obj));
		}
		return errors;
	}

	private static Collection changeTagsErrors(MerlinData md, ErrorAnalysis analysis,
			ChangeTags obj) {
		Collection<SimError> errors = Collections.emptyList();
		// Operations that cannot run with no tags need a non-empty tag list.
		if (!obj.get(ChangeTags.OPERATION).tagsCanBeEmpty && obj.get(ChangeTags.TAGS).isEmpty()) {
			errors = lazyAdd(errors,
					new SimError(SimError.Level.CRITICAL, "<html>" + intl("<i>Tags</i> must not be empty."),
							intl("Specify tags in the property panel."), obj));
		}
		return errors;
	}

	private static Collection revertProfilePropErrors(MerlinData md, ErrorAnalysis analysis,
			RevertProfileProp obj) {
		// collect errors. errors is an immutable empty list until an error is added.
		Collection<SimError> errors = Collections.emptyList();

		// check that a property is specified
		if (obj.get(RevertProfileProp.PROFILE_PROP) == null) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					intl("A property must be specified."), intl("Specify a property to change."), obj));
		}

		return errors;
	}

	private static Collection changeProfilePropErrors(MerlinData md, ErrorAnalysis analysis,
			ChangeProfileProp<?> obj) {
		// Actions not yet in a domain are not checked.
		if (obj.getDomain() == null) {
			return List.of();
		}
		List<SimError> errors = new ArrayList<>(2);
		// When the action names a profile property, its stored value is checked against that
		// property's own rules.
		obj.getProfileProp().ifPresent(pprop -> {
			getValueErrors(obj, (IProfileProp) pprop, obj.get(pprop.asProp()), errors::add);
		});
		return errors;
	}

	private static Collection assistOccupantsErrors(MerlinData md, ErrorAnalysis analysis,
			AssistOccupants obj) {
		// collect errors. errors is a new empty list until an error is added.
		ArrayList<SimError> errors = new ArrayList<>();

		// check that rooms are specified if using "rooms" client awareness
		if (obj.get(AssistOccupants.CLIENT_AWARENESS) == ClientAwareness.ROOMS
				&& obj.get(AssistOccupants.ROOMS).isEmpty()) {
			// Only ROOMS client awareness needs the room list.
			errors.add(new SimError(SimError.Level.MODERATE,
					intl("No rooms are specified. Assistant will not be able to assist any clients."),
					intl("Specify rooms for the assistant."), obj));
		}

		return errors;
	}

	private static Collection noGotoOccTargetErrors(MerlinData md, ErrorAnalysis analysis,
			GotoOccTarget obj) {
		// GotoOccTarget has no checks of its own.
		return Collections.emptyList();
	}

	/**
	 * The simulator builds its mesh from enabled rooms only, so an object in a disabled room is
	 * not in a room either.
	 */
	private static boolean isInEnabledRoom(IEgressOccupiable room) {
		return room != null && room.isEnabled();
	}

	private static Collection queuePathNodeErrors(MerlinData md, ErrorAnalysis analysis,
			QueuePathNode obj) {
		Collection<SimError> errors = Collections.emptyList();
		// The simulator leaves a node that is in no room out of its path.
		if (!isInEnabledRoom(obj.getRoom())) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					intl("Queue path node is not in a room."), intl("Move the node to a room."), obj));
		}
		return errors;
	}

	private static Collection queueServiceErrors(MerlinData md, ErrorAnalysis analysis,
			QueueService obj) {
		Collection<SimError> errors = Collections.emptyList();
		// The simulator leaves a service that is in no room out of its queue.
		if (!isInEnabledRoom(obj.getRoom())) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					String.format(intl("%s is not in a room."), escapeHTML(obj.getName())),
					intl("Delete or move to a room."), obj));
		}
		return errors;
	}

	private static Collection occTargetErrors(MerlinData md, ErrorAnalysis analysis,
			OccTarget obj) {
		Collection<SimError> errors = Collections.emptyList();
		// The simulator leaves an enabled target that is in no room out.
		if (obj.isEnabled() && !isInEnabledRoom(obj.getRoom())) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					String.format(intl("%s is not in a room."), escapeHTML(obj.getName())),
					intl("Delete or move to a room."), obj));
		}
		return errors;
	}

	private static Collection attractorErrors(MerlinData md, ErrorAnalysis analysis,
			Attractor obj) {
		Collection<SimError> errors = Collections.emptyList();
		// Disabled placed triggers are not simulated; templates are, for Create Trigger actions.
		if (!obj.isEnabled() && !obj.isTemplate())
			return errors;
		// Only triggers that require a location are checked for an enabled room.
		if (obj.requiresLocation() && !isInEnabledRoom(obj.getRoom())) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					String.format(intl("%s is not in a room."), escapeHTML(obj.getName())),
					intl("Delete or move to a room."), obj));
		}
		// With Rooms awareness and no enabled room, the simulator drops the trigger without a word.
		if (obj.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS
				&& obj.get(Attractor.ROOMS).stream().noneMatch(IEgressOccupiable::isEnabled)) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					intl("No rooms are specified for the trigger's awareness."),
					intl("Specify rooms, or change the trigger's awareness."), obj));
		}
		return errors;
	}

	private static Collection egressCompErrors(MerlinData md, ErrorAnalysis analysis,
			IEgressComp obj) {
		Collection<SimError> errors = Collections.emptyList();
		// A room, stair or ramp with no floor area gives the navigation mesh nothing, so the
		// simulator leaves it out.
		if (obj.isEnabled() && obj instanceof IEgressOccupiable room && room.getArea().getValueNoUnit() <= 0.0) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					String.format(intl("%s has no walkable area."), escapeHTML(MerlinUtil.getName(obj))),
					intl("Delete or redraw the component."), obj));
		}
		return errors;
	}

	private static Collection egressDoorErrors(MerlinData md, ErrorAnalysis analysis,
			EgressDoor obj) {
		Collection<SimError> errors = Collections.emptyList();
		// A door on one room is an exit; a door on none joins nothing, and the simulator leaves it
		// out.
		if (obj.isEnabled() && obj.getRoom1() == null && obj.getRoom2() == null) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					String.format(intl("%s is not connected to any rooms."), escapeHTML(obj.getName())),
					intl("Delete or adjust handles to connect to a room."), obj));
		}
		return errors;
	}

	private static Collection elevatorDoorErrors(MerlinData md, ErrorAnalysis analysis,
			ElevatorDoor obj) {
		Collection<SimError> errors = Collections.emptyList();
		// An enabled elevator door on the elevator room alone would become an exit of the
		// simulation.
		if (obj.isEnabled() && obj.isExit()) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					String.format(intl("Elevator door, %s, is not connected to a room of its floor."), escapeHTML(obj.getName())),
					intl("Connect a room to the elevator door or disable the door."), obj));
		}
		return errors;
	}

	private static Collection blockageErrors(MerlinData md, ErrorAnalysis analysis,
			EgressBlockage obj) {
		Collection<SimError> errors = Collections.emptyList();
		// An obstacle acts only on the rooms it intersects.
		if (obj.getConnections().isEmpty()) {
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
					String.format(intl("%s does not intersect any rooms."), escapeHTML(obj.getName())),
					intl("Delete or move the obstacle to a room."), obj));
		}
		return errors;
	}

	private static Collection gotoWaypointErrors(MerlinData md, ErrorAnalysis analysis,
			GotoWaypoint obj) {
		Collection<SimError> errors = Collections.emptyList();
		// The simulator drops a waypoint that is in no room, so occupants would skip it.
		if (!isInEnabledRoom(obj.getRoom())) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					intl("Waypoint is not in a room."), intl("Move waypoint to a room."), obj));
		}
		return errors;
	}

	private static Collection gotoQueueErrors(MerlinData md, ErrorAnalysis analysis,
			GotoQueue obj) {
		Collection<SimError> errors = Collections.emptyList();
		// Without a queue (queue groups count by their queues) the occupants would wait in an empty
		// queue.
		if (obj.getQueues().isEmpty()) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					intl("No queues are selected."), intl("Specify target queues."), obj));
		}
		return errors;
	}
}
