/*
 * Declares the application's preference keys as typed properties, each pairing a stored key string
 * with a value type and usually a default. They are read and written through the inherited Prefs
 * instance. A separate integer preference records which Version constant the stored settings
 * belong to: getVersion reads it back as an enum constant and updateVersion stamps the newest one.
 * Several defaults are computed when the class is initialised, one of them from an environment
 * variable, so they stay fixed for the life of the process.
 */
package merlin;

import java.awt.Color;
import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.ModelBackup;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Prefs;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * This class contains the preference keys used for app preferences.
 */
@SuppressWarnings("deprecation")
public class MerlinPrefs extends Prefs{

	public static final String SYSTEM_FP = "fp";

	/**Preference versions. The final ordinal is the current version. */
	public enum Version{
		VER_0000,
		VER_0001,
		VER_0002,
		VER_0003,
		VER_0004,
		VER_0005;
		
		/**gets the currently implied version*/
		static Version curr(){return values()[values().length - 1];}
	}

	/**
	 * Defaults to 0, so settings that never stored a version read back as VER_0000.
	 */
	public static final TypedProp<Integer> VERSION = TypedProps.newProp("Pathfinder.version", Version.VER_0000.ordinal());

	public static final TypedProp<String> KEY_UNITSYSTEM_PROP = TypedProps.newProp("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());
	public static final TypedProp<Boolean> BACKUP_AUTOSAVE = TypedProps.newProp("Backup.autosave", true);
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = TypedProps.newProp("Backup.backupOnOpen", true);
	/**
	 * Default is the backup module's autosave period converted to minutes, so the stored number is
	 * a count of minutes.
	 */
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = TypedProps.newProp("Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
	public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = TypedProps.newProp("CHECK_VERSION_STARTUP", true);	
	public static final TypedProp<Boolean> BACKUP_CUSTOMDIR = TypedProps.newProp("Backup.customdir", false);
	public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH = TypedProps.newProp("Backup.customdir.path", "");
	public static final TypedProp<Boolean> BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT = TypedProps.newProp("Backup.writesnapshotsbydefault", true);
	public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE = TypedProps.newProp("listEditorsPromptToSave", true);
	public static final TypedProp<Boolean> KEY_ANNOTATE = TypedProps.newProp("AnnotateFloorNames", false);
	public static final TypedProp<Integer> UNDO_STACK_SIZE = TypedProps.newProp("UndoStackSize", 50);
	/**
	 * Built with RenderProp instead of TypedProps, taking the value type explicitly and four Long
	 * values rather than one default.
	 */
	public static final RenderProp<Long> KEY_RFIXED_MAX_VB_SIZE = new RenderProp<Long>("ModelView.rfixed.maxVBSize", Long.class, 268435456L, 33554432L, 268435456L, 268435456L);

	/**
	 * Default is computed once, during class initialisation, by getDefaultLicenseDir.
	 */
	public static final TypedProp<String> KEY_LICENSEDIR_PROP = TypedProps.newProp("LicenseDir", getDefaultLicenseDir());
	public static final TypedProp<String> KEY_LICENSESERVER_PROP = TypedProps.newProp("LicenseServer", "");
	public static final TypedProp<String> KEY_LICENSESERVERPWD_PROP = TypedProps.newProp("LicenseServerPwd", "");

	public static final TypedProp<String> LastScreenShotAbsoluteProp = TypedProps.newProp("File.lastAbs.ScreenShot", "");
	public static final TypedProp<Integer> LastScreenShotWidth = TypedProps.newProp("File.screenShot.width", 1024);
	public static final TypedProp<Integer> LastScreenShotHeight = TypedProps.newProp("File.screenShot.height", 768);
	public static final TypedProp<Boolean> LastScreenShotPyroButton = TypedProps.newProp("File.screenShot.pyroButton", true);
	public static final TypedProp<Boolean> POVScreenShotPOVFile = TypedProps.newProp("File.screenShot.POVFile", false);
	public static final TypedProp<Boolean> POVScreenShotAntiAlias = TypedProps.newProp("File.screenShot.AntiAlias", true);
	public static final TypedProp<Boolean> POVScreenShotShadows = TypedProps.newProp("File.screenShot.Shadows", true);

	public static final TypedProp<Boolean> ShowCustomProfilesWarning = TypedProps.newProp("ProfilesPanel.showProfilesWarning", true);
	public static final TypedProp<Boolean> ShowGuidesProp = TypedProps.newProp("ModelView.showGuides", true);
	public static final TypedProp<Boolean> ShowSystemMouseProp = TypedProps.newProp("ModelView.showSystemMouse", true);

	public static final TypedProp<Boolean> ShowTexturesProp3d = TypedProps.newProp("ModelView.3d.showTextures", true);
	public static final TypedProp<Boolean> ShowOutlinesProp3d = TypedProps.newProp("ModelView.3d.showOutlines", true);
	public static final TypedProp<Boolean> DrawWireframeProp3d = TypedProps.newProp("ModelView.3d.drawWireframe", false);
	public static final TypedProp<Boolean> UseSmoothLightingProp3d = TypedProps.newProp("ModelView.3d.useSmoothLighting", true);

	public static final TypedProp<Boolean> ShowTexturesProp2d = TypedProps.newProp("ModelView.2d.showTextures", true);
	public static final TypedProp<Boolean> ShowOutlinesProp2d = TypedProps.newProp("ModelView.2d.showOutlines", true);
	public static final TypedProp<Boolean> DrawWireframeProp2d = TypedProps.newProp("ModelView.2d.drawWireframe", false);
	public static final TypedProp<Boolean> UseSmoothLightingProp2d = TypedProps.newProp("ModelView.2d.useSmoothLighting", false);

	public static final TypedProp<Integer> ColorRoomsByProp = TypedProps.newProp("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);
	public static final TypedProp<String> ColorOccTargtesByProp = TypedProps.newProp("ModelView.colorOccTargetsBy", MerlinDispProps.ColorOccTargetsBy.DEFAULT.name());

	public static final TypedProp<Boolean> SHOW_OCCTARGET_RESERVATION_MSG = TypedProps.newProp("Remember.ShowOccTargetReservationMsg", true);

	/**
	 * These are still declared but deprecated; the class-level deprecation suppression covers any
	 * references to them inside this class.
	 */
	@Deprecated public static final TypedProp<Boolean> SCENE_SHADERS = TypedProps.newProp("ModelView.scene.shaders", true);
	@Deprecated public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING = TypedProps.newProp("ModelView.scene.anisotropicFilter", 4.0d);
	@Deprecated public static final TypedProp<Integer> SCENE_MULTISAMPLES = TypedProps.newProp("ModelView.scene.multisamples", 4);

	public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = TypedProps.newProp("Results.openThroughSocket", true);

	public static final TypedProp<Double> DISPLAY_EDGE_ERROR = TypedProps.newProp("Display.edgeError", 0.01d);
	public static final TypedProp<Double> DISPLAY_FACE_ERROR = TypedProps.newProp("Display.faceError", 0.1d);

	public static final TypedProp<Color> FLOOR_CULL_COLOR = TypedProps.newProp("Display.floorCullColor", Color.class, Color.BLUE);

	/**
	 * Created from a type alone, with no default value, unlike most keys here.
	 */
	public static final TypedProp<String> OPEN_DIR_PREF = TypedProps.newProp("LastDir.Open", String.class);

	public static final TypedProp<String> LIB_DLG_LAST_LIB = TypedProps.newProp("LastLib.LibraryDlg", String.class);
	/**
	 * Default directory is obtained from MerlinApp once, when this class is initialised, using the
	 * application name from Version.
	 */
	public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = TypedProps.newProp("LastDir.LibraryDlg", MerlinApp.getAppDataDir(merlin.Version.NAME));

	public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF = TypedProps.newProp("LastDir.AvatarImport", String.class);

	public static final TypedProp<Boolean> MESH_OPTIMIZATION = TypedProps.newProp("Mesh.optimize", true);

	public static final TypedProp<Boolean> SKIP_UPDATE = TypedProps.newProp("Update.skip", false);
	public static final TypedProp<String> SKIP_UPDATE_VERSION = TypedProps.newProp("Update.skipVersion", "");

	/**
	 * Whether the GL transfers data to the results.
	 */
	public static final TypedProp<Boolean> GL_TRANSFER_TO_RESULTS = TypedProps.newProp("gl.TransferToResults", true);

	/**
	 * Static methods are not overridden, so this is a separate one-argument entry point that
	 * passes MerlinPrefs.class to the two-argument Prefs version.
	 */
	public static void loadSafeModeProps(IPropertySet target){
		Prefs.loadSafeModeProps(MerlinPrefs.class, target);
	}

	/**
	 * Joins the ALLUSERSPROFILE environment value with fixed folder names using the platform
	 * separator. With the variable set to X, the result is X followed by the Application Data,
	 * app-name and license folders. If the variable is unset, getenv returns null and the string
	 * concatenation starts with the text "null".
	 */
	private static String getDefaultLicenseDir() {
		String dirSep = File.separator;

		String programData = System.getenv("ALLUSERSPROFILE");

		return programData + dirSep + "Application Data" + dirSep + "Pathfinder" + dirSep + "license";
	}

	public static Version getVersion(){
		int ver = instance().getInt(VERSION);

		// Any stored number outside the enum's range falls back to VER_0000; with six constants, a
		// stored 3 gives VER_0003 while 7 or -1 gives VER_0000.
		return ver < Version.values().length && ver >= 0 ?
				Version.values()[ver] : Version.VER_0000;
	}

	public static void updateVersion(){
		// Writes the last constant's ordinal, 5 with the current six constants, marking the stored
		// settings as up to date.
		instance().set(VERSION, Version.curr().ordinal());
	}

}
