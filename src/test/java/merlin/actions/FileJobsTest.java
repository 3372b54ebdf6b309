/*
 * Drives the menu hooks of file jobs and imported-geometry edits while a Swing timer answers the
 * modal dialogs they open. Answers are queued in the order the dialogs appear. Each test builds
 * its content with op, runs a hook through run(hook, answers), and checks the model or the files
 * written in the temporary directory. A dialog with no answer left, or one that doesn't fit its
 * answer, is closed and fails the test. The screenshot test builds a GUI program and afterwards
 * replaces s_app, which reset() then reads from.
 */
package merlin.actions;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.app;
import static merlin.GuiHelper.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.image.BGImage;
import merlin.data.views.View;
import merlin.data.views.Viewpoint;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiDialog;

/**
 * The File menu's jobs not covered by FileActionsTest, and the jobs on imported geometry, run
 * through their menu hooks on the headless program's model; their dialogs are answered as a user
 * would (a file in a file chooser, a button elsewhere).
 */
class FileJobsTest
{
	/**
	 * Only this object's identity matters: answer() compares against it with != and never uses its
	 * path as a file.
	 */
	private static final File SUGGESTED = new File("");
	private static MerlinApp s_app;
	private MerlinData d_md;

	@TempDir
	Path d_dir;

	@BeforeAll
	static void start()
	{
		s_app = app();
	}

	@BeforeEach
	void reset()
	{
		d_md = s_app.getData();
		op((app, md) -> md.reset());
	}

