/*
 * Runs the save, new, open, OBJ export and import, scenario writing and undo operations on the
 * shared program's model, then checks what they leave in that model and on disk. Each test builds
 * its content inside op callbacks, runs the operation through UIHook.run, and asserts on d_md.
 * Every test starts from a model reset in reset(). Every file a test writes goes into its own
 * temporary directory.
 */
package merlin.actions;

import static merlin.GuiHelper.app;
import static merlin.GuiHelper.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.io.FileUtil;

import merlin.MerlinApp;
import merlin.actions.importgeom.Import;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.scenario.Scenario;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;

/** The file jobs and undo, run through UIHook on a headless program's model as the menus run them. */
class FileActionsTest
{
	/**
	 * Created once for the class and shared by every test. Each test reaches the model through
	 * d_md.
	 */
	private static MerlinApp s_app;
	private MerlinData d_md;

	/**
	 * JUnit gives each test a fresh directory, so saved files from one test never meet another's.
	 */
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
		// Assertions after each run read the results through this reference.
		d_md = s_app.getData();
		// Resetting before each test keeps rooms, scenarios and file names added by an earlier
		// test out of the next one's checks.
		op((app, md) -> md.reset());
	}

	/**
	 * Runs the hook's operation as its menu item does, with no parent component.
	 */
	private static void run(UIHook hook)
	{
		UIHook.run(null, "test", hook.getMerOp(), 0);
	}

	/**
	 * Adds to the active floor a square room, one polygon face on z = 0 from the origin. For
	 * example, size 3 gives corners (0,0), (3,0), (3,3) and (0,3), an area of 9 and the name "Room
	 * 3.0", because the double is concatenated.
	 */
	private static EgressRoom room(MerlinData md, double size)
	{
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(size, 0, 0), new Point3d(size, size, 0), new Point3d(0, size, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom room = new EgressRoom("Room " + size, model);
		md.activeFloor().add(room);
		return room;
	}

	private static UnitDouble seconds(double s)
	{
		return new UnitDouble(s, SI.SECOND);
	}

	@Test
	void savedModelOpensWithSameObjectsAndProperties()
	{
		// Setting md.filename to this path gives saveToFile its target, so no file chooser is
		// involved.
		String path = d_dir.resolve("model.pth").toString();
		op((app, md) -> {
			room(md, 3);
			NewCompUtil.addEgressComp(md, false, new EgressDoor(md.doorNameGen.nextName(), new EgressDoor.DoorGeom(new Point3d(0, 1, 0), new Point3d(0, 2, 0))));
			md.simParams.set(SimParams.RUNTIME_MAX, seconds(123));
			md.filename = path;
		});
		// A one-element array lets the lambda hand the save result out, since captured locals must
		// be effectively final.
		boolean[] saved = { false };
		UIHook.run(null, "save", new MerlinOpImpl((app, md) -> saved[0] = Save.saveToFile(app, md, false)), 0);
		assertTrue(saved[0] && new File(path).isFile());
		// A successful save clears the modified flag.
		assertFalse(d_md.modified);

		// Clearing the model here proves that the room and time limit seen after opening come from
		// the file.
		run(New.UI_HOOK);
		assertNull(d_md.filename);
		assertTrue(d_md.floors.flatten(EgressRoom.class).isEmpty());

		UIHook.run(null, "open", new MerlinOpImpl((app, md) -> Open.open(app, md, path)), 0);
		// Open stores the absolute path, so it is compared with the absolute form of the string
		// passed.
		assertEquals(new File(path).getAbsolutePath(), d_md.filename);
		List<EgressRoom> rooms = new ArrayList<>(d_md.floors.flatten(EgressRoom.class));
		assertEquals(1, rooms.size());
		assertEquals("Room 3.0", rooms.get(0).getName());
		// The 3 x 3 room from room(md, 3) must come back with an area of 9 square metres.
		assertEquals(9.0, rooms.get(0).getArea().getValue(SI.METER.pow(2)), 1e-6);
		assertEquals(123.0, d_md.simParams.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND), 1e-9);
		assertFalse(d_md.modified);
	}

	@Test
	void openOfMissingOrBrokenFileIsReportedAndKeepsTheModel() throws Exception
	{
		List<String> reported = new ArrayList<>();
		// Collects each message logged through the Application logger, so the failed opens can be
		// counted.
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord r)
			{
				reported.add(r.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger log = Logger.getLogger(Application.class.getName());
		log.addHandler(handler);
		// The finally block removes the handler even if an open throws, so later tests don't log
		// into this list.
		try
		{
			op((app, md) -> room(md, 2));
			// The file exists but holds text that is not a model, so this open fails on reading
			// rather than on finding the file.
			Path broken = Files.writeString(d_dir.resolve("broken.pth"), "not a model", StandardCharsets.UTF_8);
			for (Path p : List.of(d_dir.resolve("missing.pth"), broken))
				UIHook.run(null, "open", new MerlinOpImpl((app, md) -> Open.open(app, md, p.toString())), 0);
		}
		finally
		{
			log.removeHandler(handler);
		}
		// There is one report per failed open, and the room and empty file name from before show
		// that neither failure replaced the model.
		assertEquals(2, reported.stream().filter(m -> m.contains("Could not open")).count());
		assertEquals(1, d_md.floors.flatten(EgressRoom.class).size());
		assertNull(d_md.filename);
	}

	@Test
	void objExportRoundTripsThroughImport() throws Exception
	{
		// A rectangle tilted up by 0.5 in z along y. The indices (0,1,2) and (0,2,3) split it into
		// two triangles on the 0–2 diagonal.
		Point3d[] v = { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 1, 0.5), new Point3d(0, 1, 0.5) };
		op((app, md) -> {
			ImportedGeom geom = new ImportedGeom("Ramp");
			geom.setGeom(GeomNodeUtil.newNode(new Mesh(v, new int[] { 0, 1, 2, 0, 2, 3 }, (byte)2)));
			md.sceneGeom.add(geom);
		});
		File obj = d_dir.resolve("model.obj").toFile();
		// Called directly, with the file chosen here, instead of through a menu hook.
		ExportObj.writeObj(d_md, obj);

		// After the reset, the only imported geometry left is what the import creates.
		op((app, md) -> md.reset());
		op((app, md) -> {
			try
			{
				Import.importObj(md, obj);
			}
			catch (Exception e)
			{
				// The checked exception is rethrown unchecked, so an import failure surfaces from
				// op and fails the test.
				throw new IllegalStateException(e);
			}
		});
		List<ImportedGeom> imported = new ArrayList<>(d_md.sceneGeom.flatten(ImportedGeom.class));
		assertEquals(1, imported.size());
		assertEquals("Ramp", imported.get(0).getName());
		List<Triangle> tris = GeomUtil.convertToTriangles(0.01, imported.get(0).getGeom().flatten().getLocalGeom());
		assertEquals(2, tris.size());
		// The comparison uses sets because triangle order and corner order may change in the round
		// trip. Exactly the four original corners must come back, with coordinates read back
		// equal.
		assertEquals(Set.of(v), new HashSet<>(List.of(tris.get(0).p1, tris.get(0).p2, tris.get(0).p3, tris.get(1).p1, tris.get(1).p2, tris.get(1).p3)));
	}

	@Test
	void writeScenariosWritesOneInputPerScenarioAndTheList() throws Exception
	{
		// The assertion of two simulations below expects the reset model to hold one scenario
		// besides "Second".
		op((app, md) -> {
			room(md, 4);
			md.scenarios.add(new Scenario("Second"));
			md.filename = d_dir.resolve("office.pth").toString();
		});
		run(WriteScenarios.UI_HOOK);

		// The output directory is named after the model file's base name and sits beside it.
		Path root = d_dir.resolve("office");
		for (Scenario s : d_md.scenarios.flatten(Scenario.class))
			assertTrue(FileUtil.getInputFn(root.resolve(s.getName()).toFile(), "office").isFile(), s.getName());
		// The list file holds a "simulations" array, one entry per scenario, each marked to run.
		JSONArray sims = (JSONArray)((JSONObject)new JSONParser().parse(Files.readString(root.resolve("office_simulations.json")))).get("simulations");
		assertEquals(2, sims.size());
		for (Object sim : sims)
			assertEquals(Boolean.TRUE, ((JSONObject)sim).get("run"));
	}

	@Test
	void undoRestoresPropertyChangePassingSelectionAndRedoReappliesIt()
	{
		EgressRoom[] room = { null };
		op((app, md) -> {
			room[0] = room(md, 2);
			// Closing each try block ends its undo step, so the property change and the selection
			// change become two separate steps.
			try (var undo = Undo.begin(md, "Set time limit"))
			{
				new CompElementActions.DefProp<>(SimParams.RUNTIME_MAX).set(md, List.of(md.simParams), seconds(10));
			}
			try (var undo = Undo.begin(md, "Select"))
			{
				// Records the current, empty, selection before it changes, so undoing the step can
				// restore it.
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(room[0]);
			}
		});
		// One major undo goes back past the selection-only step and through the property change:
		// both the default time limit and the empty selection come back.
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(SimParams.RUNTIME_MAX.defVal, d_md.simParams.get(SimParams.RUNTIME_MAX));
		assertTrue(d_md.selection.isEmpty());
		// A major redo reapplies the time limit of 10 s.
		run(Undo.UI_HOOK_REDO_MAJOR);
		assertEquals(10.0, d_md.simParams.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND), 1e-9);
	}
}
