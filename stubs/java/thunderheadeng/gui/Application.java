/*
 * Replacement of the maker's library class thunderheadeng.gui.Application, written from the
 * project's calls (merlin.MerlinApp and inferno.test.Run extend it).
 */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.TeciProps;

/**
 * Base class of a desktop program: the running instance, its preferences (kept in a file in the
 * program's app-data folder), its native libraries and its hidden main frame.
 */
public class Application {

	private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

	/** Name of the file, in the app-data folder, that holds the preferences. */
	private static final String PREFS_FILE = "preferences.ser";

	/** Preference key of the chosen look and feel (also written by the project). */
	private static final String THEME_PREF = "Theme.LaFPackageName";

	private static Application s_app;

	private final String d_name;
	private final String[] d_args;
	private final JFrame d_mainFrame;
	private final List<JFrame> d_frames = new ArrayList<>();
	private final ResourcePaths d_resourcePaths = new ResourcePaths();
	private String d_installDir;
	private int d_waitCount;

	protected TeciProps d_props;

	/**
	 * Directories searched for the program's resources. Nothing here looks a resource up through
	 * them, so they are not kept.
	 */
	public static class ResourcePaths {
		public void addDir(String dir) {
		}
	}

	/**
	 * Headless start: registers the instance only. The caller sets up logging, preferences and
	 * libraries itself.
	 */
	public Application(String name, String[] args, URL splash) {
		s_app = this;
		d_name = name;
		d_args = (args != null) ? args : new String[0];
		d_mainFrame = null;
	}

