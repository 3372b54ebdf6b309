/*
 * Builds the program's main editing panel and keeps it in step with the model. The constructor
 * creates, in order, the display managers, pick root, view, four cameras, queue hooks, property
 * panel, toolbar and View menu; after that, model events reach update, which refreshes the
 * displays and repaints. Screen points map to plan coordinates through the current camera's
 * captured record (scale, toWorld), which picking, panning, zooming and snapping share. The view
 * forwards mouse and key input to Tools.d_current, which only setTool changes; startChoosingPoints
 * swaps in a point picker and stopChoosingPoints returns to the earlier tool. Model edits made
 * here hold the data's write lock inside an Undo.begin/end group.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.AddOccupants;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewFloor;
import merlin.actions.SelectionObserver;
import merlin.actions.ShowAllFloors;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.views.EnableSectionBoxesOp;
import merlin.actions.views.ShowSectionBoxesOp;
import merlin.builders.AgentDropper;
import merlin.builders.NewCompUtil;
import merlin.builders.CorridorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.ThinWallBuilder;
import merlin.builders.ToolNames;
import merlin.data.AssistedEvacTeam;
import merlin.data.DisplayFilter;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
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
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.views.Viewpoint;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.MoveManip;
import merlin.manip.RotateManip;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.gui.ATransformPanel;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.MovePanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.tools.AgentTool;
import merlin.mv.tools.ExtractTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.NewCorrTool1Pt;
import merlin.mv.tools.NewCorrTool2Pt;
import merlin.mv.tools.PickPointTool;
import merlin.mv.tools.PlanarGeomTool;
import merlin.mv.tools.SelectTool;
import merlin.mv.tools.TransformTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The main panel of the program: the 3D view of the model with its tools and the property panel,
 * and the View menu. The view is the renderer's stand-in, which draws nothing of the model; the
 * display managers still keep a display of every object, and the tools work on the model: they
 * pick through the model's pick root, seeing the view as a plan of the current camera's
 * surroundings (the mouse wheel zooms, the middle button pans).
 */
public class ModelView implements IEventObserver
{
	/** The kinds of the predefined cameras, by index. */
	private static final int TOP = 0, FRONT = 1, LEFT = 2, PERSPECTIVE = 3;
	/**
	 * Indexed by the kind constants above; createMenu lists the kinds in the order perspective,
	 * top, front, left but looks each name up by its kind.
	 */
	private static final String[] CAMERA_NAMES = { ToolNames.TOP_VIEW, ToolNames.FRONT_VIEW, ToolNames.LEFT_VIEW,
			ToolNames.PERSPECTIVE_VIEW };
	/** Pointer distance, in pixels, within which vertices and edges snap. */
	private static final int SNAP_PIXELS = 8;

	private final MerlinData d_md;
	private final MerlinDispProps d_dispProps;
	private final GlobalDisplayMgr d_dispMgr;
	private final NavMeshTriDispMgr d_navMeshMgr;
	private final HandleMgr d_handleMgr = new HandleMgr();
	private final MerlinPickRoot d_pickRoot;
	private final View3D d_view;
	private final JPanel d_mainPanel = new JPanel(new BorderLayout());
	private final JPanel d_propHolder = new JPanel(new BorderLayout());
	private final JScrollPane d_selPanel;
	private final Tools d_tools = new Tools();
	/**
	 * Holds the four cameras as built in the constructor; d_cams starts with the same objects, and
	 * applyCamera and resetViewToSelection replace entries of d_cams only, so getPredefCamera
	 * keeps returning the original camera after navigation.
	 */
	private final Camera[] d_predefCams = new Camera[4];
	private final Camera[] d_cams = new Camera[4];
	/**
	 * Index into d_cams of the camera the view shows; the view starts with the perspective one.
	 */
	private int d_camIx = PERSPECTIVE;
	private final SceneRenderOptions d_renderOptions = new SceneRenderOptions();
	private final UIHook d_resetViewHook;
	/**
	 * Hooks for adding queue service points, paths and path points; they are also handed to the
	 * selection panel.
	 */
	private final UIHook d_queueServiceHook, d_queuePathHook, d_queueNodeHook;
	private final JMenu d_menu;
	/**
	 * The tool to return to when choosing points ends; startChoosingPoints sets it only when the
	 * current tool is not already the point picker, so repeated starts keep the original tool.
	 */
	private MerlinTool<?> d_prevTool = null;
	/** The tool choosing points for a listener, while one is. */
	private PickPointTool d_pickTool = null;

	public ModelView(MerlinData md, MerlinColors colors)
	{
		d_md = md;
		// The lambda looks the display manager up only when it is called, which matters because
		// d_dispMgr is assigned on the next line.
		d_dispProps = new MerlinDispProps(md, colors, obj -> getDisplayManager().getWireframeTester().test(obj));
		d_dispMgr = new GlobalDisplayMgr(md, this);
		d_navMeshMgr = new NavMeshTriDispMgr(md, d_dispMgr.mainScene.scene, d_dispProps);
		d_pickRoot = new MerlinPickRoot(md, this, d_dispMgr.agentRenderer);
		// View3D is an inner class reading d_tools and the cameras; d_tools already exists from
		// its field initializer.
		d_view = new View3D(MerlinApp.getApp().getDefaultOpenGLContextRequest());
		TeciProps prefs = MerlinApp.getApp().getPrefs();
		// Drawing options start from the saved preferences; savePreferences writes the same two
		// back.
		d_renderOptions.setDrawOutlines(prefs.get(MerlinPrefs.ShowOutlinesProp3d));
		d_renderOptions.setDrawWireframe(prefs.get(MerlinPrefs.DrawWireframeProp3d));

		// Each kind starts looking at the origin from 30 length units away, and the same camera
		// object goes into both arrays.
		for (int m = 0; m < 4; m++)
			d_cams[m] = d_predefCams[m] = newCamera(m, new Point3d(), 30);
		// setCamera hands the camera to the display manager, so it has to come after d_dispMgr is
		// made.
		setCamera(PERSPECTIVE);

		// Displays for every object already in the model are made before observing, so later
		// changes arrive as events on top of them.
		d_dispMgr.addDisplays(MerlinUtil.flatten(md.getChildren()));
		md.getEvents().addObserver(this);

		d_resetViewHook = new UIHook(new MerlinOpImpl((app, data) -> resetViewToSelection()),
				Intl.intl("&Reset View,-,Fit the view to the selection (or to the model)"));
		d_queueServiceHook = newQueueElemHook(Intl.intl("Add Service Point,-,Click to place a service point of the queue"),
				QueueObject.class, false, (data, p) -> {
					// The hook is enabled only while a single QueueObject is selected, so the
					// iterator has an element here.
					QueueObject queue = data.selection.getSelected(QueueObject.class).iterator().next();
					// The service takes the generator's current name and the generator then moves
					// on, so the next service gets a fresh name.
					QueueService svc = new QueueService(data.queueServiceNameGen.getCurrentName(), p);
					data.queueServiceNameGen.nextName();
					return add(data, queue, svc);
				});
		d_queuePathHook = newQueueElemHook(Intl.intl("Add Path,-,Click the points of a new path of the queue"),
				QueueObject.class, true, (data, p) -> {
					// Example: with a QueueObject selected, the first click makes a path holding
					// one node and adds it to the queue; pointPicked then selects that path, so
					// each later click finds it here and appends a node to it.
					Set<QueuePath> paths = data.selection.getSelected(QueuePath.class);
					if (!paths.isEmpty())
					{
						QueuePath current = paths.iterator().next();
						add(data, current, new QueuePathNode(p));
						return current;
					}
					QueueObject queue = data.selection.getSelected(QueueObject.class).iterator().next();
					QueuePath path = new QueuePath(data.queuePathNameGen.getCurrentName());
					data.queuePathNameGen.nextName();
					path.add(new QueuePathNode(p));
					return add(data, queue, path);
				});
		d_queueNodeHook = newQueueElemHook(Intl.intl("Add Path Points,-,Click points to add to the path"),
				QueuePath.class, true, (data, p) -> {
					// Enabled only while a single QueuePath is selected; each point appends a node
					// to it and keeps it selected.
					QueuePath path = data.selection.getSelected(QueuePath.class).iterator().next();
					add(data, path, new QueuePathNode(p));
					return path;
				});

		// Shown in d_propHolder whenever the current tool has no settings panel of its own;
		// setTool swaps it in and out.
		SelectionEditorPanel selPanel = new SelectionEditorPanel(md, newBehaviorActions(),
				new guiAction[] { d_queueServiceHook, d_queuePathHook, d_queueNodeHook });
		d_selPanel = new JScrollPane(selPanel);
		d_propHolder.add(d_selPanel, BorderLayout.CENTER);
		d_mainPanel.add(d_propHolder, BorderLayout.NORTH);
		// createToolBar ends by making Select the current tool through setTool, which uses d_view
		// and d_propHolder, both set up above.
		d_mainPanel.add(createToolBar(), BorderLayout.WEST);
		d_mainPanel.add(d_view, BorderLayout.CENTER);
		// Made last: its camera items read d_camIx, already the perspective kind, and it uses
		// d_resetViewHook.
		d_menu = createMenu();
	}

