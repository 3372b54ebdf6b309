package merlin;

import java.awt.Font;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import merlin.gui.guiUtil;
import thunderheadeng.util.Pair;

/**
 * Holds per-class entry points and their functions, plus the icons and fonts that tree views
 * share. All of them are static, so they are set up once, when the class is first used.
 */
public class EntryPointFactory {

	/**
	 * Kinds of functions an entry point can supply for a handled type.
	 * The TV_ entries are the tree view functions.
	 */
	private enum FuncType {
		/**
		 * Each constant, paired with a handled class, forms one key into s_funcs. The same class
		 * can therefore register a separate function for every kind.
		 */
		GetDeletionErr,
		GetConflict,
		Grouping,
		IsAutoDeleteGroup,
		IsDelUndoable,
		DomainRequiredType,
		IsVisible,
		SetVisible,
		GetCompositeRoot,
		GetNameGenerator,
		GetUniqueNameGroup,
		IsIndexed,
		IsMovable,
		ShowBounds,
		TypeString,
		CategoryName,
		GetNameFormatRules,
		CanShowInReferencingLists,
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
	 * <p>Functions keyed by handled class and FuncType, kept in insertion order.</p>
	 */
	private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();

	/**
	 * This map is keyed by FuncType alone, so it holds at most one function per kind and keeps no
	 * insertion order.
	 */
	private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();

	/**
	 * Every icon below is loaded while the class initializes. If one load throws, the class fails
	 * to initialize and none of these fields become usable.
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
	 * This icon is null rather than an empty image, so any code that uses it must accept a null
	 * Icon.
	 */
	public static final Icon blankIcon = null;
	public static final Icon behaviorIcon  = guiUtil.loadMerlinIcon("script16.png", 16);
	public static final Icon gotoIcon  = guiUtil.loadMerlinIcon("flag16.png", 16);
	public static final Icon attractorIcon  = guiUtil.loadMerlinIcon("attractor16.png", 16);
	/**
	 * Static fields initialize in textual order. attractorIcon must stay declared above this line,
	 * or getManagerIcon would receive null.
	 */
	public static final Icon attractorGroupIcon  = getManagerIcon(attractorIcon);
	public static final Icon abandonOccTargetsIcon  = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
	public static final Icon occTargetIcon  = guiUtil.loadMerlinIcon("occloc16.png", 16);
	/**
	 * These aliases share the instance of the icon they name. That icon must be declared first, or
	 * the alias is null.
	 */
	public static final Icon gotoOccTargetIcon   = occTargetIcon;
	public static final Icon gotoOccIcon = occupantIcon;
	public static final Icon gotoCurrentAttractorIcon  = attractorIcon;
	/**
	 * occTargetIcon must be declared above this line for the same initialization-order reason.
	 */
	public static final Icon occTargetGroupIcon  = getManagerIcon(occTargetIcon);
	public static final Icon waitIcon  = guiUtil.loadMerlinIcon("clock16.png", 16);
	/**
	 * waitUntilEndIcon is the same instance as waitIcon, so it must stay below waitIcon.
	 */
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
	public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
	/**
	 * blockageIcon must be declared above this line, or getManagerIcon receives null.
	 */
	public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);

	public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
	public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);
	public static final Icon scenariosIcon = guiUtil.loadMerlinIcon("composite16_4.png", 16);

	// Fonts
	private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

	/**
	 * As a static final field with no initializer, it must be assigned exactly once during class
	 * initialization.
	 */
	private static final Map<Class, ErrorAnalysis.IObjectSource> s_objSources;
}