	/**
	 * GUI start: registers the instance, starts logging, reads the preferences, applies the stored
	 * look and feel, loads the native libraries and creates the hidden main frame. The splash
	 * image is not shown.
	 */
	public Application(String name, String[] args, URL splash, int closeOperation) {
		s_app = this;
		d_name = name;
		d_args = (args != null) ? args : new String[0];

		TeciLogging.init();
		readPreferences();

		for (Map.Entry<Object,Object> e : d_props.entrySet()) {
			if (THEME_PREF.equals(e.getKey()) && (e.getValue() instanceof String)) {
				ThemeChooserMenu.updateUIKeys((String)e.getValue());
			}
		}

		loadLibraries();

		d_mainFrame = new JFrame(name);
		// With EXIT_ON_CLOSE, closing the main frame quits through quit, as File > Exit does, so
		// that a program's own quit (asking to save first, or to cancel) runs.
		d_mainFrame.setDefaultCloseOperation((closeOperation == JFrame.EXIT_ON_CLOSE) ? JFrame.DO_NOTHING_ON_CLOSE : closeOperation);
		if (closeOperation == JFrame.EXIT_ON_CLOSE) {
			d_mainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					quit(true);
				}
			});
		}
		d_mainFrame.setJMenuBar(createMenuBar());
		d_frames.add(d_mainFrame);
	}

	public static Application getApp() {
		return s_app;
	}

	/** Development mode is set with the system property "dev". */
	public static boolean isDev() {
		return System.getProperty("dev") != null;
	}

	/** The folder of the program's own data: %APPDATA%\name on Windows, ~/.name elsewhere. */
	public static String getAppDataDir(String name) {
		String appData = System.getenv("APPDATA");
		if (appData != null) {
			return new File(appData, name).getPath();
		}
		return new File(System.getProperty("user.home"), "." + name).getPath();
	}

	public String getAppDataDir() {
		return getAppDataDir(d_name);
	}

	/** Reads the preferences stored for the named program; fails when there are none. */
	public static TeciProps loadPreferences(String name) throws IOException {
		File file = new File(getAppDataDir(name), PREFS_FILE);
		TeciProps props = new TeciProps();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Map<?,?> map = (Map<?,?>)in.readObject();
			for (Map.Entry<?,?> e : map.entrySet()) {
				props.put(e.getKey(), e.getValue());
			}
		}
		catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Unreadable preferences: " + file, e);
		}
		return props;
	}

	/** Loads the preferences into d_props; empty when there are none. */
	public void readPreferences() {
		try {
			d_props = loadPreferences(d_name);
		}
		catch (IOException e) {
			LOGGER.log(Level.INFO, "No preferences read, using defaults: " + e.getMessage());
			d_props = new TeciProps();
		}
		if (hasArg("-safemode")) {
			loadSafeModeProps(d_props);
		}
	}

	/** Resets the preferences that may keep the program from starting; the base has none. */
	protected void loadSafeModeProps(TeciProps props) {
	}

	/** Copies the program's state into the preferences and writes them. */
	public void savePreferences() {
		savePrefsToDisk();
	}

	/** Writes the preferences to the app-data folder. Values that can't be serialized are skipped. */
	public void savePrefsToDisk() {
		File dir = new File(getAppDataDir());
		dir.mkdirs();
		Map<Object,Object> map = new LinkedHashMap<>();
		for (Map.Entry<Object,Object> e : d_props.entrySet()) {
			if ((e.getKey() instanceof Serializable) && (e.getValue() instanceof Serializable)) {
				map.put(e.getKey(), e.getValue());
			}
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, PREFS_FILE)))) {
			out.writeObject(map);
		}
		catch (NotSerializableException e) {
			LOGGER.log(Level.WARNING, "Preference value not saved: " + e.getMessage());
		}
		catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Could not save preferences", e);
		}
	}

	public TeciProps getPrefs() {
		return d_props;
	}

	public void setPreference(String key, String value) {
		d_props.put(key, value);
	}

	/** Loads the program's native libraries; a subclass names them with loadLib. */
	protected void loadLibraries() {
	}

	public void loadLib(String name) {
		System.loadLibrary(name);
	}

	private boolean hasArg(String arg) {
		for (String a : d_args) {
			if (arg.equals(a)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the folder holds the installed program. */
	public boolean isInstallFolder(File folder) {
		return isInstallFolderDefault(folder);
	}

	/** An install folder holds the program's "lib" folder. */
	public boolean isInstallFolderDefault(File folder) {
		return new File(folder, "lib").isDirectory();
	}

	/**
	 * The folder the program is installed in: the first of the working folder and the two folders
	 * above the program's code (e.g. the folder of a jar's "lib" folder) that isInstallFolder
	 * accepts, else the working folder.
	 */
	public String getInstallDir() {
		if (d_installDir == null) {
			List<File> candidates = new ArrayList<>();
			File work = new File(System.getProperty("user.dir")).getAbsoluteFile();
			candidates.add(work);
			try {
				File code = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
				for (File f = code.getParentFile(); (f != null) && (f.getParentFile() != null) && (candidates.size() < 3);
						f = f.getParentFile()) {
					candidates.add(f);
				}
			}
			catch (URISyntaxException | NullPointerException | SecurityException e) {
				// the code's location is unknown: only the working folder is tried
			}
			d_installDir = work.getPath();
			for (File f : candidates) {
				if (isInstallFolder(f)) {
					d_installDir = f.getPath();
					break;
				}
			}
		}
		return d_installDir;
	}

	public ResourcePaths getResourcePaths() {
		return d_resourcePaths;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	/** Registers another top-level frame of the program. */
	public void addFrame(JFrame frame) {
		d_frames.add(frame);
	}

	/** The program's frame that has the focus, else the main frame. */
	public JFrame getActiveFrame() {
		for (JFrame f : d_frames) {
			if (f.isActive()) {
				return f;
			}
		}
		return d_mainFrame;
	}

	/** The menu bar given to the main frame. */
	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	/** Toolbars of the main window that hold the view selectors; they need nothing more here. */
	public void registerHorizontalViewToolbar(JPanel toolbar) {
	}

	public RenderComponent.ContextRequest getDefaultOpenGLContextRequest(IRenderSurface.Version minVersion) {
		return new RenderComponent.ContextRequest(minVersion);
	}

	public void beginWaitCursor() {
		if ((d_waitCount++ == 0) && (d_mainFrame != null)) {
			d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void endWaitCursor() {
		if ((d_waitCount > 0) && (--d_waitCount == 0) && (d_mainFrame != null)) {
			d_mainFrame.setCursor(Cursor.getDefaultCursor());
		}
	}

	public void error(String title, String msg) {
		LOGGER.log(Level.SEVERE, title + ": " + msg);
		if (d_mainFrame != null) {
			JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves the preferences, closes the program's windows and exits. */
	public void quit(boolean allowCancel) {
		savePreferences();
		for (Window w : Frame.getWindows()) {
			w.dispose();
		}
		System.exit(0);
	}
}
