/*
 * Builds the main application window around one shared MerlinData model: a tree view and a 3D
 * ModelView side by side in a split pane, plus a toolbar, a menu bar and context menus wired to
 * static UIHook actions. The GUI constructor lays out the Swing components, then stores a
 * d_finishInit callback that the ModelView's resource-init listener fetches once rendering
 * resources are ready. That callback checks the license, checks for updates, scans the material
 * and animation databases, loads hotkeys and opens any file named on the command line. A
 * no-argument constructor builds only the model and preferences and leaves every view field null.
 * Static helpers reach the running instance through getApp to change preferences and fire change
 * events on the model, and quitting runs as an AMerlinOp that asks about running simulations and
 * unsaved changes before the base class shuts down.
 */
package merlin;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import common.Flags;
import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.AddOccTargetsFromOccs;
import merlin.actions.AddOccsFromOccTargets;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.AlignBlockageNormalAction;
import merlin.actions.Behemoth;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.ClearLicensesAction;
import merlin.actions.ClearSelection;
import merlin.actions.CloseGapsAction;
import merlin.actions.ConvertToAttractorTemplate;
import merlin.actions.ConvertToBlockage;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditMonteCarlo;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportIfc;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.FindAdvancedAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.MergeImportedGeomAction;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.MonteCarloResults;
import merlin.actions.New;
import merlin.actions.NewAttractorTemplateObject;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewQueueObject;
import merlin.actions.NewSeeds;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.OrientOnAction;
import merlin.actions.PrioritizeOccTargetOnDist;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RandomizeOrientAction;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RemoveImportedUVAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.ReversePathAction;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectConnectedObjs;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectNonGroupDescendants;
import merlin.actions.SelectReferencing;
import merlin.actions.SelectSubitems;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetGroupLeaderAction;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.ShowOverridingScenarios;
import merlin.actions.ShowReferencingObjects;
import merlin.actions.ShowTaggedObjects;
import merlin.actions.SimplifyGeomAction;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteScenarios;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.actions.views.AddSectionBoxOp;
import merlin.actions.views.CreateSectionOp;
import merlin.actions.views.DuplicateViewOp;
import merlin.actions.views.EnableSectionBoxesOp;
import merlin.actions.views.NewViewOp;
import merlin.actions.views.ResetSectionBoxOp;
import merlin.actions.views.SaveViewpoint;
import merlin.actions.views.SetActiveViewOp;
import merlin.actions.views.ShowSectionBoxesOp;
import merlin.actions.views.ShowViewpoint;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.ScenarioComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.framework.property.IFormatValue;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.WebUrls;
import thunderheadeng.util.stat.ICurve;

/**
 * Inherits the main frame, the preference store (d_props and getPrefs), the resource path list and
 * the static getApp lookup from Application; the members below add the model, the views and the
 * menus on top of those.
 */
public class MerlinApp extends Application {

    private static final Logger LOGGER = Logger.getLogger(MerlinApp.class.getSimpleName());

    /**
     * Lowest OpenGL context version the 3D view asks for; getDefaultOpenGLContextRequest passes it
     * to the base class.
     */
    public static final IRenderSurface.Version GL_MIN_VERSION = new IRenderSurface.Version(3, 2, 0);

    /**
     * The one model the whole window edits; the undo lists, the observers, the views and the title
     * updater are all constructed on this same instance.
     */
    private final MerlinData d_data;
    /**
     * Filled from d_props at construction and written back to d_props in savePreferences, so color
     * choices persist through the normal preference save.
     */
    private final MerlinColors d_colorMgr;
    private final TreeView d_tv;
    private final ModelView d_mv;
    private final RecentFilesAction d_recentFilesAction;
    private final Undo.StackSizePrefObserver d_undoStackSize;
    private final Undo.RecentUndosAction d_recentUndosAction;      //recent undo list
    private final Undo.RecentRedosAction d_recentRedosAction;
    private final RunInferno.ScenarioRunObserver d_scenarioRunObserver;
    /**
     * Exposed through getErrors and, for code without an app reference, through the static
     * getGlobalErrors.
     */
    private final ErrorAnalysis d_errorAnalysis;
    /**
     * Registered as an observer of the model's events at the end of the GUI constructor; the
     * no-argument constructor never registers it.
     */
    private final TitleUpdater d_titleUpdater = new TitleUpdater();
    /**
     * Deferred second stage of startup. It is assigned at the end of the GUI constructor, handed
     * out by the supplier given to the ModelView resource-init listener, and reset to null as its
     * first step, so it runs at most once. It stays null in the no-argument constructor.
     */
    private Runnable d_finishInit;

    /**
     * Null in the no-argument constructor, like d_tv and d_mv.
     */
    private final JToolBar d_toolbar;

    public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";

    /**
     * Implemented in native code: the GUI constructor passes the install dir once, and
     * initResourcePaths passes each resource dir in the same order it adds them on the Java side.
     */
    private static native void setNativeInstallDir(String installDir);
    private static native void addNativeResourceDir(String dir);


    /**
     * GUI constructor, run on the Swing event thread from main. The order matters: formatters and
     * resource paths come first, the look and feel is settled before any component is built, the
     * model exists before the objects that observe it, and the menu bar is built only after d_mv
     * because the View menu comes from the model view.
     */
    public MerlinApp(String[] cmdLineArgs) {

        super("Pathfinder", cmdLineArgs, MerlinApp.class.getResource("pathfinder-splash.png"),
                JFrame.EXIT_ON_CLOSE);


        // Registered before any component is built, so property panels and dialogs format model
        // objects and vector values from the start.
        registerDefaultValueFormatters();

        initResourcePaths();

        // Forces heavyweight popups and tooltips; lightweight ones are painted inside the Swing
        // layer and can be covered by heavyweight native components such as the 3D render surface.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Tooltips stay up for 20000 ms, that is 20 seconds, instead of the Swing default.
        ToolTipManager.sharedInstance().setDismissDelay(20000);
        
        // A backslash is appended so the native side receives the install dir with a trailing
        // separator.
        setNativeInstallDir(getInstallDir() + "\\");

        // Base title; TitleUpdater replaces it on every model event with the same text followed by
        // " - " and the file name.
        getMainFrame().setTitle("Pathfinder 2026.2.0715");

        // Crash reporting is installed only outside dev mode; the handler and the extra log
        // parameters come from CrashHandler and AdditionalLogParams.
        if (!isDev()) {
            CrashCatcher.install("Pathfinder",
                          "2026.2.0715",
                          CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE, JFrame.EXIT_ON_CLOSE);
        }

        try {
            // Preference sets whose VERSION is 4 or lower are switched to the FlatLaf light theme:
            // the look and feel is set, theme UI keys refreshed, the existing frame tree updated,
            // and the class name stored under the theme preference key. Any exception is logged as
            // SEVERE and startup continues with whatever look and feel is active.
            if( (int)getPrefs().get(MerlinPrefs.VERSION) <= 4 ) {
                LOGGER.log(Level.INFO, "Changing theme to default Light theme");
                UIManager.setLookAndFeel(FlatLightLaf.class.getName());
                ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
                FlatLaf.updateUI();
                SwingUtilities.updateComponentTreeUI(getMainFrame());
                setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
            }
            
        } catch( Exception e ) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
        
        try{
            // Supplies a 16x16 and a 40x40 icon so the platform can pick a size; a missing
            // resource or read error only prints the stack trace and the frame keeps its default
            // icon.
            getMainFrame().setIconImages(Arrays.asList(
                    new BufferedImage[]{ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_16x16.png")),
                        ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_40x40.png"))}));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        d_colorMgr = new MerlinColors();
        d_colorMgr.load(d_props);

        d_data = new MerlinData(true);

        // Only an exact match with the English system's name selects English units; a missing
        // preference or any other value starts the model in SI.
        String unitSystemPref = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
        if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName())) {
           d_data.setInitialUnitSystem(EnglishUS.getInstance());
        }
        else{
            d_data.setInitialUnitSystem(SIUS.getInstance());
        }

        // The undo lists, the scenario run observer and the error analysis are all built on d_data
        // before any view, so the views are created against a model that already has its
        // observers.
        d_recentFilesAction = new RecentFilesAction(d_data,d_props);
        d_undoStackSize = new Undo.StackSizePrefObserver(this);
        d_recentUndosAction = new Undo.RecentUndosAction(d_data);
        d_recentRedosAction = new Undo.RecentRedosAction(d_data);
        d_scenarioRunObserver = new RunInferno.ScenarioRunObserver(d_data);
        d_errorAnalysis = new ErrorAnalysis(d_data, true);

        // Built before the ModelView; it only needs d_data and the static action hooks.
        d_toolbar = createMainToolbar();

        d_mv = new ModelView(d_data,d_colorMgr);
        

        // The first supplier reads d_finishInit lazily, so the callback assigned at the end of
        // this constructor is what the listener gets once resources are ready; the assert fires if
        // it is asked for before that assignment or after the callback has already cleared it. The
        // second callback receives replacement preferences and applies them through an op.
        d_mv.addResourceInitListener(RenderPrefs.getResourceInitHandler(this, () -> {
            assert (d_finishInit!=null);
            return d_finishInit;
        }, (prefs) -> {
            // setPrefs and the disk write run while holding the model's write lock, so no other op
            // sees the preferences half replaced.
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    setPrefs(prefs);
                    app.savePrefsToDisk();
                }
            });
            UIHook.run(getActiveFrame(), null, op, 20);
        }));