	/**
	 * The listener runs once the view is shown and its rendering resources are ready.
	 */
	public void addResourceInitListener(Runnable listener)
	{
		d_view.addResourceInitListener(listener);
	}

	public Component getMainPanel()
	{
		return d_mainPanel;
	}

	public JMenu getMainMenu()
	{
		return d_menu;
	}

	public MerlinData getData()
	{
		return d_md;
	}

	public MerlinDispProps getDisplayProps()
	{
		return d_dispProps;
	}

	public GlobalDisplayMgr getDisplayManager()
	{
		return d_dispMgr;
	}

	public Collection<AgentDispMgr> getAgentDispMgrs()
	{
		// A new unmodifiable list on each call, human agents first, then vehicles.
		return List.of(d_dispMgr.humanAgentDispMgr, d_dispMgr.vehicleAgentDispMgr);
	}

	public HandleMgr getHandleMgr()
	{
		return d_handleMgr;
	}

	public Tools getTools()
	{
		return d_tools;
	}

	/** The scenes the tools draw their previews in. */
	public ModelScene[] getToolScenes()
	{
		// A new one-element array on each call.
		return new ModelScene[] { d_dispMgr.toolScene.scene };
	}

	/** The short and the ordinary length units of the model's unit system. */
	public Unit[] getLengthUnits()
	{
		UnitSystem us = d_md.getUnitSystem();
		return new Unit[] { us.getUnit(6), us.getUnit(0) };
	}

	/** Whether objects of the type are shown (not filtered out of the view). */
	public boolean isVisible(Class<?> type)
	{
		return !d_md.displayFilter.isFilteringAllOf(type);
	}

	public void repaint()
	{
		d_view.repaint();
	}

	public View3D getMainView()
	{
		return d_view;
	}

	/** The camera of the given kind (0 top, 1 front, 2 left, 3 perspective) as it now is. */
	public Camera getCamera(int kind)
	{
		// Kinds outside 0 to 3 throw ArrayIndexOutOfBoundsException.
		return d_cams[kind];
	}

	/** The camera of the given kind as it first was. */
	public Camera getPredefCamera(int kind)
	{
		return d_predefCams[kind];
	}

	/** Makes the view look as the record says, through a camera of the record's kind. */
	public void applyCamera(CameraRecord record)
	{
		// A perspective record goes to the perspective slot; an orthographic one replaces the
		// current orthographic camera, or the top camera when the perspective one is current, so
		// panning an orthographic view keeps its slot.
		int kind = record.frustum instanceof PerspectiveCamera.FrustumRecord ? PERSPECTIVE : d_camIx == PERSPECTIVE ? TOP : d_camIx;
		// Only d_cams changes; the predefined camera of that kind stays as it was.
		d_cams[kind] = kind == PERSPECTIVE ? new PerspectiveCamera(record) : new OrthoCamera(record);
		setCamera(kind);
	}

	private void setCamera(int kind)
	{
		d_camIx = kind;
		// The display manager gets both the camera and the render options again, so menu toggles
		// that only change d_renderOptions call this to take effect.
		d_dispMgr.setMainCamera(d_cams[kind]);
		d_dispMgr.updateDrawProps(d_cams[kind], d_renderOptions);
		repaint();
	}

	private static Camera newCamera(int kind, Point3d ref, double size)
	{
		// dir points from the reference point toward the camera: top sits above on +z, front on
		// -y, left on -x, perspective above and on the negative x and y side.
		Vector3d dir = kind == TOP ? new Vector3d(0, 0, 1) : kind == FRONT ? new Vector3d(0, -1, 0)
				: kind == LEFT ? new Vector3d(-1, 0, 0) : new Vector3d(-0.6, -0.6, 0.5);
		dir.normalize();
		Point3d loc = new Point3d(ref);
		// Example: ref at the origin and size 30 put the top camera at (0, 0, 30); the perspective
		// direction has length about 0.985 before normalizing, giving about (-18.3, -18.3, 15.2).
		loc.scaleAdd(size, dir, loc);
		Vector3d up = kind == TOP ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
		// Near and far scale with size, 0.03 and 3000 for size 30; top takes +y as up since it
		// looks along z, the others +z. The orthographic frustum shows a world height equal to
		// size.
		CameraRecord rec = new CameraRecord(loc, ref, up, 1.0, new Point2d(), size / 1000, size * 100,
				kind == PERSPECTIVE ? new PerspectiveCamera.FrustumRecord(Math.toRadians(45)) : new OrthoCamera.FrustumRecord(size));
		return kind == PERSPECTIVE ? new PerspectiveCamera(rec) : new OrthoCamera(rec);
	}

	/** The height of the world the view shows. */
	private double worldHeight()
	{
		CameraRecord rec = d_cams[d_camIx].capture();
		// Example: an orthographic height of 30 at zoom 2 shows 15 units.
		if (rec.frustum instanceof OrthoCamera.FrustumRecord ortho)
			return ortho.worldHeight / rec.zoom;
		// Perspective records use their own angle, any other record 45 degrees; at distance 30, 45
		// degrees and zoom 1 the height is 2 × 30 × tan 22.5° ≈ 24.85.
		double fov = rec.frustum instanceof PerspectiveCamera.FrustumRecord persp ? persp.fov : Math.toRadians(45);
		return 2 * rec.loc.distance(rec.ref) * Math.tan(fov / 2) / rec.zoom;
	}