	/**
	 * Runs the hook as its menu item does, answering the modal dialogs it shows in turn: a File
	 * in a file chooser (SUGGESTED takes the file it suggests), an int as the pressed option of a
	 * message box or button of a dialog. Any other dialog is closed, and fails the test.
	 */
	private static void run(UIHook hook, Object... answers)
	{
		// Answers are taken from the front, one for each newly found modal dialog.
		Deque<Object> left = new ArrayDeque<>(List.of(answers));
		List<String> unexpected = new ArrayList<>();
		// An identity set of dialogs already handled, so that a dialog still showing on the next
		// tick is not answered twice.
		Set<Window> done = Collections.newSetFromMap(new IdentityHashMap<>());
		// Polls every 50 ms. Swing Timer actions run on the event dispatch thread, where the
		// dialogs' components may be used.
		Timer timer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog d && d.isModal() && d.isShowing() && done.add(w))
					try
					{
						// remove() throws when no answer is left, and answer() throws when the
						// dialog doesn't match its answer (no chooser, wrong cast). Both are
						// recorded by the dialog's title, and the dialog is disposed so the hook
						// can go on.
						answer(d, left.remove());
					}
					catch (RuntimeException ex)
					{
						unexpected.add(d.getTitle());
						d.dispose();
					}
		});
		timer.start();
		try
		{
			// The finally block stops the timer even when the hook throws, so it cannot answer
			// dialogs that belong to later tests.
			UIHook.run(null, "test", hook.getMerOp(), 0);
		}
		finally
		{
			timer.stop();
		}
		// Fails if any answer was never used or any dialog was unexpected, and names both in the
		// message.
		assertTrue(left.isEmpty() && unexpected.isEmpty(), "dialogs not shown for " + left + ", unexpected: " + unexpected);
	}

	private static void answer(Dialog d, Object answer)
	{
		if (answer instanceof File f)
		{
			// Uses the first file chooser found inside the dialog. Approving it closes the dialog
			// with that selection.
			JFileChooser chooser = all(d, JFileChooser.class).get(0);
			if (f != SUGGESTED)
				chooser.setSelectedFile(f);
			chooser.approveSelection();
		}
		else if (d instanceof guiDialog dlg)
			dlg.getButton((Integer)answer).doClick();
		else
			all(d, JOptionPane.class).get(0).setValue(answer);
	}

	private static EgressRoom room(MerlinData md, double size)
	{
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(size, 0, 0), new Point3d(size, size, 0), new Point3d(0, size, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom room = new EgressRoom("Room " + size, model);
		md.activeFloor().add(room);
		return room;
	}

	/** Imported geometry of the triangles (corner indices) on the points. */
	private static ImportedGeom geom(MerlinData md, String name, Point3d[] pts, int... tris)
	{
		ImportedGeom geom = new ImportedGeom(name);
		geom.setGeom(GeomNodeUtil.newNode(new Mesh(pts, tris, (byte)2)));
		md.sceneGeom.add(geom);
		return geom;
	}

	/**
	 * Counts the triangles after flattening the node and triangulating its local geometry.
	 */
	private static int triangles(ImportedGeom geom)
	{
		return GeomUtil.convertToTriangles(0.01, geom.getGeom().flatten().getLocalGeom()).size();
	}

	@Test
	void newAsksToSaveSaveAsRenamesAndRecentFilesReopen() throws Exception
	{
		File first = d_dir.resolve("first.pth").toFile(), second = d_dir.resolve("second.pth").toFile();
		op((app, md) -> {
			room(md, 3);
			md.filename = first.getPath();
			md.modified = true;
		});
		// A modified model makes New ask first. Cancel leaves the room in place, and Yes saves to
		// first.pth before clearing the model.
		run(New.UI_HOOK, JOptionPane.CANCEL_OPTION);
		assertEquals(1, d_md.floors.flatten(EgressRoom.class).size());
		run(New.UI_HOOK, JOptionPane.YES_OPTION);
		assertTrue(first.isFile());
		assertTrue(d_md.floors.flatten(EgressRoom.class).isEmpty());
		assertNull(d_md.filename);

		// The chooser answer makes second.pth the new file name, stored absolute, and saving
		// clears the modified flag.
		run(SaveAs.UI_HOOK, second);
		assertEquals(second.getAbsolutePath(), d_md.filename);
		assertTrue(second.isFile() && !d_md.modified);

		JMenuItem[] recent = new JMenuItem[1];
		// Finds the recent-files entry whose tooltip is first.pth's absolute path. Swing menus are
		// read on the event dispatch thread, and orElseThrow fails the test if the entry is
		// missing.
		SwingUtilities.invokeAndWait(() -> recent[0] = Stream.of(s_app.getMruMenu().getMenuComponents()).map(JMenuItem.class::cast)
				.filter(i -> first.getAbsolutePath().equals(i.getToolTipText())).findFirst().orElseThrow());
		// Clicking the entry reopens first.pth with its room, and that file moves to the top of
		// the recent list.
		SwingUtilities.invokeAndWait(recent[0]::doClick);
		assertEquals(first.getAbsolutePath(), d_md.filename);
		assertEquals(1, d_md.floors.flatten(EgressRoom.class).size());
		SwingUtilities.invokeAndWait(() -> assertEquals(first.getAbsolutePath(), ((JMenuItem)s_app.getMruMenu().getMenuComponent(0)).getToolTipText()));
	}

	@Test
	void backgroundImageAndImportedGeometryEdits() throws Exception
	{
		File png = d_dir.resolve("plan.png").toFile();
		// A blank 200 x 100 PNG is enough: only the name and scale given to the background image
		// are checked.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		// The file goes to the chooser, then OK answers the next dialog.
		run(AddBGImage.UI_HOOK, png, JOptionPane.OK_OPTION);
		BGImage bg = List.copyOf(d_md.sceneGeom.flatten(BGImage.class)).get(0);
		assertEquals("plan.png", bg.getName());
		assertEquals(0.01, bg.getLWXform().getScale(), 1e-9);

		Point3d[] square = { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) };
		ImportedGeom[] geoms = new ImportedGeom[2];
		op((app, md) -> {
			// Geometry A's third triangle (2,0,1) has the same corners as its first, rotated: a
			// repeat for simplification to drop.
			geoms[0] = geom(md, "A", square, 0, 1, 2, 0, 2, 3, 2, 0, 1);
			geoms[1] = geom(md, "B", new Point3d[] { new Point3d(0, 0, 1), new Point3d(1, 0, 1), new Point3d(1, 1, 1) }, 0, 1, 2);
			md.selection.set(List.of(geoms));
		});
		// The action toggles the flag. The first run sets it on both selected geometries and the
		// second clears it.
		run(IgnoreImportedGeom.UI_HOOK);
		assertTrue(geoms[0].isIgnoredInModelGeneration() && geoms[1].isIgnoredInModelGeneration());
		run(IgnoreImportedGeom.UI_HOOK);
		assertFalse(geoms[0].isIgnoredInModelGeneration());

		// The 1 presses that button of the first dialog, then OK answers the confirmation.
		run(SimplifyGeomAction.UI_HOOK_SIMPLIFY_GEOM, 1, JOptionPane.OK_OPTION);
		assertEquals(2, triangles(geoms[0]), "the repeated triangle is dropped");

		// Gives every UV element a default value, so the removal has something to remove.
		op((app, md) -> geoms[0].setGeom(geoms[0].getGeom().applyUVElements((set, channel, old) -> merlin.geom.GeomUtil.DEFUV)));
		run(RemoveImportedUVAction.UI_HOOK);
		List<IElemSource<Point2d>> uvs = new ArrayList<>();
		// Used as a visitor: returning old leaves the geometry unchanged while collecting each UV
		// source.
		geoms[0].getGeom().applyUVElements((set, channel, old) -> {
			uvs.add(old);
			return old;
		});
		// Through the set, every collected source must be NO_UV, and at least one must exist.
		assertEquals(List.of(Elements.NO_UV), List.copyOf(Set.copyOf(uvs)));

		op((app, md) -> md.selection.set(List.of(geoms)));
		// Merging A and B leaves only A, holding its 2 triangles plus B's 1.
		run(MergeImportedGeomAction.UI_HOOK);
		assertEquals(List.of(geoms[0]), List.copyOf(d_md.sceneGeom.flatten(ImportedGeom.class)));
		assertEquals(3, triangles(geoms[0]));
	}

	@Test
	void generateModelMakesRoomsOfWalkableFaces()
	{
		// a 4 x 3 floor with a wall on one side, and apart from it a 2 x 1 landing
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 3, 0), new Point3d(0, 3, 0), new Point3d(4, 0, 3), new Point3d(4, 3, 3),
				new Point3d(10, 0, 0), new Point3d(12, 0, 0), new Point3d(12, 1, 0), new Point3d(10, 1, 0) };
		// There are six triangles: the 4 x 3 floor (12 m²), a vertical wall rising 3 at x = 4, and
		// the 2 x 1 landing (2 m²). The expected 14 m² means only the two horizontal parts become
		// rooms.
		op((app, md) -> geom(md, "Floor and wall", pts, 0, 1, 2, 0, 2, 3, 1, 4, 5, 1, 5, 2, 6, 7, 8, 6, 8, 9));
		run(GenerateModelFromBIM.UI_HOOK_GLOBAL, JOptionPane.OK_OPTION);
		List<EgressRoom> rooms = List.copyOf(d_md.floors.flatten(EgressRoom.class));
		assertEquals(14.0, rooms.stream().mapToDouble(r -> r.getArea().getValue(SI.METER.pow(2))).sum(), 1e-6);
		// The generated rooms end up selected, in the same order as on the floors.
		assertEquals(rooms, List.copyOf(d_md.selection.flatten(EgressRoom.class)));
	}

	@Test
	void exportsViewsResultsGeometryAndIfc() throws Exception
	{
		op((app, md) -> {
			room(md, 4);
			for (String name : List.of("Lobby", "Guard"))
			{
				View view = new View(name);
				Viewpoint vp = new Viewpoint();
				// Only the view named Guard is a security view.
				vp.set(Viewpoint.PROP_SECURITY, name.equals("Guard"));
				view.set(View.VIEWPOINT, vp);
				md.views.add(view);
			}
			md.filename = d_dir.resolve("m.pth").toString();
		});
		// The geometry file is not passed to the chooser: WriteVis is answered with SUGGESTED, and
		// this path is where the test expects the suggested file to be.
		File views = d_dir.resolve("m_views.json").toFile(), vis = d_dir.resolve("m/m.geom").toFile(), ifc = d_dir.resolve("m.ifc").toFile();
		run(WriteViews.UI_HOOK, views);
		JSONArray list = (JSONArray)new JSONParser().parse(Files.readString(views.toPath()));
		assertEquals(1, list.size(), "security views are left out");
		assertEquals("Lobby", ((JSONObject)list.get(0)).get("name"));
		// The view's state must carry a location of three entries.
		assertEquals(3, ((JSONArray)((JSONObject)((JSONObject)list.get(0)).get("state")).get("loc")).size());

		run(WriteVis.UI_HOOK, SUGGESTED);
		// The room's name appears as an "o" object line of the geometry text.
		assertTrue(Files.readAllLines(vis.toPath()).contains("o Room 4.0"));

		run(ExportIfc.UI_HOOK, ifc);
		String text = Files.readString(ifc.toPath());
		// Checks the STEP header, a storey and a space entity, and the room name as a quoted
		// field.
		assertTrue(text.startsWith("ISO-10303-21;") && text.contains("IFCBUILDINGSTOREY(") && text.contains("IFCSPACE("));
		assertTrue(text.contains(",'Room 4.0',"));
	}

	/** Screenshot paints the main window's model view into the file chosen (the GUI program, not shown). */
	@Test
	void screenshotWritesThePictureOfTheModelView() throws Exception
	{
		// Builds a GUI program on the event dispatch thread and lays out its frame at 900 x 600
		// without showing it.
		SwingUtilities.invokeAndWait(() -> {
			MerlinApp gui = new MerlinApp(new String[0]);
			gui.getMainFrame().pack();
			gui.getMainFrame().setSize(900, 600);
			gui.getMainFrame().validate();
		});
		try
		{
			File png = d_dir.resolve("shot.png").toFile();
			run(Screenshot.UI_HOOK, png);
			Component view = MerlinApp.getApp().getModelView().getMainPanel();
			// The frame is never shown, yet the picture must match the model view panel's laid-out
			// width and height.
			assertFalse(MerlinApp.getApp().getMainFrame().isShowing());
			BufferedImage img = ImageIO.read(png);
			assertEquals(view.getWidth(), img.getWidth());
			assertEquals(view.getHeight(), img.getHeight());
		}
		finally
		{
			// Replaces the shared program, so later tests take their model from this new instance
			// in reset().
			s_app = new MerlinApp();
		}
	}
}