        d_tv = new TreeView(d_data);

        JScrollPane tvSP = new JScrollPane(d_tv);
        // The horizontal scroll bar is always shown, so its appearance never changes the height
        // left for the tree.
        tvSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setName("MerlinApp.treePanel");

        // wrap the scenario and floor combo boxes in their own panel
        JPanel northPanel = new JPanel(new BorderLayout());        
        {
            // Stacks the scenario row on top, a separator in the middle and the floor row below.
            JPanel actives = new JPanel(new BorderLayout());

            // scenario panel
            final JPanel scenarioPanel = new JPanel(new GridBagLayout());
            {
                JToolBar tb = new JToolBar();
                tb.setFloatable(false);

                ScenarioComboBox combo = new ScenarioComboBox(d_data, true);
                // Keeps the scenario combo at least 35 pixels wide when the tree panel is
                // narrowed.
                combo.setMinimumSize(new java.awt.Dimension(35, combo.getHeight()));
                tb.add(combo);
                // Puts the scenario editor action next to the combo in the same toolbar.
                tb.add(EditObjects.UI_HOOK_SCENARIOS);
                Utils.noToolBarFocus(tb);

                GridBagHelper gb = new GridBagHelper(scenarioPanel);
                gb.addBorder(1,6,1,0);
                // The tooltip is HTML so the <br> splits its text over two lines.
                gb.addRow(guiUtil.lbl(Intl.intl("Scenario:"), 
                        "<html>" + Intl.intl("Sets the active scenario. Properties that are customized in the active scenario<br>"
                                + "are marked with the active scenario's color in the Property Panel and in dialogs.")), 
                        tb, 1.0);

            }
            registerHorizontalViewToolbar(scenarioPanel);

            // floor panel
            JPanel floorPanel = new JPanel(new GridBagLayout());
            {
                JToolBar tb = new JToolBar();
                tb.setFloatable(false);
                tb.add(new FloorComboBox(d_data));
                Utils.noToolBarFocus(tb);

                GridBagHelper gb = new GridBagHelper(floorPanel);
                gb.add(Intl.intl("Floor:"), tb, 1.0);
                // Copies the scenario row's border so both rows are inset the same way.
                floorPanel.setBorder(scenarioPanel.getBorder());
            }
            registerHorizontalViewToolbar(floorPanel);

            actives.add(scenarioPanel, BorderLayout.NORTH);
            actives.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
            actives.add(floorPanel, BorderLayout.SOUTH);
            
            // Tree toolbar: auto-expand toggle, then collapse-all and expand-all, taken from the
            // tree view itself.
            JToolBar tbTree = new JToolBar(SwingConstants.HORIZONTAL);
            tbTree.add( d_tv.getAutoExpandButton() );
            tbTree.addSeparator();
            tbTree.add( d_tv.getCollapseAllButton() );
            tbTree.add( d_tv.getExpandAllButton() );
            tbTree.setFloatable(false);
            Utils.noToolBarFocus(tbTree);
            northPanel.add(actives, BorderLayout.NORTH);
            northPanel.add(tbTree, BorderLayout.SOUTH);
        }

        treePanel.add( northPanel, BorderLayout.NORTH);
        treePanel.add( tvSP, BorderLayout.CENTER);

        // Must come after d_mv is created, because the View menu is taken from the model view.
        createMainMenuBar();

        Component panel3d = d_mv.getMainPanel();
        JFrame frm = getMainFrame();
        Container pane = frm.getContentPane();

        JPanel panel3dCont = new JPanel(new BorderLayout());
        panel3dCont.setName("MerlinApp.panel3dCont");
        panel3dCont.add(panel3d, BorderLayout.CENTER);

        // Tree on the left, 3D view on the right, with continuous layout while dragging; the
        // divider starts 200 pixels from the left and is 9 pixels wide.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
        splitPane.setName("MerlinApp.splitPane");
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(9);

        pane.add(d_toolbar, BorderLayout.NORTH);
        pane.add(splitPane, BorderLayout.CENTER);

        // Every event on the model rebuilds the frame title, so file name and modified marker
        // follow opens, saves and edits.
        d_data.getEvents().addObserver(d_titleUpdater);