	/** Pixels per length unit of the plan the view stands for. */
	private double scale()
	{
		// Before the view has been laid out its height is 0, and the max keeps the scale positive
		// instead of zero.
		return Math.max(1, d_view.getHeight()) / worldHeight();
	}

	/** The point of the plan under the screen point, at height z. */
	private Point3d toWorld(Point2D screen, double z)
	{
		CameraRecord rec = d_cams[d_camIx].capture();
		double s = scale();
		// Example: an 800 × 600 view showing 30 units gives 20 pixels per unit; screen (500, 200)
		// with the reference point at the origin maps to (5, 5), y flipped because screen y grows
		// downward.
		return new Point3d(rec.ref.x + (screen.getX() - d_view.getWidth() / 2.0) / s,
				rec.ref.y - (screen.getY() - d_view.getHeight() / 2.0) / s, z);
	}

	/** Moves (by the screen offset) and zooms (by the factor) the current camera. */
	private void navigate(double dxPixels, double dyPixels, double zoomFactor)
	{
		CameraRecord rec = d_cams[d_camIx].capture();
		double s = scale();
		// Dragging 40 pixels right at 20 pixels per unit moves the camera 2 units toward -x, so
		// the model follows the pointer; y carries the opposite sign for the same reason as in
		// toWorld.
		Vector3d shift = new Vector3d(-dxPixels / s, dyPixels / s, 0);
		Point3d loc = new Point3d(rec.loc), ref = new Point3d(rec.ref);
		loc.add(shift);
		ref.add(shift);
		// Location and reference point move together, so the view direction is kept; up, clip
		// distances and frustum are copied and only zoom is scaled.
		CameraRecord moved = new CameraRecord(loc, ref, rec.up, rec.zoom * zoomFactor, rec.zoomLoc, rec.near, rec.far, rec.frustum);
		applyCamera(moved);
	}

	/** Points the current camera at the selection (or the whole model) and fits it in the view. */
	private void resetViewToSelection()
	{
		// With nothing selected the whole model is framed; groups are flattened so their members'
		// bounds count.
		Collection<Object> objs = MerlinUtil.flatten(d_md.selection.isEmpty() ? d_md.getChildren() : d_md.selection.getSelected(Object.class));
		AABox bounds = new AABox();
		// Only geometry sources with valid bounds widen the box; other objects and missing bounds
		// are skipped.
		for (Object o : objs)
			if (o instanceof IMerlinGeomSrc src && src.getBounds() != null && src.getBounds().isValid())
				bounds.add(src.getBounds());
		Point3d ref = bounds.isValid() ? bounds.getCenter() : new Point3d();
		// Example: bounds 10 wide and 20 deep give size 24; anything under 1 is raised to 1, and
		// with no valid bounds the camera looks at the origin at size 30, as at start.
		double size = bounds.isValid() ? Math.max(1, 1.2 * Math.max(bounds.getWidth(), bounds.getDepth())) : 30;
		// The current kind's camera is rebuilt from scratch, so any earlier pan or zoom on it is
		// dropped.
		d_cams[d_camIx] = newCamera(d_camIx, ref, size);
		setCamera(d_camIx);
	}

	/** The op fitting the view to the selection. */
	public UIHook getResetViewToSelOp()
	{
		return d_resetViewHook;
	}

	/**
	 * Picks what lies under the screen point: the hits the filter accepts (vertices and edges of
	 * occupiable geometry near the pointer before faces, faces from the top down) and the point
	 * of the active floor's working plane there.
	 */
	public MerlinTool.PickInfo pick(Point2D screen, IIsectFilter filter)
	{
		// The plane point lies at the active floor's working height, or at 0 without an active
		// floor.
		double z = d_md.activeFloor() != null ? d_md.activeFloor().getWorkingZ().getValue(Geometry.LENGTH_UNIT) : 0;
		Point3d planePoint = toWorld(screen, z);
		// The ray starts at z 1e6 and points straight down; a length of 2e6 reaches z -1e6, so
		// anything within a million units of 0 is crossed.
		Point3d begin = toWorld(screen, 1e6);
		Vector3d dir = new Vector3d(0, 0, -1);
		// Snap tolerance is 8 pixels converted to length: at 20 pixels per unit, 0.4 units.
		double maxDist = 2e6, tol = SNAP_PIXELS / scale();
		RayAABoxTest test = new RayAABoxTest(begin, dir, maxDist, 1e-6);
		List<IsectInfo> hits = new ArrayList<>();
		// Faces are picked whatever the geometry types the filter takes: its vertices and edges
		// come from the faces hit.
		IIsectFilter faceFilter = new IIsectFilter()
		{
			@Override
			public boolean acceptPickObjType(Class<?> type)
			{
				return filter.acceptPickObjType(type);
			}

			@Override
			public boolean acceptPickObject(Object obj)
			{
				return filter.acceptPickObject(obj);
			}

			@Override
			public boolean acceptGeomType(Object source, GeomType type)
			{
				return true;
			}
		};
		// begin and end bracket the session; end sits in the finally block so it runs even when
		// picking throws.
		IPickSession session = d_pickRoot.beginPicking();
		session.begin();
		try
		{
			for (IPickConfig config : session.getPickConfigs())
			{
				List<IPickable> found = new ArrayList<>();
				// Candidates are gathered into a list first and then tested one by one.
				config.find(test, (obj, ctmt) -> found.add(obj), false);
				for (IPickable obj : found)
				{
					// Hidden objects and types the caller's filter rejects are skipped before
					// their points are computed.
					if (!session.isVisible(config, obj) || !filter.acceptPickObjType(obj.getClass()))
						continue;
					session.pickPoints(obj, new IIsectCollector()
					{
						@Override
						public void validate()
						{
						}

						@Override
						public void addFace(Object o, Point3d p, int primIx, Supplier<thunderheadeng.geometry.objs.IFace> getPrim,
								Supplier<Vector3d> getNormal, thunderheadeng.geometry.objs.elem.IPrimElements faceElements,
								thunderheadeng.scene3d.geom.IPrimProps faceProps)
						{
							// Only face hits are recorded, and only for objects the caller's
							// filter accepts; the point is copied.
							if (filter.acceptPickObject(o))
								hits.add(new IsectInfo(o, new Point3d(p)));
						}

						// Infinite primitives give no hits here.
						@Override
						public void addInfinite(Object o, Point3d p, GeomType type, thunderheadeng.geometry.objs.IPrimitive prim)
						{
						}
					}, faceFilter, begin, dir, maxDist, test);
				}
			}
			// Highest hit first, so the topmost face under the pointer leads; hits at equal height
			// follow the session's own ordering.
			hits.sort(Comparator.comparingDouble((IsectInfo ii) -> -ii.isectPoint.z).thenComparing((a, b) -> session.compare(a.isectObj, b.isectObj)));
		}
		finally
		{
			session.end();
		}
		List<IsectInfo> verts = new ArrayList<>(), edges = new ArrayList<>();
		// Vertex and edge snaps come only from occupiable geometry that was hit, measured around
		// each hit point.
		for (IsectInfo hit : hits)
			if (hit.isectObj instanceof IEgressOccupiable room)
				addEdgeSnaps(room, hit.isectPoint, tol, filter, verts, edges);
		// Result order: vertex snaps, then edge snaps, then the face hits the filter takes as
		// faces.
		verts.addAll(edges);
		for (IsectInfo hit : hits)
			if (filter.acceptGeomType(hit.isectObj, GeomType.FACE))
				verts.add(hit);
		return new MerlinTool.PickInfo(verts, planePoint, new Point2D.Double(screen.getX(), screen.getY()));
	}