        // Runs once the 3D resources are initialized, in this order: license check, startup update
        // check, database scans, hotkeys, context-menu bindings on the 3D panel, and finally the
        // command-line file.
        d_finishInit = () -> {
            // Cleared first so a second request from the resource-init supplier trips its assert
            // instead of running startup twice.
            d_finishInit = null;

            // A failed or refused license ends in quit(false) inside checkLicense, before any
            // database is scanned.
            checkLicense();

            MerlinPrefs.instance();
            // Reads the startup-check and skip preferences, gets versions through the license
            // manager's version supplier, shows a CheckForUpdatesDlg built on an already completed
            // future holding the found source, and writes the user's check-on-startup choice back
            // to preferences.
            VersionUtil.checkForUpdatesOnStartup("Pathfinder",
                                                        getPrefs(),
                                                        MerlinPrefs.CHECK_VERSION_STARTUP,
                                                        MerlinPrefs.SKIP_UPDATE,
                                                        MerlinPrefs.SKIP_UPDATE_VERSION,
                                                        VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),
                                                        versionSource -> new CheckForUpdatesDlg(this, true, CompletableFuture.completedFuture(versionSource)),
                                                        checkOnStartup -> getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, checkOnStartup));

            // After scanning, the model's modified flag is cleared and MODIFIED_CHANGED and
            // MODEL_RESET are fired, so the scan does not leave the model marked unsaved and the
            // views rebuild from the scanned data.
            AMerlinOp matdbOp = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        md.materials.scan();
                        md.modified = false;
                        md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                        md.getEvents().changed(md, MerlinData.MODEL_RESET);
                    }
                }
            };
            UIHook.run(null, String.format("Scanning material database"), matdbOp,
                    0);

            // Same pattern as the material scan, for the animation database.
            AMerlinOp animdbOp = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        md.animations.scan();
                        md.modified = false;
                        md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                        md.getEvents().changed(md, MerlinData.MODEL_RESET);
                    }
                }
            };
            UIHook.run(null, String.format("Scanning animation database"), animdbOp,
                    0);

            // Loaded only now, after every UI hook exists; saveKeyboardAccelerators writes the
            // mapping back through the same helper.
            KeyboardAcceleratorIO.loadHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));

            // Binds the context-menu hooks to the container around the 3D panel; this needs d_mv,
            // because its queue hooks are part of the list.
            registerContextHooksToModelView(panel3dCont);

            // procArgs also applies any -sz window size before the file is chosen.
            File initFile = procArgs(cmdLineArgs);
            if (initFile != null) {
                // Opens the file through an op and stores its absolute path under the open-dir
                // preference, so the next file dialog starts from it.
                AMerlinOp op = new AMerlinOp() {
                    @Override
                    public void run(MerlinApp app, MerlinData md) {
                        Open.open(MerlinApp.this, MerlinApp.this.getData(), initFile.getPath());
                        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, 
                                initFile.getAbsolutePath());
                    }
                };
                UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()),
                        op, 0);
            }
        };

    }

    /**
     * No-window constructor: the base class gets no arguments and no splash image, and this
     * constructor itself sets up logging, reads preferences and loads the native library. The
     * model always starts in SI units here, whatever the preference says, and the tree view, model
     * view and toolbar are left null.
     */
    public MerlinApp() {
        super("Pathfinder", null, null);

        TeciLogging.init();
        readPreferences();
        loadLibraries();

        registerDefaultValueFormatters();

        // Both unit system singletons are created before the model is built.
        EnglishUS.getInstance();
        SIUS.getInstance();

        d_colorMgr = new MerlinColors();
        d_colorMgr.load(d_props);

        d_data = new MerlinData(false);
        d_data.setInitialUnitSystem(SIUS.getInstance());

        initResourcePaths();

        d_recentFilesAction = new RecentFilesAction(d_data,d_props);
        d_undoStackSize = new Undo.StackSizePrefObserver(this);
        d_recentUndosAction = new Undo.RecentUndosAction(d_data);
        d_recentRedosAction = new Undo.RecentRedosAction(d_data);
        d_scenarioRunObserver = new RunInferno.ScenarioRunObserver(d_data);
        d_errorAnalysis = new ErrorAnalysis(d_data, false);

        // no GUI in this mode
        d_tv = null;
        d_mv = null;
        d_toolbar = null;
    }

    /**
     * Entry point: the whole app is constructed on the Swing event thread.
     */
    public static void main(String[] args) throws Throwable {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new MerlinApp(args).getMainFrame();
            // Packed, the frame would leave the 3D view a few pixels: it takes four fifths of the screen.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Example: maximum window bounds of 1920x1080 give a 1536x864 frame, centered by the
            // next line.
            frame.setSize(screen.width * 4 / 5, screen.height * 4 / 5);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Resource dirs in search order: two paths relative to the working dir, then the etc folder
     * under the EXTLIBS environment variable.
     */
    protected void initResourcePaths() {
        // Resource paths are searched in the order the paths are added in.
        Stream.of("../Results/lib",
                "../thunderheadeng/lib",
                getEnvironmentVar("EXTLIBS") + "/etc")
                .forEach(d -> {
                    // Each dir goes both to the Java resource path list and to native code, so the
                    // two lists stay in the same order.
                    getResourcePaths().addDir(d);
                    addNativeResourceDir(d);
                });
    }

    private static String getEnvironmentVar(String var) {
        // read environment variable
        return System.getenv(var);
    }


    public RenderComponent.ContextRequest getDefaultOpenGLContextRequest() {
        return super.getDefaultOpenGLContextRequest(MerlinApp.GL_MIN_VERSION);
    }

    public ErrorAnalysis getErrors() {
        return d_errorAnalysis;
    }

    /**
     * The recent-files submenu that also sits in the File menu.
     */
    public MRUMenu getMruMenu() {
        return d_recentFilesAction.getMenu();
    }

    /**
     * Reads the saved preferences under the application name without needing a running instance.
     */
    public static TeciProps loadAppPreferences() throws IOException {
        return Application.loadPreferences("Pathfinder");
    }

    /**
     * Writes the current accelerator mapping out; loadHotKeys in d_finishInit reads it back at the
     * next start.
     */
    public void saveKeyboardAccelerators() {
        KeyboardAcceleratorIO.exportHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
    }

    /** removes the preference if defined; fires a 'prefs changed' event on the model */
    public static<T> void removePref(TypedProp<T> propDef) {
        // Needs a running MerlinApp: getApp returns null otherwise and the next line fails.
        MerlinApp app = MerlinApp.getApp();
        TeciProps prefs = app.getPrefs();

        // An undefined preference is left alone and no event fires.
        if( prefs.isDefined(propDef)) {
            prefs.remove(propDef);
            MerlinData mod = MerlinApp.getApp().getData();
            // Observers of this one property are notified first, then the general PREFS_CHANGED
            // goes out for everyone else.
            mod.getEvents().changed(mod, propDef);
            mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
        }
    }

    /** sets the preference to the specified value; fires a 'prefs changed' event on the model */
    public static<T> void setPref(TypedProp<T> propDef, T val) {
        MerlinApp app = MerlinApp.getApp();
        TeciProps prefs = app.getPrefs();
        T existing = prefs.get(propDef);

        // Equal values, including both null, return before any write, so observers hear only about
        // real changes.
        if (Objects.equals(val, existing)) {
            return;
        }

        MerlinPrefs.set(propDef, val);

        MerlinData mod = MerlinApp.getApp().getData();
        mod.getEvents().changed(mod, propDef);
        mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
    }

    /** overwrites preferences with the specified value; fires a 'prefs changed' event on the model */
    public static void setPrefs(TeciProps srcPrefs) {
        // Maps each key declared in MerlinPrefs to its property definition by identity, so a
        // source key counts only if it is the very same key object.
        Map<Object, IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
        for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class)) {
            keyPropMap.put(prop.key, prop);
        }

        MerlinData mod = MerlinApp.getApp().getData();
        TeciProps prefs = MerlinApp.getApp().getPrefs();
        boolean modified = false;

        // Every source entry is copied in; keys held in the current preferences but absent from
        // the source are kept, not removed.
        for (Map.Entry<Object, Object> entry : srcPrefs.entrySet()) {
            Object existing = prefs.put(entry.getKey(), entry.getValue());
            if (!Objects.equals(existing, entry.getValue())) {
                modified = true;

                // Keys not declared in MerlinPrefs are still stored, but they only count toward
                // the final PREFS_CHANGED event.
                IPropertySet.Prop<?> prop = keyPropMap.get(entry.getKey());
                if (prop != null) {
                    mod.getEvents().changed(mod, prop);
                }
            }
        }

        // Fired once however many entries changed, and not at all when every value was already
        // equal.
        if (modified) {
            mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
        }
    }

    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }

    /**
     * Safe-mode defaults are layered: the base class first, then application preferences, then
     * render preferences.
     */
    @Override
    protected void loadSafeModeProps(TeciProps props) {
        super.loadSafeModeProps(props);
        MerlinPrefs.loadSafeModeProps(props);
        RenderPrefs.loadSafeModeProps(props);
    }

    protected void loadLibraries() {
        loadLib("Pathfinder_jni");
    }

    /**
     * Starts the license manager from the license folder, server and password preferences and
     * shows the activation dialog when that fails.
     */
    private void checkLicense() {
        PathfinderLM licenseMgr = null;
        try {
            licenseMgr = PathfinderLM.getInstance();
            assert (licenseMgr != null);
            boolean status = licenseMgr.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP,
                    MerlinPrefs.KEY_LICENSESERVER_PROP,
                    MerlinPrefs.KEY_LICENSESERVERPWD_PROP);

            System.out.println(licenseMgr.getDescription());

            // The dialog is modal, so this blocks until the user closes it; authorization is
            // checked again afterwards.
            if (!status) {
                ActivationDlg rlmdlg = new ActivationDlg(getMainFrame(), licenseMgr);
                rlmdlg.doModal();
            }
        } catch (Throwable everything) {
            everything.printStackTrace();
            System.exit(-1);
        }

        // Once authorized, preferences are written to disk and the renewal prompt check runs;
        // otherwise the app quits through the same op as Exit, with no cancel choice.
        if (licenseMgr != null && licenseMgr.isAuthorized() ) {
            super.savePrefsToDisk();

            // check for timed renew
            LicensePrompt.checkRenewPrompt(getActiveFrame(), licenseMgr, "Pathfinder", "www.vendor.example/pathfinder", null, License.UI_HOOK, 30, null);
        } else {
            quit(false);
        }

    }

    /**
     * True when the "fp" system property is set to any value.
     */
    public static boolean isFP(){
        return System.getProperty("fp") != null;
    }

    /**
     * Scans arguments left to right. Example: "-sz1280x720" cuts "1280x720", splits on 'x' and
     * sizes and centers the active frame at 1280 by 720. "-sz1280" has no second part, so the
     * index error is caught, printed and skipped, as is a non-number.
     */
    public File procArgs(String args[]) {
        File initFile = null;
        
        for (String arg : args) {
            if (arg.length()>=3 && arg.substring(0,3).equals("-sz")) {
                try {
                    String[] sz = arg.substring(3, arg.length()).split("x");
                    getActiveFrame().setSize(Integer.parseInt(sz[0]), Integer.parseInt(sz[1]));
                    getActiveFrame().setLocationRelativeTo(null);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException t) {
                    t.printStackTrace();
                }
            }
            else{
                // Only the first argument that does not start with '-' and names an existing
                // readable file becomes the file to open.
                if(initFile ==null && !arg.startsWith("-")){
                    File f = new File(arg);
                    if(f.exists() && f.canRead()){
                        initFile = f;
                    }
                }
                else{
                    // Later file names, files that cannot be read and other dash options are
                    // printed as unused.
                    System.out.println("Unused Parameter: " + arg);
                }
            }
        }
        return initFile;
    }




    /** creates an empty menu bar */
    @Override
    public JMenuBar createMenuBar() {
        // Callers of this override get an empty bar; createMainMenuBar instead takes the base
        // class's bar through super and fills it.
        return new JMenuBar();
    }

    private JMenuBar createMainMenuBar() {

        // root menu bar
        JMenuBar menuBar = super.createMenuBar();

        // File menu
        final JMenu fileMenu = new guiMenu(Intl.intl("&File"));
        fileMenu.add(New.UI_HOOK.getMenuItem());
        fileMenu.add(Open.UI_HOOK.getMenuItem());
        fileMenu.addSeparator();
        fileMenu.add(Save.UI_HOOK.getMenuItem());
        fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
        fileMenu.addSeparator();
        fileMenu.add(EditPreferences.UI_HOOK.getMenuItem());

        // The OBJ export item is added only in dev mode.
        if (MerlinApp.isDev()) {
            fileMenu.add(ExportObj.UI_HOOK.getMenuItem());
        }

        fileMenu.addSeparator();
        fileMenu.add(Import.UI_HOOK.getMenuItem());

        JMenu exportMenu = new guiMenu(Intl.intl("Export"));
        exportMenu.add(WriteScenarios.UI_HOOK.getMenuItem());
        exportMenu.addSeparator();
        // IFC export appears only when its flag is on; the other export items are always added.
        if( Flags.EXPORT_IFC_ENABLE.getValue() ) {
            exportMenu.add(ExportIfc.UI_HOOK.getMenuItem());
        }
        exportMenu.add(WriteMesh.UI_HOOK.getMenuItem());
        exportMenu.add(WriteViews.UI_HOOK.getMenuItem());
        exportMenu.add(WriteVis.UI_HOOK.getMenuItem());
        fileMenu.add(exportMenu);
        fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
        fileMenu.addSeparator();
        //special menu item -- recently opened files
        fileMenu.add(d_recentFilesAction.getMenu());
        fileMenu.addSeparator();
        fileMenu.add(Exit.UI_HOOK.getMenuItem());

        // Edit menu
        final JMenu editMenu = new guiMenu(Intl.intl("&Edit"));
        // Each undo and redo has a recent-operations submenu followed by a single-step item.
        editMenu.add(d_recentUndosAction.getMenu());
        editMenu.add(Undo.UI_HOOK_UNDO_MAJOR.getMenuItem());
        editMenu.add(d_recentRedosAction.getMenu());
        editMenu.add(Undo.UI_HOOK_REDO_MAJOR.getMenuItem());
        editMenu.addSeparator();
        editMenu.add(Copy.UI_HOOK.getMenuItem());
        editMenu.add(Paste.UI_HOOK.getMenuItem());
        editMenu.addSeparator();
        editMenu.add(Delete.UI_HOOK.getMenuItem());
        editMenu.addSeparator();
        editMenu.add(FindAction.UI_HOOK.getMenuItem());
        editMenu.add(FindAdvancedAction.UI_HOOK_FIND_ADVANCED.getMenuItem());
        editMenu.add(FindAdvancedAction.UI_HOOK_FIND_ADVANCED_IN_SELECTION.getMenuItem());
        editMenu.addSeparator();
        editMenu.add(Hide.UI_HOOK.getMenuItem());
        editMenu.add(Show.UI_HOOK.getMenuItem());
        editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
        editMenu.add(ShowAll.UI_HOOK.getMenuItem());

        // Model menu
        final JMenu modelMenu = new guiMenu(Intl.intl("&Model"));
        modelMenu.add(EditObjects.UI_HOOK_LIBRARIES.getMenuItem());
        modelMenu.add(EditObjects.UI_HOOK_SCENARIOS.getMenuItem());
        modelMenu.add(ManageMaterials.UI_HOOK.getMenuItem());
        modelMenu.add(EditObjects.UI_HOOK_ANIMATIONS.getMenuItem());
        modelMenu.addSeparator();
        modelMenu.add(EditObjects.UI_HOOK_PROFILE.getMenuItem());
        modelMenu.add(EditObjects.UI_HOOK_VEHICLE_SHAPE.getMenuItem());
        modelMenu.add(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM.getMenuItem());
        modelMenu.add(EditObjects.UI_HOOK_OCC_GROUP_TYPES.getMenuItem());
        modelMenu.addSeparator();
        modelMenu.add(NewGroup.MENU_HOOK.getMenuItem());
        modelMenu.add(NewViewOp.MENU_HOOK.getMenuItem());
        modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
        modelMenu.add(NewBehavior.MENU_HOOK.getMenuItem());
        modelMenu.add(NewQueueObject.MENU_HOOK.getMenuItem());
        modelMenu.add(NewAttractorTemplateObject.MENU_HOOK.getMenuItem());
        modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
        modelMenu.add(CreateElevator.UI_HOOK.getMenuItem());
        modelMenu.addSeparator();
        // These two hooks are Swing Actions added directly, so JMenu builds the item from the
        // action.
        modelMenu.add(GenerateModelFromBIM.UI_HOOK_GLOBAL);
        modelMenu.add(SimplifyGeomAction.UI_HOOK_SIMPLIFY_GEOM);

        // JSON editing needs dev mode and the scripts editor needs custom scripting enabled.
        if (MerlinApp.isDev())
           modelMenu.add(EditJsonObjs.UI_HOOK.getMenuItem());

        if (EditCustomScripts.isCustomScriptingEnabled())
            modelMenu.add(EditCustomScripts.UI_HOOK.getMenuItem());

        modelMenu.addSeparator();
        modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
        modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());

        // Analysis menu
        final JMenu analysisMenu = new guiMenu(Intl.intl("&Simulation"));
        analysisMenu.add(EditSimParams.UI_HOOK.getMenuItem());
        analysisMenu.add(EditMonteCarlo.UI_HOOK.getMenuItem());
        analysisMenu.addSeparator();
        analysisMenu.add(RunInferno.UI_HOOK_RUN.getMenuItem());
        analysisMenu.add(RunInferno.UI_HOOK_DEBUG.getMenuItem());
        analysisMenu.add(ResumeInferno.UI_HOOK.getMenuItem());
        

        // Results menu
        final JMenu resultsMenu = new guiMenu(Intl.intl("&Results"));
        resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
        resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
        resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
        resultsMenu.add(MonteCarloResults.UI_HOOK_COMPLETION_TIMES.getMenuItem());
        resultsMenu.add(MonteCarloResults.UI_HOOK_TRAVEL_DISTANCES.getMenuItem());
        resultsMenu.add(ShowFile.SHOW_SUMMARY_HOOK.getMenuItem());
        if (MerlinApp.isDev())
            resultsMenu.add(ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem());


        // The View menu is owned by the model view, so it reflects that view's state and actions.
        final JMenu viewMenu = d_mv.getMainMenu();
        final JMenu helpMenu = createHelpMenu();

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(modelMenu);
        menuBar.add(analysisMenu);
        menuBar.add(resultsMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);


        final JFrame frame = getMainFrame();
        // wire crash test accelerators
        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER);
        frame.getRootPane().getActionMap().put(AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER);

        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
        frame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);

        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
        frame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);

        frame.setJMenuBar(menuBar);

        return menuBar;
    }

    public JMenu createHelpMenu() {
        // The documentation URLs are built for the running release's support version.
        final WebUrls.SupportVersion ver = WebUrls.SupportVersion.get(Version.INTVER.yyyy, Version.INTVER.n);

        final UIHook[] docLinks = new UIHook[] {
            new UIHook( new OpenExternalLinkAction( OpenExternalLinkAction.Type.URL,
                        WebUrls.getSupportUrl(WebUrls.SupportProduct.Pathfinder, WebUrls.SupportDoc.Manual, ver)),
                    Intl.intl("Pathfinder User &Manual"),
                    null,
                    KeyEvent.VK_T ),
            new UIHook( new OpenExternalLinkAction( OpenExternalLinkAction.Type.URL,
            	        WebUrls.getSupportUrl(WebUrls.SupportProduct.Pathfinder, WebUrls.SupportDoc.ResultsManual, ver)),
            			Intl.intl("&Results User Manual"),
            			null,
            			KeyEvent.VK_T ),
            new UIHook( new OpenExternalLinkAction( OpenExternalLinkAction.Type.URL,
                        WebUrls.getSupportUrl(WebUrls.SupportProduct.Pathfinder, WebUrls.SupportDoc.TechRef, ver)),
                    Intl.intl("&Technical Reference"),
                    null,
                    KeyEvent.VK_T ),
            new UIHook( new OpenExternalLinkAction( OpenExternalLinkAction.Type.URL,
                        WebUrls.getSupportUrl(WebUrls.SupportProduct.Pathfinder, WebUrls.SupportDoc.VerificationValidation, ver)),
                    Intl.intl("&Verification and Validation"),
                    null,
                    KeyEvent.VK_T ),
            new UIHook( new OpenExternalLinkAction( OpenExternalLinkAction.Type.URL,
                        WebUrls.getSupportUrl(WebUrls.SupportProduct.Pathfinder, WebUrls.SupportDoc.None, ver)),
                    Intl.intl("More Help &Online"),
                    null,
                    KeyEvent.VK_T ),
                };

        // Each link's first target URL becomes its short description, so hovering a help item
        // shows where it leads; links without targets keep theirs.
        for (UIHook obj : docLinks) {
            MerlinOp op = obj.getMerOp();
            if (op instanceof OpenExternalLinkAction) {
                Collection<String> targets = ((OpenExternalLinkAction) op).getTargets();
                if (!targets.isEmpty()) {
                    String urlTarget = targets.iterator().next();
                    obj.setShortDesc(urlTarget);
                }
            }
        }

        final JMenu helpMenu = new guiMenu(Intl.intl("&Help"));
        for (UIHook obj : docLinks) {
            helpMenu.add(obj.getMenuItem());
        }
        helpMenu.addSeparator();
        helpMenu.add(License.UI_HOOK.getMenuItem());
        helpMenu.add(CheckForUpdatesAction.UI_HOOK.getMenuItem());
        helpMenu.add(ClearLicensesAction.UI_HOOK.getMenuItem());
        helpMenu.addSeparator();
        helpMenu.add(SaveOutputLogAction.UI_HOOK.getMenuItem());
        helpMenu.add(AboutAction.UI_HOOK.getMenuItem());

        return helpMenu;
    }

    /**
     * Toolbar from left to right: file actions, undo and redo drop-downs, unit toggles, then run
     * and results buttons, with separators between the groups.
     */
    private JToolBar createMainToolbar() {
        final JToolBar toolbar = new guiToolBar();

        toolbar.setFloatable(false);
        toolbar.add(New.UI_HOOK);
        toolbar.add(Open.UI_HOOK);
        toolbar.add(Save.UI_HOOK);
        toolbar.add(Import.UI_HOOK);

        toolbar.addSeparator();
        toolbar.add(new Undo.UndoDropdownButton(d_data));
        toolbar.add(new Undo.RedoDropdownButton(d_data));

        toolbar.addSeparator();
        guiUtil.addMEToolbarItems(toolbar, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);

        toolbar.addSeparator();
        //simulate button toolbar
        toolbar.add(RunInferno.UI_HOOK_RUN);
        // One icon-only button with a drop-down offering the room-usage and door-flow plots.
        DropDownButton timeHistoryBtn = new DropDownButton(
            new Action[] {TimeHistoryPlots.UI_HOOK_ROOM_USAGE,
                        TimeHistoryPlots.UI_HOOK_DOOR_FLOW });

        timeHistoryBtn.setHideActionText(true);
        toolbar.add(timeHistoryBtn);

        toolbar.add(Behemoth.UI_HOOK);

        Utils.noToolBarFocus(toolbar);
        // A zero minimum size lets the layout shrink the toolbar below its preferred size.
        toolbar.setMinimumSize(new Dimension(0,0));
        return toolbar;
    }


    /**
     * Only hooks enabled at the moment the menu is built are listed, so the menu reflects the
     * current selection.
     */
    private static void addHook(List<UIHook> hooks, UIHook hook) {
        if (hook.isEnabled())
            hooks.add(hook);
    }

    /**
     * A null entry marks a separator; none is added to an empty list or after another null, so
     * empty groups never produce two separators in a row.
     */
    private static void addSeparatorHook(List<UIHook> hooks) {
        if (hooks.size() > 0 && hooks.get(hooks.size()-1)!=null)
            hooks.add(null);
    }

    /**
     * Nulls at the first or last index are skipped. Example: [Copy, null, Paste, null] gives Copy,
     * a separator, Paste; the trailing null at index 3 is dropped.
     */
    private static JPopupMenu generateContextMenu(List<UIHook> hooks) {
        JPopupMenu ctxMenu = new JPopupMenu();
        for (int m= 0; m < hooks.size(); m++) {
            UIHook hook = hooks.get(m);
            if (hook != null)
                ctxMenu.add(hook);
            else if (m > 0 && m < hooks.size()-1)
                ctxMenu.addSeparator();
        }
        return ctxMenu;
    }
    
    /**
     * Built anew on every call from the enabled hooks, grouped as selection and info, object
     * creation and editing, views, copy and paste, occupants, geometry generation, geometry edits,
     * and visibility, with property editing last.
     */
    public static JPopupMenu getContextMenu() {
        final List<UIHook> hooks = new ArrayList<>();

        addHook(hooks, EnableAction.UI_ENABLE_HOOK   );
        addHook(hooks, EnableAction.UI_DISABLE_HOOK   );
        addHook(hooks, IgnoreImportedGeom.UI_HOOK   );
        addHook(hooks, AddBackgroundQuad.UI_HOOK   );
        addHook(hooks, SelectSubitems.UI_HOOK );
        addHook(hooks, SelectNonGroupDescendants.UI_HOOK );
        addHook(hooks, SelectInvalidObjs.CRITICAL_HOOK );
        addHook(hooks, SelectInvalidObjs.MODERATE_HOOK );
        addHook(hooks, SelectConflictingComps.UI_HOOK );
        addHook(hooks, SelectReferencing.UI_HOOK);
        addHook(hooks, ShowReferencingObjects.UI_HOOK);
        addHook(hooks, ShowOverridingScenarios.UI_HOOK);
        addHook(hooks, ShowTaggedObjects.UI_HOOK);
        addHook(hooks, SelectCustomOccs.UI_HOOK);
        addSeparatorHook(hooks);

        addHook(hooks, NewBehavior.CONTEXT_HOOK);
        addHook(hooks, NewQueueObject.CONTEXT_HOOK);
        addHook(hooks, NewAttractorTemplateObject.CONTEXT_HOOK);
        addHook(hooks, ConvertToAttractorTemplate.CONTEXT_HOOK);
        addHook(hooks, NewObject.UI_HOOK_PROFILE);
        addHook(hooks, NewObject.UI_HOOK_VEHICLE_SHAPE);
        addHook(hooks, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM   );
        addHook(hooks, NewObject.UI_HOOK_OCCGROUP_TYPE );
        addHook(hooks, SetActiveFloor.UI_HOOK );
        addHook(hooks, NewGroup.CONTEXT_HOOK);
        addHook(hooks, ChangeGroupAction.UI_HOOK);
        addHook(hooks, Delete.UI_HOOK);
        addHook(hooks, RenameAction.UI_HOOK);
        addHook(hooks, SortAlphaAction.UI_HOOK);
        addHook(hooks, SortByFloor.UI_HOOK);
        addHook(hooks, NewSeeds.UI_HOOK);
        addHook(hooks, RandomizeOrientAction.UI_HOOK);
        addSeparatorHook(hooks);

        addHook(hooks, NewViewOp.UI_HOOK);
        addHook(hooks, SetActiveViewOp.UI_HOOK);
        addHook(hooks, AddSectionBoxOp.UI_HOOK);
        addHook(hooks, ResetSectionBoxOp.UI_HOOK);
        addHook(hooks, ShowViewpoint.UI_HOOK);
        addHook(hooks, SaveViewpoint.UI_HOOK);
        addHook(hooks, DuplicateViewOp.UI_HOOK);
        addHook(hooks, CreateSectionOp.UI_HOOK);
        addSeparatorHook(hooks);

        addHook(hooks, Copy.UI_HOOK);
        addHook(hooks, Paste.UI_HOOK);
        addSeparatorHook(hooks);

        addHook(hooks, SelectConnectedObjs.ROOM_OCCS);
        addHook(hooks, SelectConnectedObjs.ROOM_TARGETS);
        addHook(hooks, SelectConnectedObjs.ROOM_BLOCKAGES);
        addHook(hooks, SelectConnectedObjs.BLOCKAGE_ROOMS);
        addHook(hooks, SelectConnectedComps.UI_HOOK);
        addHook(hooks, AddOccupants.UI_HOOK);
        addHook(hooks, AddOccupantSourceAction.UI_HOOK);
        addHook(hooks, ReducePopulation.UI_HOOK);
        addHook(hooks, RandomizeOccPositions.UI_HOOK);
        addHook(hooks, CreateSingleGroupAction.UI_HOOK);
        addHook(hooks, CreateGroupsAction.UI_HOOK);
        addHook(hooks, SetGroupLeaderAction.UI_HOOK);
        addHook(hooks, SelectByColor.UI_HOOK);
        addHook(hooks, SelectByMaterial.UI_HOOK);
        addHook(hooks, RemoveImportedUVAction.UI_HOOK);
        addSeparatorHook(hooks);        

        addHook(hooks, GenerateModelFromBIM.UI_HOOK_CONTEXT);
        addHook(hooks, SimplifyGeomAction.UI_HOOK_SIMPLIFY_GEOM_CONTEXT);
        addHook(hooks, CreateElevator.UI_HOOK);
        addHook(hooks, MakeDoorsOneway.UI_HOOK);
        addHook(hooks, AddDoorsForRoomEdges.UI_HOOK);
        addSeparatorHook(hooks);
        
        addHook(hooks, MergeGeom.UI_HOOK);
        addHook(hooks, MergeImportedGeomAction.UI_HOOK);
        addHook(hooks, ConvertToBlockage.UI_HOOK);
        addHook(hooks, SeparateGeom.UI_HOOK);
        addHook(hooks, CloseGapsAction.UI_HOOK);
        addHook(hooks, CleanupRooms.UI_HOOK);
        addHook(hooks, SetZAction.UI_HOOK);
        addHook(hooks, AlignBlockageNormalAction.UI_HOOK);
        addHook(hooks, OrientOnAction.UI_HOOK);
        addHook(hooks, PrioritizeOccTargetOnDist.UI_HOOK);
        addHook(hooks, AddOccTargetsFromOccs.UI_HOOK);
        addHook(hooks, AddOccsFromOccTargets.UI_HOOK);
        addHook(hooks, ReversePathAction.CONTEXT_HOOK);
        addSeparatorHook(hooks);

        addHook(hooks, Hide.UI_HOOK   );
        addHook(hooks, Show.UI_HOOK   );
        addHook(hooks, FilterVisible.UI_HOOK   );
        addHook(hooks, ShowAll.UI_HOOK   );
        addSeparatorHook(hooks);
        addHook(hooks, EditProps.UI_HOOK);

        JPopupMenu menu = generateContextMenu(hooks);
        // The tree view's current double-click action, if any, is shown in bold.
        UIHook defAction = TreeView.getCurrentDoubleClickAction();
        
        // show the current double-click action in bold
        if (defAction != null) {
            // Matching is by action identity on top-level items; only the first match is bolded.
            Stream.of(menu.getComponents())
                  .filter( (item) -> ( item instanceof JMenuItem) )
                  .map( (item) -> ((JMenuItem)item) )
                  .filter( (jitem) -> (jitem.getAction() == defAction)).findFirst()
                  .ifPresent( (mi) -> mi.setFont( mi.getFont().deriveFont(Font.BOLD) ) );
        }
        
        return menu;
    }

    /** registers the context menu hooks with the given model view component */
    public void registerContextHooksToModelView(JPanel comp){
        java.util.stream.Stream.of(
        EnableAction.UI_ENABLE_HOOK   ,
        EnableAction.UI_DISABLE_HOOK   ,
        IgnoreImportedGeom.UI_HOOK   ,
        AddBackgroundQuad.UI_HOOK   ,
        SelectSubitems.UI_HOOK ,
        SelectNonGroupDescendants.UI_HOOK ,
        SelectInvalidObjs.CRITICAL_HOOK ,
        SelectInvalidObjs.MODERATE_HOOK ,
        SelectConflictingComps.UI_HOOK ,
        SelectReferencing.UI_HOOK,
        ShowTaggedObjects.UI_HOOK,
        ShowReferencingObjects.UI_HOOK,
        ShowOverridingScenarios.UI_HOOK,
        SelectCustomOccs.UI_HOOK,
        NewBehavior.CONTEXT_HOOK,
        NewQueueObject.CONTEXT_HOOK,
        NewAttractorTemplateObject.CONTEXT_HOOK,
        ConvertToAttractorTemplate.CONTEXT_HOOK,
        NewObject.UI_HOOK_PROFILE,
        NewObject.UI_HOOK_VEHICLE_SHAPE,
        NewObject.UI_HOOK_ASSISTED_EVAC_TEAM,
        NewObject.UI_HOOK_OCCGROUP_TYPE,
        NewViewOp.UI_HOOK,
        AddSectionBoxOp.UI_HOOK,
        ResetSectionBoxOp.UI_HOOK,
        SaveViewpoint.UI_HOOK,
        ShowViewpoint.UI_HOOK,
        DuplicateViewOp.UI_HOOK,
        SetActiveViewOp.UI_HOOK,
        DuplicateViewOp.UI_HOOK,
        CreateSectionOp.UI_HOOK,
        ShowSectionBoxesOp.UI_HOOK,
        EnableSectionBoxesOp.UI_HOOK,
        SetActiveFloor.UI_HOOK,
        NewGroup.CONTEXT_HOOK,
        ReversePathAction.CONTEXT_HOOK,
        ChangeGroupAction.UI_HOOK,
        Delete.UI_HOOK,
        RenameAction.UI_HOOK,
        SortAlphaAction.UI_HOOK,
        SortByFloor.UI_HOOK,
        NewSeeds.UI_HOOK,
        ShowViewpoint.UI_HOOK,
        SaveViewpoint.UI_HOOK,

        // Select Connected
        SelectConnectedObjs.ROOM_OCCS,
        SelectConnectedObjs.ROOM_TARGETS,
        SelectConnectedObjs.ROOM_BLOCKAGES,
        SelectConnectedObjs.BLOCKAGE_ROOMS,

       // Occupant Manipulation
        AddOccupants.UI_HOOK,
        AddOccupantSourceAction.UI_HOOK,
        ReducePopulation.UI_HOOK,
        RandomizeOccPositions.UI_HOOK,
        CreateSingleGroupAction.UI_HOOK,
        SetGroupLeaderAction.UI_HOOK,
        CreateGroupsAction.UI_HOOK,
        SelectByColor.UI_HOOK,
        SelectByMaterial.UI_HOOK,
        RemoveImportedUVAction.UI_HOOK,

        GenerateModelFromBIM.UI_HOOK_CONTEXT,
        SimplifyGeomAction.UI_HOOK_SIMPLIFY_GEOM_CONTEXT,
        CreateElevator.UI_HOOK,
        MakeDoorsOneway.UI_HOOK,

        MergeGeom.UI_HOOK,
        SeparateGeom.UI_HOOK,
        CloseGapsAction.UI_HOOK,
        CleanupRooms.UI_HOOK,
        SetZAction.UI_HOOK,
        AlignBlockageNormalAction.UI_HOOK,
        PrioritizeOccTargetOnDist.UI_HOOK,
        OrientOnAction.UI_HOOK,
        RandomizeOrientAction.UI_HOOK,
        MergeImportedGeomAction.UI_HOOK,
        ConvertToBlockage.UI_HOOK,
        AddOccTargetsFromOccs.UI_HOOK,
        AddOccsFromOccTargets.UI_HOOK,

        Hide.UI_HOOK ,
        Show.UI_HOOK ,
        FilterVisible.UI_HOOK ,
        ShowAll.UI_HOOK ,

        EditProps.UI_HOOK ,
        NewFloor.UI_HOOK,
        ShowAllFloors.UI_HOOK,
        SelectConnectedComps.UI_HOOK,
        ClearSelection.UI_HOOK,
        getModelView().getQueueServiceHook(),
        getModelView().getQueuePathHook(),
        getModelView().getQueueNodeHook()
        ).forEach(hook -> hook.registerUIComponent(comp));
    }



    /**
     * Static, so both constructors register the same formatters.
     */
    public static void registerDefaultValueFormatters() {

        // formatter for domain model objects
        TeciDisplayProps.registerValFormatter(IMerlinObj.class, (src,val) -> MerlinUtil.getName((IMerlinObj)val) );

        // formatter - generic value types, formatted with toString
        @SuppressWarnings({ "unchecked", "rawtypes" })
        IFormatValue<Object,Object> objFormatter = TeciDisplayProps.formatToString();
        // Vector, point and curve values are shown through their toString.
        TeciDisplayProps.registerValFormatter(Point3f.class, objFormatter);
        TeciDisplayProps.registerValFormatter(Point3d.class, objFormatter);
        TeciDisplayProps.registerValFormatter(Vector3f.class, objFormatter);
        TeciDisplayProps.registerValFormatter(Vector3d.class, objFormatter);
        TeciDisplayProps.registerValFormatter(ICurve.class, objFormatter);
    }

    // support - AWT crash menu
    public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    /**
     * The one instance serves as both the input-map value and the action-map key.
     */
    private static final AWTCrashAction AWT_CRASH_PATHFINDER = new AWTCrashAction();

    private static class AWTCrashAction extends guiAction {
        private static final long serialVersionUID = -2960229483197444995L;

        public AWTCrashAction() {
            super("x_x");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Thrown directly from actionPerformed, so the exception surfaces on the event thread.
            throw new RuntimeException();
        }

    }

    // support - worker thread crash menu
    public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    /**
     * Bound to Ctrl+Alt+F7; the exception is thrown from inside an op run through its UIHook
     * rather than from a Swing listener.
     */
    private static class WorkerCrashAction extends AMerlinOp {
        private static final UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");
        @Override
        public void run(MerlinApp app, MerlinData md) {
            throw new RuntimeException();
        }

    }

    // support - worker AWT crash menu
    public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private static class WorkerAWTCrashAction extends AMerlinOp {
        /**
         * Same body as WorkerCrashAction, but its hook is built with the extra 0 argument and
         * bound to Ctrl+Alt+F8.
         */
        private static final UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test", 0);
        @Override
        public void run(MerlinApp app, MerlinData md) {
            throw new RuntimeException();
        }

    }

    // support for very top level crashes
    public static void crash(Throwable t) {
        // unwrap the cause
        if (t instanceof Error) {
            throw (Error)t;
        }
        else if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        }
        else {
            while (t.getCause()!=null) {
                t = t.getCause();
            }

            throw new RuntimeException(t);
        }
    }

    /**
     * Blocks the calling thread on the app instance's monitor until notifyAwaiting wakes it;
     * returns false if interrupted, true when woken.
     */
    public static boolean waitOn() {
        synchronized(MerlinApp.getApp()) {
            try {
                MerlinApp.getApp().wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Wakes every thread blocked in waitOn.
     */
    public static void notifyAwaiting() {
        synchronized(MerlinApp.getApp()) {
            MerlinApp.getApp().notifyAll();
        }
    }

    /** get the app instance, or null if the running application is not a MerlinApp */
    public static MerlinApp getApp() {
        // The base class holds the running application; this narrows it to MerlinApp.
        final Application app = Application.getApp();
        return (app instanceof MerlinApp) ? (MerlinApp)app : null;
    }

    public static Optional<ErrorAnalysis> getGlobalErrors() {
        return getAppOpt().map(app -> app.getErrors());
    }

    public static Optional<MerlinApp> getAppOpt() {
        return Optional.ofNullable( MerlinApp.getApp() );
    }

    /** get standard domain model associated with the app */
    public static MerlinData getAppData() {
        // Null when no MerlinApp is running, for example when the running application is of
        // another type.
        MerlinApp app = MerlinApp.getApp();
        return (app!=null) ? app.getData() : null;
    }

    public MerlinData getData() {
        return d_data;
    }

    public ModelView getModelView() {
        return d_mv;
    }

    public TreeView getTreeView() {
        return d_tv;
    }

    /**
     * Builds the quit op. With allowCancel false the user is told about running simulations but
     * cannot stop the exit.
     */
    public AMerlinOp getQuitOp(final boolean allowCancel) {
        return new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {

                // protect against exit without terminating sims
                int numSims = RunInferno.COUNT.get();
                // With cancel allowed, anything but OK in the confirm dialog, including closing
                // it, returns early and the app keeps running.
                if (numSims>0) {
                    if (!allowCancel) {
                        String msg = String.format(Intl.intl("%d simulation(s) will terminate."), numSims);
                        JOptionPane.showMessageDialog(getMainFrame(),
                                                      msg,
                                                      Intl.intl("Simulation(s) in Progress"),
                                                      JOptionPane.INFORMATION_MESSAGE );
                    }
                    else {
                        int sel = JOptionPane.showConfirmDialog(getMainFrame(),
                                                                String.format(Intl.intl("Exit and terminate %d simulation(s)?"), numSims),
                                                                Intl.intl("Simulation(s) in Progress"),
                                                                JOptionPane.OK_CANCEL_OPTION);
                        if ( (sel != JOptionPane.OK_OPTION) && allowCancel ) {
                            return; // aborts exit
                        }
                    }
                }

                // check save/dontsave state
                boolean cancelled = !promptSaveIfModified();

                // update MRU menu
                d_recentFilesAction.store(d_props);

                // Quits unless the user cancelled and cancelling is allowed: with allowCancel
                // false the app exits even after a Cancel in the save prompt.
                if (!cancelled || !allowCancel) {
                    // The license manager is closed before the base class quit, both inside one
                    // task handed to the model's ui method.
                    md.ui(() -> {
                        PathfinderLM.getInstance().closeLM();
                        MerlinApp.super.quit(allowCancel);
                    });
                }

            }
        };
    }

    @Override
    public void quit(boolean allowCancel) {
        // Quit always goes through an op so the simulation and save prompts run before shutdown.
        AMerlinOp op = getQuitOp(allowCancel);
        UIHook.run(null, "quit", op, 0);
    }

    /**
     * Returns true when it is fine to go on: nothing modified, the user chose No, or the save
     * returned true.
     */
    public boolean promptSaveIfModified() {
        if( this.d_data.modified ) {
            String msg = Intl.intl("Save changes to current model?");
            String title = Intl.intl("Save Changes");
            // A value of 1 is JOptionPane.YES_NO_CANCEL_OPTION, giving Yes, No and Cancel buttons.
            int opts = 1;
            int result = JOptionPane.showConfirmDialog(getActiveFrame(),msg,title,opts);
            switch( result ) {
            case JOptionPane.YES_OPTION:
                return Save.saveToFile(this, d_data, false /* ignoreModified */);
            case JOptionPane.NO_OPTION:
                return true;
            case JOptionPane.CANCEL_OPTION:
                return false;
            // Also covers CLOSED_OPTION, so closing the dialog counts as Cancel.
            default:
                return false;
            }
        }
        return true;
    }

    @Override
    public void savePreferences() {
        d_mv.savePreferences();
        getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());

        d_colorMgr.store(d_props);

        super.savePreferences();
    }

    @Override
    public void savePrefsToDisk() {
        // The preference version is updated before the base class writes, so the file is stored
        // with it.
        MerlinPrefs.updateVersion();
        super.savePrefsToDisk();
    }

    @Override
    public void readPreferences() {
        // The base class loads the file first; the version recorded in it then decides which
        // migrations apply.
        super.readPreferences();

        MerlinPrefs.Version ver = MerlinPrefs.getVersion();

        // older preference versions: reset an anisotropic filtering value of 16 to the default
        if (ver.ordinal() < MerlinPrefs.Version.VER_0004.ordinal()) {
            // Example: a file older than VER_0004 with anisotropic filtering at 16.0 is reset to
            // the preference's default value; other values and newer files are kept.
            if (d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16.0) {
                d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
            }
        }
    }

    public UnitSystem getUnitSystem() {
        return d_data.getUnitSystem();
    }

    public MerlinColors getColorManager(){
        return d_colorMgr;
    }

    /**
     * Rebuilds the frame title from the model's file name and modified flag on every model event
     * it observes.
     */
    private class TitleUpdater implements IEventObserver {

        @Override
        public void update(Events e) {
            // frame title management
            String filename = d_data.filename;

            // A null name or the literal string "null" is shown as "untitled".
            if( (filename != null) && (filename.compareTo("null") != 0) ) {

                // strip directory/path info
                for( int i = filename.length()-2 ; i >= 0 ; i-- ) {
                    if( filename.charAt(i) == '\\' ) {
                        filename = filename.substring(i+1);
                        break;
                    }
                }
            }
            else {
                filename = "untitled";
            }

            // An unsaved model is marked with a leading star, so "a.pth" becomes "*a.pth" and the
            // title ends in " - *a.pth".
            if( d_data.modified) {
                filename = "*"+filename;
            }

            filename = " - " + filename;

            getMainFrame().setTitle("Pathfinder 2026.2.0715" +filename);
        }
    }

}