	/** Adds the room's vertices and edge points within tol of p (horizontally) that the filter accepts. */
	private static void addEdgeSnaps(IEgressOccupiable room, Point3d p, double tol, IIsectFilter filter, List<IsectInfo> verts,
			List<IsectInfo> edges)
	{
		// Each snap kind is checked against the filter once per room rather than once per edge.
		boolean snapVerts = filter.acceptGeomType(room, GeomType.FACE_VERTEX), snapEdges = filter.acceptGeomType(room, GeomType.FACE_EDGE);
		for (Edge edge : room.getModel().getEdges())
		{
			Point3d a = edge.v1.loc, b = edge.v2.loc;
			// Vertex distance is measured in plan only; z does not count.
			if (snapVerts)
				for (Point3d v : new Point3d[] { a, b })
					if (Math.hypot(v.x - p.x, v.y - p.y) <= tol)
						verts.add(new IsectInfo(room, new Point3d(v)));
			double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
			// A zero-length edge has no direction to project onto, so only its vertex snaps count.
			if (!snapEdges || len2 == 0)
				continue;
			// t is the projection of p onto the edge, clamped to [0, 1] so the nearest point stays
			// on the segment. Example: a (0,0,0), b (10,0,2) and p (4, 0.3) give t 0.4 and q (4,
			// 0, 0.8), 0.3 away, within a tolerance of 0.4.
			double t = Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
			Point3d q = new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * (b.z - a.z));
			if (Math.hypot(q.x - p.x, q.y - p.y) <= tol)
				edges.add(new IsectInfo(room, q));
		}
	}

	/** Makes a tool the current one, showing its settings panel (or the property panel). */
	private void setTool(MerlinTool<?> tool, JComponent settings)
	{
		MerlinTool<?> old = d_tools.d_current;
		// Choosing the current tool again does nothing, so it is not deactivated and reactivated.
		if (old == tool)
			return;
		// The old tool is deactivated before the new one is activated.
		if (old != null)
			old.deactivate();
		d_tools.d_current = tool;
		tool.activate();
		d_view.setCursor(tool.getCursor());
		// A null settings panel shows the selection panel; revalidate and repaint make Swing lay
		// out and draw the swapped child.
		d_propHolder.removeAll();
		d_propHolder.add(settings != null ? settings : d_selPanel, BorderLayout.CENTER);
		d_propHolder.revalidate();
		d_propHolder.repaint();
		repaint();
	}

	/**
	 * Points picked in the view go to the listener (instead of to the current tool) until
	 * stopChoosingPoints.
	 */
	public void startChoosingPoints(IPointPickListener listener)
	{
		// prevTool is kept from before the first start, so starting again while already picking
		// does not make the picker its own predecessor.
		if (d_pickTool == null || d_tools.d_current != d_pickTool)
			d_prevTool = d_tools.d_current;
		// Every start makes a new picker bound to the new listener.
		d_pickTool = new PickPointTool(this, listener);
		setTool(d_pickTool, new JLabel(Intl.intl("Click in the view to choose a point (Esc ends).")));
	}

	/** Ends the choosing of points, going back to the tool used before. */
	public void stopChoosingPoints()
	{
		// Only while the picker is still current does the view go back; the earlier tool returns
		// with the settings panel registered for it, or the selection panel if it has none. If
		// another tool has been chosen since, only the picker reference is cleared.
		if (d_pickTool != null && d_tools.d_current == d_pickTool && d_prevTool != null)
			setTool(d_prevTool, d_tools.d_settings.get(d_prevTool));
		d_pickTool = null;
	}

	/** The tools of the view and the current one. */
	public static class Tools
	{
		/**
		 * Set only by setTool; the view's input handlers send events to it.
		 */
		private MerlinTool<?> d_current;
		/**
		 * Filled by addTool for each toolbar tool, a null value meaning the selection panel;
		 * pickers made by startChoosingPoints are not in it.
		 */
		private final java.util.Map<MerlinTool<?>, JComponent> d_settings = new java.util.HashMap<>();

		public Tool getCurrentTool()
		{
			return d_current;
		}
	}

	private guiToolBar createToolBar()
	{
		guiToolBar bar = new guiToolBar();
		bar.setOrientation(SwingConstants.VERTICAL);
		bar.setFloatable(false);
		ButtonGroup group = new ButtonGroup();
		// One adding and one subtracting room builder are shared by the polygon, rectangle and
		// thick-wall tools; respond answers their questions.
		RoomGeomBuilder add = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, ModelView::respond);
		RoomGeomBuilder sub = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, ModelView::respond);

		SelectTool select = new SelectTool(this);
		addTool(bar, group, ToolNames.SELECT, select, null);
		addTransformTool(bar, group, ToolNames.MOVE, new MoveManip(d_md), new MovePanel(d_md));
		addTransformTool(bar, group, ToolNames.ROTATE, new RotateManip(d_md), new RotatePanel(d_md));
		addTransformTool(bar, group, ToolNames.MIRROR, new MirrorManip(d_md), new MirrorPanel(d_md));
		addPlanarTool(bar, group, ToolNames.NEW_POLY_ROOM, PlanarGeomBuilder.Mode.POLYGON, add, sub);
		addPlanarTool(bar, group, ToolNames.NEW_RECT_ROOM, PlanarGeomBuilder.Mode.RECTANGLE, add, sub);
		// Thick walls swap the pair: drawing subtracts from rooms and the alternate builder adds.
		addPlanarTool(bar, group, ToolNames.ADD_THICK_WALL, PlanarGeomBuilder.Mode.THICK_WALL, sub, add);
		ThinWallBuilder thinWall = new ThinWallBuilder();
		// Thin walls and obstacles give the same builder for both, so switching between them
		// changes nothing.
		addPlanarTool(bar, group, ToolNames.ADD_THIN_WALL, PlanarGeomBuilder.Mode.THIN_WALL, thinWall, thinWall);
		PlanarGeomBuilder.IGeomBuilder blockage = ModelView::addBlockage;
		addPlanarTool(bar, group, ToolNames.ADD_BLOCKAGE, PlanarGeomBuilder.Mode.POLYGON, blockage, blockage);
		addCorrTool(bar, group, ToolNames.NEW_ONE_CLICK_STAIR, true, true);
		addCorrTool(bar, group, ToolNames.NEW_TWO_CLICK_STAIR, true, false);
		addCorrTool(bar, group, ToolNames.NEW_ONE_CLICK_RAMP, false, true);
		addCorrTool(bar, group, ToolNames.NEW_TWO_CLICK_RAMP, false, false);
		AgentTool agentTool = new AgentTool(this);
		// The dropper is made the first time the button is pressed with no settings yet, and kept
		// after that.
		addTool(bar, group, ToolNames.DRAW_OCCUPANT, agentTool, null).addActionListener(e -> {
			if (agentTool.props() == null)
				agentTool.setProps(new AgentDropper(d_md));
		});
		// The drawn rectangle is reduced to its bounding box, which becomes the area to fill with
		// occupants.
		PlanarGeomBuilder.IGeomBuilder occs = (md, builder, shape) -> AddOccupants.addToArea(MerlinApp.getApp(), md, shape.getBoundingBox(new AABox()));
		addPlanarTool(bar, group, ToolNames.DRAW_OCCUPANT_GROUP, PlanarGeomBuilder.Mode.RECTANGLE, occs, occs);
		addPointTool(bar, group, ToolNames.DRAW_OCCUPANT_SOURCE, Intl.intl("Click in a room or on a door to place an occupant source."), false,
				this::addOccSource);
		addPointTool(bar, group, ToolNames.DRAW_DOOR, Intl.intl("Click the two ends of the door on a room boundary."), true,
				newDoorFactory());
		addPointTool(bar, group, ToolNames.ADD_SINGLE_OCC_LOC, Intl.intl("Click in a room to place an occupant target."), false,
				(data, p) -> add(data, data.occTargets, new OccTarget(data.occTargetsNameGen.nextName(), p)));
		addPointTool(bar, group, ToolNames.ADD_ATTRACTOR, Intl.intl("Click in a room to place a trigger."), false, (data, p) -> {
			Attractor trigger = new Attractor(data.attractorsNameGen.nextName());
			trigger.set(Attractor.LOCATION, p);
			return add(data, data.attractors, trigger);
		});
		ExtractTool extract = new ExtractTool(this);
		// One extractor is shared by the tool and its panel, so edits in the panel reach the tool.
		FloorExtractor3D extractor = new FloorExtractor3D();
		extract.setProps(extractor);
		FloorExtractor3DPanel extractPanel = new FloorExtractor3DPanel();
		extractPanel.setProps(extractor);
		addTool(bar, group, ToolNames.EXTRACT_ROOM, extract, extractPanel);
		JLabel distance = new JLabel(Intl.intl("Click two points to measure the distance between them."));
		// The same label goes to the tool and serves as its settings panel.
		addTool(bar, group, ToolNames.MEASURE, new MeasureTool(this, distance), distance);
		// Select's button was added to the group first, so this marks it, matching the setTool
		// call below.
		group.getElements().nextElement().setSelected(true);
		setTool(select, null);
		return bar;
	}

	/**
	 * A tool placing model objects at the points clicked in rooms (on their boundaries for edges):
	 * each point goes to the factory, which adds an object (with undo) or, needing more points,
	 * returns null.
	 */
	private void addPointTool(guiToolBar bar, ButtonGroup group, String name, String hint, boolean onEdges, IObjFactory create)
	{
		// Doors snap to room boundary edges and vertices; the other placements take room faces.
		IIsectFilter filter = onEdges ? new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE, GeomType.FACE_VERTEX)
				: new DefaultFilter(IEgressOccupiable.class, GeomType.FACE);
		addTool(bar, group, name, new PickPointTool(this, new IPointPickListener()
		{
			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(thunderheadeng.scene3d.navtools.CursorTool tool)
			{
				return new Pair<>(SnapMode.FILTERED_ONE_PASS, filter);
			}

			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				// Each point runs as its own operation, in one undo group under the write lock.
				UIHook.run(d_view, name, new MerlinOpImpl((app, data) -> {
					try (MerlinData.WriteLock lock = d_md.lockWrite())
					{
						Undo.begin(d_md, name);
						IMerlinObj obj = create.apply(d_md, p.getPoint3dValue(Geometry.LENGTH_UNIT));
						// A null result, such as the first end of a door, adds nothing and leaves
						// the selection as it is.
						if (obj != null)
						{
							// The selection's undo entry goes in before the selection changes, so
							// undo brings back the earlier selection.
							Undo.insertUndoEntry_restoreSelection(d_md);
							d_md.selection.set(obj);
						}
						Undo.end(d_md);
					}
				}), 4);
			}

			@Override
			public void stopPicking()
			{
				// Ending the pick, or pressing the tool's button below, drops any half-made object
				// such as a door's first end.
				create.reset();
			}
		}), new JLabel(hint)).addActionListener(e -> create.reset());
	}

	/** Makes a door from every second point, the previous one being its other end. */
	private static IObjFactory newDoorFactory()
	{
		// A one-element array so the anonymous factory can change the remembered end.
		Point3d[] first = { null };
		return new IObjFactory()
		{
			@Override
			public IMerlinObj apply(MerlinData md, Point3d p)
			{
				// Example: clicks A, B, C give a door A–B after B, and C starts the next door.
				if (first[0] == null)
				{
					first[0] = p;
					return null;
				}
				EgressDoor door = new EgressDoor(md.doorNameGen.nextName(), new EgressDoor.DoorGeom(first[0], p));
				first[0] = null;
				// NewCompUtil adds the door to the model; the caller selects it.
				NewCompUtil.addEgressComp(md, false, door);
				return door;
			}

			@Override
			public void reset()
			{
				first[0] = null;
			}
		};
	}

	/** A tool transforming the selection, with its settings and their panel. */
	private <T extends ATransformManip> void addTransformTool(guiToolBar bar, ButtonGroup group, String name, T manip, ATransformPanel<T> panel)
	{
		TransformTool tool = new TransformTool(this);
		// One manip is shared by the tool and the panel, so typed values and view clicks edit the
		// same transform settings.
		tool.setProps(manip);
		panel.setProps(manip);
		addTool(bar, group, name, tool, panel);
	}

	/** Adds an obstacle of the drawn shape. */
	public static void addBlockage(MerlinData md, PlanarGeomBuilder builder, IGeom shape)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The name is taken inside the write lock; the drawn shape becomes the obstacle's
			// search geometry as a geometry node.
			EgressBlockage blkg = new EgressBlockage(md.blkgNameGen.nextName());
			blkg.setSearchGeom(GeomNodeUtil.newNode(shape));
			Undo.begin(md, ToolNames.ADD_BLOCKAGE);
			AddObject.add(md, md.blockages, List.of(blkg), true);
			Undo.end(md);
		}
	}

	/** Makes an occupant source on the door at the point (within snapping distance), or else on the room there. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IMerlinObj addOccSource(MerlinData md, Point3d p)
	{
		// The door search box is centred on p and sized by 8 pixels converted to length, so its
		// reach shrinks as the view zooms in.
		Collection<EgressDoor> doors = md.geomLocation.getLocator().find((ITest)new AABoxTest(new AABox(p), SNAP_PIXELS / scale()), EgressDoor.class, 1);
		GeomUtil.FindResult found = GeomUtil.findRoom(md, p, 0);
		// A door found near the point wins; otherwise the room there must be an EgressRoom, and
		// with neither nothing is added.
		IEgressComp comp = !doors.isEmpty() ? doors.iterator().next() : found != null && found.room instanceof EgressRoom room ? room : null;
		return comp == null ? null : add(md, md.occSources, new OccSourceObj(md.occSourceNameGen.nextName(), comp));
	}

	private static String respond(String title, String message, String defResponse, String[] responses)
	{
		// Without an application the builder gets the default answer; a cancelled dialog gives
		// null.
		return MerlinApp.getApp() == null ? defResponse : (String) JOptionPane.showInputDialog(MerlinApp.getApp().getActiveFrame(),
				message, title, JOptionPane.QUESTION_MESSAGE, null, responses, defResponse);
	}

	private AbstractButton addTool(guiToolBar bar, ButtonGroup group, String name, MerlinTool<?> tool, JComponent settings)
	{
		JToggleButton button = new JToggleButton(name);
		button.setToolTipText(name);
		// Pressing the button makes the tool current; the group keeps one button selected at a
		// time.
		button.addActionListener(e -> setTool(tool, settings));
		// Registered so stopChoosingPoints can restore this tool with its panel.
		d_tools.d_settings.put(tool, settings);
		group.add(button);
		bar.add(button);
		return button;
	}

	private void addPlanarTool(guiToolBar bar, ButtonGroup group, String name, PlanarGeomBuilder.Mode mode,
			PlanarGeomBuilder.IGeomBuilder builder, PlanarGeomBuilder.IGeomBuilder altBuilder)
	{
		PlanarGeomTool tool = new PlanarGeomTool(this, builder, altBuilder);
		PlanarGeomBuilder props = new PlanarGeomBuilder(mode, builder);
		tool.setProps(props);
		// Every planar tool shows the usage hint except the thick wall, which edits its thickness
		// instead.
		JComponent settings = mode != PlanarGeomBuilder.Mode.THICK_WALL
				? new JLabel(Intl.intl("Click the points (double-click ends a polygon); Ctrl switches between adding and subtracting."))
				: lengthSetting(Intl.intl("Thickness:"), props.getThickness(), props::setThickness);
		addTool(bar, group, name, tool, settings);
	}

	private void addCorrTool(guiToolBar bar, ButtonGroup group, String name, boolean stair, boolean onePoint)
	{
		CorridorBuilder props = new CorridorBuilder(d_md, stair, onePoint);
		// onePoint picks the tool class and is passed to the builder as well.
		MerlinTool<CorridorBuilder> tool = onePoint ? new NewCorrTool1Pt<>(this) : new NewCorrTool2Pt<>(this);
		tool.setProps(props);
		// The width field edits the builder directly.
		addTool(bar, group, name, tool, lengthSetting(Intl.intl("Width:"), props.getWidth(), props::setWidth));
	}

	/** A panel with a field editing one length setting of a tool. */
	private static JComponent lengthSetting(String label, UnitDouble value, java.util.function.Consumer<UnitDouble> set)
	{
		JPanel panel = new JPanel();
		MerlinUDF field = new MerlinUDF(0);
		field.setColumns(8);
		field.setValue(value);
		// A null field value leaves the setting unchanged.
		field.addValueChangeListener(e -> {
			if (field.getValue() != null)
				set.accept(field.getValue());
		});
		panel.add(new JLabel(label));
		panel.add(field);
		return panel;
	}

	private JMenu createMenu()
	{
		JMenu menu = new guiMenu(Intl.intl("&View"));
		ButtonGroup cams = new ButtonGroup();
		// The camera items run perspective, top, front, left; only the current kind starts
		// checked, which is perspective here.
		for (int m : new int[] { PERSPECTIVE, TOP, FRONT, LEFT })
		{
			int kind = m;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(CAMERA_NAMES[m], m == d_camIx);
			// Choosing an item switches to that kind's camera as it now is, keeping any earlier
			// pan or zoom on it.
			item.addActionListener(e -> setCamera(kind));
			cams.add(item);
			menu.add(item);
		}
		menu.add(d_resetViewHook.getMenuItem());
		menu.addSeparator();
		JCheckBoxMenuItem outlines = new JCheckBoxMenuItem(Intl.intl("Show Outlines"), d_renderOptions.get(SceneRenderOptions.DRAW_OUTLINES));
		outlines.addActionListener(e -> {
			d_renderOptions.setDrawOutlines(outlines.isSelected());
			// Reapplying the current camera pushes the changed options to the display manager and
			// repaints.
			setCamera(d_camIx);
		});
		menu.add(outlines);
		JCheckBoxMenuItem wireframe = new JCheckBoxMenuItem(Intl.intl("Draw Wireframe"), d_renderOptions.get(SceneRenderOptions.DRAW_WIREFRAME));
		wireframe.addActionListener(e -> {
			d_renderOptions.setDrawWireframe(wireframe.isSelected());
			setCamera(d_camIx);
		});
		menu.add(wireframe);
		// The navigation mesh starts hidden each time; its state is not saved.
		JCheckBoxMenuItem navMesh = new JCheckBoxMenuItem(Intl.intl("Show Navigation Mesh"), false);
		navMesh.addActionListener(e -> d_navMeshMgr.setVisible(navMesh.isSelected()));
		menu.add(navMesh);
		menu.addSeparator();
		// Each item toggles one object type through the model's display filter.
		menu.add(new UIHook(new ShowTypeOp(ImportedGeom.class, Intl.intl("Show Imported Geometry")), Intl.intl("Show Imported Geometry")).getMenuItem());
		menu.add(new UIHook(new ShowTypeOp(EgressAgent.class, Intl.intl("Show Occupants")), Intl.intl("Show Occupants")).getMenuItem());
		menu.add(new UIHook(new ShowTypeOp(OccTarget.class, Intl.intl("Show Occupant Targets")), Intl.intl("Show Occupant Targets")).getMenuItem());
		menu.add(new UIHook(new ShowTypeOp(EgressBlockage.class, Intl.intl("Show Obstacles")), Intl.intl("Show Obstacles")).getMenuItem());
		menu.add(new UIHook(new ShowTypeOp(Viewpoint.class, Intl.intl("Show Cameras")), Intl.intl("Show Cameras")).getMenuItem());
		menu.add(ShowSectionBoxesOp.UI_HOOK.getMenuItem());
		menu.add(EnableSectionBoxesOp.UI_HOOK.getMenuItem());
		menu.addSeparator();
		menu.add(ShowAllFloors.UI_HOOK.getMenuItem());
		menu.add(NewFloor.UI_HOOK.getMenuItem());
		return menu;
	}

	/** Shows or hides every object of a type, through the model's display filter. */
	private static class ShowTypeOp extends AMerlinBoolAction implements IEventObserver
	{
		private static final long serialVersionUID = 1L;
		private final Class<?> d_type;

		ShowTypeOp(Class<?> type, String name)
		{
			super(name, true);
			d_type = type;
			// State is read from the application's data, and the op observes that data to stay in
			// step.
			MerlinData md = MerlinApp.getAppData();
			setSelected(!md.displayFilter.isFilteringAllOf(type));
			md.getEvents().addObserver(this);
		}

		@Override
		protected void work(MerlinData md, boolean selected)
		{
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				// Checked shows all objects of the type; unchecked filters all of them out.
				if (selected)
					md.displayFilter.filterNoneOfType(d_type);
				else
					md.displayFilter.filterAllOfType(d_type);
			}
		}

		@Override
		public void update(Events events)
		{
			// Runs on every event batch but reacts only to display filter changes, so the check
			// follows filter changes made anywhere.
			if (events.getEvents(DisplayFilter.class).isModified())
				setSelected(!MerlinApp.getAppData().displayFilter.isFilteringAllOf(d_type));
		}
	}

	/** Stores the view's settings in the program's preferences. */
	public void savePreferences()
	{
		TeciProps prefs = MerlinApp.getApp().getPrefs();
		// The same two preferences the constructor reads.
		prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_renderOptions.get(SceneRenderOptions.DRAW_OUTLINES));
		prefs.set(MerlinPrefs.DrawWireframeProp3d, d_renderOptions.get(SceneRenderOptions.DRAW_WIREFRAME));
	}

	@Override
	public void update(Events events)
	{
		// Display managers update before the repaint so the frame shows the new state.
		d_dispMgr.update(events);
		d_navMeshMgr.update(events);
		repaint();
	}

	private static <T extends IMerlinObj> T add(MerlinData md, merlin.data.Composite<?> parent, T obj)
	{
		// The object's undo entry is recorded before it is added; callers here hold the write lock
		// and have begun an undo group.
		Undo.insertUndoEntry_delete(parent, obj);
		parent.add(obj);
		return obj;
	}

	public UIHook getQueueServiceHook()
	{
		return d_queueServiceHook;
	}

	public UIHook getQueuePathHook()
	{
		return d_queuePathHook;
	}

	public UIHook getQueueNodeHook()
	{
		return d_queueNodeHook;
	}

	/**
	 * A hook, enabled while one object of the type is selected, that has the user click points in
	 * the view; each point makes a queue element (with undo), which is selected. With many, points
	 * are taken until the user ends picking.
	 */
	private UIHook newQueueElemHook(String text, Class<?> selType, boolean many, IObjFactory create)
	{
		class Op extends AMerlinOp implements IEventObserver
		{
			private static final long serialVersionUID = 1L;

			Op()
			{
				// Watches selection changes to recompute enablement; update(null) sets the first
				// state, since update ignores its events.
				SelectionObserver.add(this, IMerlinObj.class);
				update(null);
			}

			@Override
			public void update(Events events)
			{
				// Enabled only while the selection is single and exclusive for selType.
				setEnabled(d_md.selection.isSingleExclusive(selType));
			}

			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				startChoosingPoints(new IPointPickListener()
				{
					@Override
					public Pair<SnapMode, IIsectFilter> getSnapInfo(thunderheadeng.scene3d.navtools.CursorTool tool)
					{
						// Queue points snap to room faces.
						return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
					}

					@Override
					public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
					{
						UIHook.run(d_view, text, new MerlinOpImpl((app1, data) -> {
							try (MerlinData.WriteLock lock = md.lockWrite())
							{
								Undo.begin(md, Intl.intl("Add Queue Element"));
								IMerlinObj obj = create.apply(md, p.getPoint3dValue(Geometry.LENGTH_UNIT));
								// Selecting each new element is what lets the path hook add later
								// points to the path just made.
								Undo.insertUndoEntry_restoreSelection(md);
								md.selection.set(obj);
								Undo.end(md);
							}
						}), 4);
						// Single-point hooks stop after the first point; many-point hooks keep
						// taking points until the user ends picking.
						if (!many)
							stopChoosingPoints();
					}

					@Override
					public void stopPicking()
					{
					}
				});
			}
		}
		return new UIHook(new Op(), text);
	}

	/** Makes a model object (a queue element, a door...) at a point. */
	private interface IObjFactory
	{
		IMerlinObj apply(MerlinData md, Point3d p);

		/** Forgets any points taken so far toward an object. */
		default void reset()
		{
		}
	}

	/**
	 * The actions adding a new action to the selected behavior: after the selected action, or at
	 * the end.
	 */
	public guiAction[] newBehaviorActions()
	{
		// Each entry inserts at insertionPoint; entries needing a model object take the first one
		// found: Change Behavior the first behavior, Change Profile the first profile, Join
		// Occupant Group the first group or null. Entries holding sets start with empty ones, and
		// Wait starts at 10 seconds.
		return new guiAction[] {
			newBehaviorAction(Intl.intl("Goto Rooms"), md -> new GotoRooms(Predicates.alwaysTrue(), new java.util.LinkedHashSet<>())),
			newBehaviorAction(Intl.intl("Goto Exits"), md -> new GotoExits()),
			newBehaviorAction(Intl.intl("Goto Elevators"), md -> new GotoElevators(new java.util.LinkedHashSet<>())),
			newBehaviorAction(Intl.intl("Goto Queue"), md -> new GotoQueue(new java.util.LinkedHashSet<>())),
			newBehaviorAction(Intl.intl("Wait"), md -> new Wait(new ConstantCurve(new UnitDouble(10, SI.SECOND)))),
			newBehaviorAction(Intl.intl("Change Behavior"), md -> new ChangeBehavior(new Urn<>(md.behaviors.flatten(Behavior.class).iterator().next()))),
			newBehaviorAction(Intl.intl("Change Profile"), md -> new ChangeProfile(new Urn<>(md.profiles.flatten(merlin.data.egress.agents.OccProfile.class).iterator().next()))),
			newBehaviorAction(Intl.intl("Wait Until"), md -> new WaitUntil()),
			newBehaviorAction(Intl.intl("Wait Until End"), md -> new WaitUntilEnd()),
			newBehaviorAction(Intl.intl("Remove Occupant"), md -> new RemoveOcc()),
			newBehaviorAction(Intl.intl("Resume Prior"), md -> new ResumePrior()),
			newBehaviorAction(Intl.intl("Goto Occupant Target"), md -> new GotoOccTarget()),
			newBehaviorAction(Intl.intl("Goto Occupant"), md -> new GotoOcc()),
			newBehaviorAction(Intl.intl("Goto Current Trigger"), md -> new GotoCurrentAttractor(null, GotoCurrentAttractor.PROP_ARRIVAL_RADIUS.defVal,
					GotoCurrentAttractor.PROP_UNREACHABLE.defVal)),
			newAssistOccupantsAction(),
			newBehaviorAction(Intl.intl("Wait for Assistance"), md -> new WaitForAssistance(new java.util.LinkedHashSet<>())),
			newBehaviorAction(Intl.intl("Detach from Assistants"), md -> new DetachAssistants()),
			newBehaviorAction(Intl.intl("Abandon Occupant Targets"), md -> new AbandonOccTargets()),
			newBehaviorAction(Intl.intl("Join Occupant Group"), md -> new JoinOccGroup(JoinOccGroup.Type.JOIN_GROUP,
					md.occGroups.flatten(OccGroupObj.class).stream().findFirst().orElse(null))),
			newChangeProfilePropAction(),
			newBehaviorAction(Intl.intl("Reset Profile Property"), md -> {
				// Starts on the first property in the panel's list.
				RevertProfileProp<?> action = new RevertProfileProp<>();
				action.set(RevertProfileProp.PROFILE_PROP, NewChangeProfilePropPnl.getProfileProps().get(0));
				return action;
			}),
			newBehaviorAction(Intl.intl("Change Tags"), md -> new ChangeTags()),
			newBehaviorAction(Intl.intl("Look At"), md -> new LookAt()),
			newBehaviorAction(Intl.intl("Look Ahead"), md -> new LookAhead()),
			newBehaviorAction(Intl.intl("Create Trigger"), md -> new CreateAttractor()),
			newBehaviorAction(Intl.intl("Destroy Trigger"), md -> new DestroyAttractor()),
			newWaypointAction(),
		};
	}

	/** The behavior an action is added to and the place it goes in it, from the selection. */
	private static Pair<Behavior, Integer> insertionPoint(MerlinData md)
	{
		// A selected action whose parent is a behavior wins; with several selected, the set's
		// iteration order decides which one is used.
		Set<IBehaviorAction> actions = md.selection.getSelected(IBehaviorAction.class);
		if (!actions.isEmpty())
		{
			IBehaviorAction action = actions.iterator().next();
			// Example: a selected action at index 2 puts the new one at index 3, right after it.
			if (md.hierarchy.getParent(action) instanceof Behavior behavior)
				return new Pair<>(behavior, behavior.indexOf(action) + 1);
		}
		Set<Behavior> behaviors = md.selection.getSelected(Behavior.class);
		if (behaviors.isEmpty())
			return null;
		Behavior behavior = behaviors.iterator().next();
		// With only a behavior selected the action goes at the end; with neither, null is returned
		// and nothing is added.
		return new Pair<>(behavior, behavior.getChildren().size());
	}

	private static void insertAction(MerlinData md, IBehaviorAction action)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Pair<Behavior, Integer> at = insertionPoint(md);
			// Returning before Undo.begin leaves no empty undo step.
			if (at == null)
				return;
			Undo.begin(md, Intl.intl("Add Behavior Action"));
			// The undo entry is recorded before the insert, and the selection's entry before the
			// new action is selected.
			Undo.insertUndoEntry_delete(at.v1, action);
			at.v1.insert(List.of(action), at.v2);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(action);
			Undo.end(md);
		}
	}

	private guiAction newBehaviorAction(String name, Function<MerlinData, IBehaviorAction> create)
	{
		// The action is created only when the op runs, so it sees the model's state at that time.
		return new UIHook(new MerlinOpImpl((app, md) -> insertAction(md, create.apply(md))), name);
	}

	/**
	 * Adds a change-profile-property action for the profile property the user chooses; the panel
	 * shows the property and edits its value.
	 */
	private guiAction newChangeProfilePropAction()
	{
		String name = Intl.intl("Change Profile Property");
		return new UIHook(new MerlinOpImpl((app, md) -> {
			// The user picks the property in a modal dialog; any result other than 0x1 adds
			// nothing, and the chosen item is cast to a profile property.
			guiComboBox<Object> props = NewChangeProfilePropPnl.createPropCombo(true);
			guiDialog dlg = new guiDialog(app.getActiveFrame(), name, 0x1 | 0x8);
			dlg.getDialogPane().add(props);
			if (dlg.doModal() != 0x1)
				return;
			ChangeProfileProp<?> action = new ChangeProfileProp<>();
			action.set(ChangeProfileProp.PROFILE_PROP, (IProfileProp<?, ?>)props.getSelectedItem());
			insertAction(md, action);
		}), name);
	}

	/**
	 * Adds an assist-occupants action in the model's first team; without a team (which its run
	 * needs) it tells the user and adds none.
	 */
	private guiAction newAssistOccupantsAction()
	{
		String name = Intl.intl("Assist Occupants");
		return new UIHook(new MerlinOpImpl((app, md) -> {
			// The first team the flattened list yields is used.
			AssistedEvacTeam team = md.assistedEvacTeams.flatten(AssistedEvacTeam.class).stream().findFirst().orElse(null);
			if (team != null)
				insertAction(md, new AssistOccupants(team));
			else
				JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("The model has no assisted evacuation team for the occupants to assist in. Add a team first."),
						Intl.intl("No Assisted Evacuation Team"), JOptionPane.ERROR_MESSAGE);
		}), name);
	}

	/** Adds a go-to-waypoint action at a point the user clicks in a room. */
	private guiAction newWaypointAction()
	{
		String name = Intl.intl("Goto Waypoint");
		return new UIHook(new MerlinOpImpl((app, md) -> startChoosingPoints(new IPointPickListener()
		{
			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(thunderheadeng.scene3d.navtools.CursorTool tool)
			{
				return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
			}

			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				// One waypoint per start: picking ends at the first point.
				stopChoosingPoints();
				Point3d loc = p.getPoint3dValue(Geometry.LENGTH_UNIT);
				GeomUtil.FindResult found = GeomUtil.findRoom(md, loc, 0);
				// Points outside every room add nothing.
				if (found == null)
					return;
				// Inserted as a separate operation from the room search's point, room and face
				// normal, with a value of 0.25 m.
				UIHook.run(d_view, name, new MerlinOpImpl((app1, data) -> insertAction(md, new GotoWaypoint(
						Intl.intl("Waypoint"), found.p, found.room, found.faceNormal, new UnitDouble(0.25, SI.METER)))), 4);
			}

			@Override
			public void stopPicking()
			{
			}
		})), name);
	}

	/** The renderer's view of the model; it hands the pointer and keys to the current tool. */
	public class View3D extends RenderComponent
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Where a middle-button drag last was, or null when not panning.
		 */
		private Point d_panFrom = null;

		View3D(RenderComponent.ContextRequest request)
		{
			super(request);
			// Focusable so key presses reach the current tool.
			setFocusable(true);
			MouseAdapter mouse = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Taking focus on press sends later keys to this view.
					requestFocusInWindow();
					// The middle button pans instead of reaching the tool, until it is released.
					if (e.getButton() == MouseEvent.BUTTON2)
						d_panFrom = e.getPoint();
					else if (d_tools.d_current != null)
						d_tools.d_current.mousePressed(e);
				}

				@Override
				public void mouseDragged(MouseEvent e)
				{
					if (d_panFrom != null)
					{
						navigate(e.getX() - d_panFrom.x, e.getY() - d_panFrom.y, 1);
						// The anchor moves each time, so each drag event pans by the step since
						// the previous one.
						d_panFrom = e.getPoint();
					}
					else if (d_tools.d_current != null)
						d_tools.d_current.mouseDragged(e);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					// Ending a pan swallows the release, so the tool never sees a release without
					// its press.
					if (d_panFrom != null)
						d_panFrom = null;
					else if (d_tools.d_current != null)
						d_tools.d_current.mouseReleased(e);
				}

				@Override
				public void mouseMoved(MouseEvent e)
				{
					if (d_tools.d_current != null)
						d_tools.d_current.mouseMoved(e);
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					// Each notch away from the user zooms in by 1.1 and each notch toward the user
					// zooms out by 1/1.1; two notches away give 1.21.
					navigate(0, 0, Math.pow(1.1, -e.getWheelRotation()));
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (d_tools.d_current != null)
						d_tools.d_current.keyPressed(e);
				}
			});
		}

		public Camera getCamera()
		{
			// The camera of the current kind, including any pan and zoom.
			return d_cams[d_camIx];
		}
	}
}
