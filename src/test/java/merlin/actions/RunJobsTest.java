package merlin.actions;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.app;
import static merlin.GuiHelper.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.io.SnapshotReader;

import merlin.MerlinApp;
import merlin.builders.AgentDropper;
import merlin.builders.CorridorBuilder;
import merlin.builders.NewCompUtil;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.data.value.ImpulseFunction1d;
import merlin.geom.GeomUtil;
import merlin.gui.MerlinUDF;
import merlin.gui.Plot2dDlg;
import merlin.mv.ModelView;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Running a simulation of a model and reading its results, through the program's actions and the
 * dialogs they show, answered as a user answers them.
 */
class RunJobsTest
{
	static MerlinApp s_app;

	@TempDir
	Path d_dir;

	@BeforeAll
	static void start()
	{
		s_app = app();
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		closeAll();
	}

	/** Cancels what the windows still do (a run too), and closes them. */
	static void closeAll() throws Exception
	{
		edt(() -> {
			for (Window w : Window.getWindows())
			{
				if (w.isShowing())
					all(w, AbstractButton.class).stream().filter(b -> b.getText().equals("Cancel") && b.isEnabled()).forEach(AbstractButton::doClick);
				w.dispose();
			}
			return null;
		});
	}

	static void op(BiConsumer<MerlinApp, MerlinData> work)
	{
		UIHook.run(null, "test", new MerlinOpImpl(work), 0);
	}

	/** Starts the action as its menu item does; the test goes on while its dialogs are up. */
	static void start(UIHook hook)
	{
		SwingUtilities.invokeLater(() -> UIHook.run(null, "test", hook.getMerOp(), 0));
	}

	/** Waits until the probe (run on the event thread) gives something. */
	static <T> T await(Callable<T> probe) throws Exception
	{
		for (int i = 0; i < 600; i++, Thread.sleep(50))
		{
			T t = edt(probe);
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		throw new AssertionError("timed out");
	}

	static <T extends Window> T window(Class<T> type, String title) throws Exception
	{
		return await(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
				.filter(w -> (w instanceof Dialog d ? d.getTitle() : ((Frame)w).getTitle()).startsWith(title)).map(type::cast).findFirst().orElse(null));
	}

	static Dialog dialog(String title) throws Exception
	{
		return window(Dialog.class, title);
	}

	/** The texts the window shows. */
	static String text(Container c) throws Exception
	{
		return edt(() -> {
			StringBuilder s = new StringBuilder();
			all(c, JTextComponent.class).forEach(t -> s.append(t.getText()).append('\n'));
			all(c, JLabel.class).forEach(t -> s.append(t.getText()).append('\n'));
			return s.toString();
		});
	}

	/** Waits for the button to be there and enabled. */
	static AbstractButton button(Container c, String text) throws Exception
	{
		return await(() -> all(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText()) && x.isEnabled()).findFirst().orElse(null));
	}

	static void click(Container c, String text) throws Exception
	{
		SwingUtilities.invokeLater(button(c, text)::doClick);
	}

	/** The cells of a column of the window's table. */
	static List<String> column(Container c, int col) throws Exception
	{
		return edt(() -> {
			JTable t = all(c, JTable.class).get(0);
			List<String> cells = new ArrayList<>();
			for (int r = 0; r < t.getRowCount(); r++)
				cells.add(String.valueOf(t.getValueAt(r, col)));
			return cells;
		});
	}

	/** Waits for the run dialog to end its runs; gives its log. */
	static String awaitRun() throws Exception
	{
		Dialog dlg = dialog("Simulation ");
		await(() -> text(dlg).contains("All simulations finished."));
		return text(dlg);
	}

	/** Sets named values in the sheet EditSimParams and EditMonteCarlo show, then OK. */
	static void editSheet(String title, Object... nameValues) throws Exception
	{
		Dialog dlg = dialog(title);
		edt(() -> {
			JTable table = all(dlg, JTable.class).get(0);
			for (int i = 0; i < nameValues.length; i += 2)
				for (int row = 0; row < table.getRowCount(); row++)
					if (table.getValueAt(row, 0).equals(nameValues[i]))
						table.setValueAt(nameValues[i + 1], row, 1);
			return null;
		});
		click(dlg, "OK");
	}

	static void rect(double x0, double y0, double x1, double y1, double z)
	{
		PlanarGeomBuilder b = new PlanarGeomBuilder(PlanarGeomBuilder.Mode.RECTANGLE, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, (t, m, def, all) -> def));
		b.addPoint(new Point3d(x0, y0, z));
		b.addPoint(new Point3d(x1, y1, z));
		b.finish(null);
	}

	/** A door from (x0, y0) to (x1, y1) at z; one on an outer wall is an exit. */
	static void door(double x0, double y0, double x1, double y1, double z)
	{
		op((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				Undo.begin(md, "Door");
				NewCompUtil.addEgressComp(md, false, new EgressDoor(md.doorNameGen.nextName(), new EgressDoor.DoorGeom(new Point3d(x0, y0, z), new Point3d(x1, y1, z))));
				Undo.end(md);
			}
		});
	}

	/** Occupants of the model's first profile with the behavior (added to the model) at the points. */
	static void occupants(Behavior behavior, Point3d... occs)
	{
		op((app, md) -> {
			if (!md.behaviors.getMembers().contains(behavior))
				AddObject.add(md, md.behaviors, List.of(behavior), false);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setBehavior(behavior);
			for (Point3d p : occs)
			{
				dropper.setLocation(new UnitPoint3D(p.x, p.y, p.z, SI.METER));
				dropper.createAndAddAgent(null);
			}
		});
	}

	/** Runs the model, saved as run.pth in the test's folder, as Run Simulation does; gives its output folder. */
	private Path run() throws Exception
	{
		return run(d_dir);
	}

	/** Runs the model, saved as run.pth in the folder, as Run Simulation does; gives its output folder. */
	static Path run(Path dir) throws Exception
	{
		op((app, md) -> md.filename = dir.resolve("run.pth").toString());
		start(RunInferno.UI_HOOK_RUN);
		awaitRun();
		closeAll();
		return dir.resolve("run");
	}

	/** The exit time of each occupant (in the order of the occupants file). */
	static double[] exitTimes(Path out) throws Exception
	{
		return rows(out.resolve("run_occupants.csv"), ",").stream().skip(1).mapToDouble(r -> Double.parseDouble(r[2])).toArray();
	}

	/**
	 * Room A (0..10 x 0..4 at z 0) with an exit at x 0 (y 1..3), and a stair from x 10 (y 1..3) up
	 * to room B (15..25 x 0..4 at z 3) when stair is set; occupants of a default profile with the
	 * behavior at the points.
	 */
	static MerlinData build(boolean stair, Behavior behavior, Point3d... occs)
	{
		OccProfile profile = new OccProfile();
		op((app, md) -> {
			md.reset();
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				Undo.begin(md, "Floor");
				NewFloor.addFloor(md, new UnitDouble(3.0, SI.METER), false, false);
				md.profiles.add(profile);
				AddObject.add(md, md.behaviors, List.of(behavior), false);
				NewCompUtil.addEgressComp(md, false, new EgressDoor(md.doorNameGen.nextName(), new EgressDoor.DoorGeom(new Point3d(0, 1, 0), new Point3d(0, 3, 0))));
				Undo.end(md);
			}
		});
		rect(0, 0, 10, 4, 0);
		rect(15, 0, 25, 4, 3);
		op((app, md) -> {
			CorridorBuilder corr = new CorridorBuilder(md, true, false);
			corr.setPoint(0, new Point3d(10, 1, 0), true);
			corr.setPoint(1, new Point3d(10, 3, 0), false);
			corr.commitLastPoint();
			corr.setPoint(2, new Point3d(15, 2, 3), false);
			if (stair)
				corr.finish(null);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(profile);
			dropper.setBehavior(behavior);
			for (Point3d p : occs)
			{
				dropper.setLocation(new UnitPoint3D(p.x, p.y, p.z, SI.METER));
				dropper.createAndAddAgent(null);
			}
		});
		return s_app.getData();
	}

	static Behavior behavior(double wait)
	{
		Behavior b = new Behavior("Exit");
		if (wait > 0)
			b.add(new Wait(new ConstantCurve<>(new UnitDouble(wait, SI.SECOND))));
		b.add(new GotoExits());
		return b;
	}

	/** The cells of the file's lines. */
	static List<String[]> rows(Path file, String sep) throws Exception
	{
		return Files.readAllLines(file).stream().map(l -> Arrays.stream(l.split(sep)).map(String::trim).toArray(String[]::new)).toList();
	}

	static String[] row(List<String[]> rows, String first)
	{
		return rows.stream().filter(r -> r[0].equals(first)).findFirst().orElseThrow(() -> new AssertionError(first));
	}

	@Test
	void runWritesOutputsThatFollowFromTheModelAndShowsThem() throws Exception
	{
		MerlinData md = build(true, behavior(0), new Point3d(5, 2, 0), new Point3d(20, 2, 3));
		// the occupant upstairs is served for 10 s at a queue first
		UIHook.run(null, "test", NewQueueObject.MENU_HOOK.getMerOp(), 0);
		op((app, m) -> {
			QueueObject queue = m.selection.getSelected(QueueObject.class).iterator().next();
			queue.add(new QueueService(m.queueServiceNameGen.nextName(), new Point3d(22, 2, 3)));
			QueuePath path = new QueuePath(m.queuePathNameGen.nextName());
			path.add(new QueuePathNode(new Point3d(21, 2, 3)));
			path.add(new QueuePathNode(new Point3d(24, 2, 3)));
			queue.add(path);
			Behavior queued = new Behavior("Queue");
			queued.add(new GotoQueue(queue));
			queued.add(new GotoExits());
			m.behaviors.add(queued);
			m.agents.flatten(EgressAgent.class).stream().filter(a -> a.getName().equals("00002")).forEach(a -> a.setBehavior(queued));
		});
		start(EditSimParams.UI_HOOK);
		editSheet("Simulation Parameters", "Write JSON Output Files", true, "Snapshot Interval", "5");
		await(() -> md.simParams.get(SimParams.WRITE_JSON_FILES));
		assertEquals(5.0, edt(() -> md.simParams.get(SimParams.DT_SNAPSHOT).getValue(SI.SECOND)), 1e-9);

		// an unsaved model is saved first, to the file the user picks
		start(RunInferno.UI_HOOK_RUN);
		File pth = d_dir.resolve("tower.pth").toFile();
		JFileChooser chooser = await(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> all(w, JFileChooser.class).stream())
				.findFirst().orElse(null));
		edt(() -> {
			chooser.setSelectedFile(pth);
			chooser.approveSelection();
			return null;
		});
		assertTrue(awaitRun().contains("Simulation completed."));
		assertTrue(pth.isFile());

		// one occupant walks 5 m to the exit at 1.19 m/s, after accelerating for 1.1 s; the other is
		// served for 10 s, comes down the stair (5.83 m along its slope at 0.77 of its speed) and
		// walks 10 m to the exit
		Path out = d_dir.resolve("tower");
		double speed = 1.19;
		List<String[]> occs = rows(out.resolve("tower_occupants.csv"), ",");
		assertEquals(5 / speed + 1.1 / 2, Double.parseDouble(row(occs, "0")[2]), 0.1);
		assertEquals(5, Double.parseDouble(row(occs, "0")[11]), 0.1);
		assertEquals(10, Double.parseDouble(row(occs, "1")[18]), 1e-6);
		double last = Double.parseDouble(row(occs, "1")[2]);
		List<String[]> summary = rows(out.resolve("tower_summary.txt"), "\t");
		assertEquals("2", row(summary, "Floor 0 m->Door01")[4]);
		assertEquals("1", row(summary, "Floor 0 m->Stair00->Top Door")[4]);
		String[] bottom = row(summary, "Floor 0 m->Stair00->Bottom Door");
		assertEquals("1", bottom[4]);
		assertEquals(10 / speed, last - Double.parseDouble(bottom[2]), 0.15);
		assertEquals(Math.hypot(5, 3) / (speed * 0.77), Double.parseDouble(bottom[2]) - Double.parseDouble(row(summary, "Floor 0 m->Stair00->Top Door")[2]), 0.15);
		List<String[]> rooms = rows(out.resolve("tower_rooms.csv"), ",");
		String[] end = rooms.get(rooms.size() - 1);
		assertEquals(last, Double.parseDouble(end[1]), 0.006); // the same time, to two decimals
		assertEquals(List.of("", end[1], "0", "2", "0", "0", "0"), List.of(end));
		String[] served = rows(out.resolve("tower_queue_services.csv"), ",").getLast();
		assertEquals("1", served[3]);
		assertEquals(10, Double.parseDouble(served[4]), 1e-6);
		assertTrue(Files.readString(out.resolve("tower_occupants.json")).contains("\"exitTime\": " + last));
		String index = Files.readString(out.resolve("tower.pfr"));
		assertTrue(index.contains("out_doors_json=tower_doors.json") && index.contains("out_queue_paths_info=tower_queue_paths.csv"), index);
		for (String[] entry : rows(out.resolve("tower.pfr"), "="))
			if (entry[0].startsWith("out_"))
				assertTrue(Files.isRegularFile(out.resolve(entry[1])), entry[1]);

		// the results viewer stand-in names what it would open
		ByteArrayOutputStream viewed = new ByteArrayOutputStream();
		StreamHandler log = new StreamHandler(viewed, new SimpleFormatter());
		Logger.getLogger(Behemoth.class.getName()).addHandler(log);
		click(dialog("Simulation "), "Show Results");
		await(() -> {
			log.flush();
			return viewed.size() > 0;
		});
		Logger.getLogger(Behemoth.class.getName()).removeHandler(log);
		assertTrue(viewed.toString().contains(out.resolve("tower.pfr") + " (found)\n" + out.resolve("tower.geom") + " (found)"), viewed.toString());
		start(ShowFile.SHOW_SUMMARY_HOOK);
		assertTrue(text(dialog("tower_summary.txt")).contains("Total Occupants:    2"));
		start(ShowFile.SHOW_PERFORMANCE_HOOK);
		assertTrue(text(dialog("tower_performance.txt")).contains("Occupants:           2"));
		closeWindows();

		// resumed from its last snapshot, the run ends as it did
		String usage = Files.readString(out.resolve("tower_rooms.csv"));
		start(ResumeInferno.UI_HOOK);
		Dialog choose = dialog("Choose Snapshot");
		assertEquals((int)(last / 5), (int)edt(() -> all(choose, JList.class).get(0).getModel().getSize()));
		click(choose, "OK");
		awaitRun();
		assertEquals(usage, Files.readString(out.resolve("tower_rooms.csv")));

		// the plots open on the program's window (built, not shown)
		MerlinApp gui = edt(() -> new MerlinApp(new String[0]));
		try
		{
			op((app, m) -> Open.open(app, m, pth.getPath()));
			start(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
			Plot2dDlg plot = window(Plot2dDlg.class, "Time History Plot - tower_rooms.csv");
			assertTrue(edt(() -> all(plot, JList.class).get(0).getModel().getElementAt(2).equals("Occupant Count: Floor 0 m->Room00")));
			assertEquals(plot.getCountMode(), edt(() -> all(plot, JComboBox.class).get(0).getSelectedItem()));
			start(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
			Plot2dDlg flow = window(Plot2dDlg.class, "Time History Plot - tower_doors.csv");
			assertTrue(edt(() -> all(flow, JList.class).get(0).getModel().getElementAt(2).equals("Door Usage: Floor 0 m->Door01")));
			assertEquals(flow.getFlowRateMode(), edt(() -> all(flow, JComboBox.class).get(0).getSelectedItem()));
		}
		finally
		{
			s_app = edt(() -> {
				gui.getMainFrame().dispose();
				return new MerlinApp();
			});
		}
	}

	@Test
	void runDialogPausesResumesStopsAtASnapshotAndCancels() throws Exception
	{
		MerlinData md = build(true, behavior(1e6), new Point3d(5, 2, 0));
		op((app, m) -> {
			m.filename = d_dir.resolve("tower.pth").toString();
			m.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(1e6, SI.SECOND));
			m.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(0, SI.SECOND)); // no periodic snapshots
		});
		start(RunInferno.UI_HOOK_DEBUG);
		Dialog dlg = dialog("Simulation ");
		click(dlg, "Pause");
		click(dlg, "Resume");
		click(dlg, "Pause");
		button(dlg, "Resume");
		Thread.sleep(600);
		String paused = text(dlg).replaceAll("(?s).*Time: ([0-9.]+) s.*", "$1");
		click(dlg, "Stop");
		assertFalse(awaitRun().contains("Simulation completed."));
		SimOutputDir outDir = ScenarioUtil.getOutputDir(md, md.scenarios.getActive(), 0);
		List<SnapshotReader.SnapshotInfo> snapshots = SnapshotReader.getSnapshots(outDir);
		assertEquals(1, snapshots.size());
		assertEquals(Double.parseDouble(paused), snapshots.get(0).t, 0.1);
		closeWindows();

		// run again: it asks before overwriting the outputs
		start(RunInferno.UI_HOOK_RUN);
		click(dialog("Overwrite Files?"), "Yes");
		Dialog again = dialog("Simulation ");
		button(again, "Pause");
		click(again, "Cancel");
		assertFalse(awaitRun().contains("Simulation completed."));
		assertFalse(Files.exists(outDir.current.getSnapshotFile()));
	}

	@Test
	void modelWithNoWayOutIsReportedAndNotRun() throws Exception
	{
		build(false, behavior(0), new Point3d(5, 2, 0), new Point3d(20, 2, 3));
		op((app, md) -> md.filename = d_dir.resolve("tower.pth").toString());
		start(RunInferno.UI_HOOK_RUN);
		Dialog warnings = dialog("Model Warnings");
		assertEquals(List.of("\"00002\" cannot reach any exits."), column(warnings, 1));
		click(warnings, "Cancel");
		await(() -> !warnings.isShowing());
		assertFalse(Files.exists(d_dir.resolve("tower/tower_summary.txt")));
	}

	@Test
	void goingToOccupantTargetsInAModelWithoutAnyIsReportedAndNotRun() throws Exception
	{
		Behavior targets = new Behavior("Targets");
		targets.add(new GotoOccTarget());
		build(false, targets, new Point3d(5, 2, 0));
		op((app, md) -> md.filename = d_dir.resolve("targets.pth").toString());
		start(RunInferno.UI_HOOK_RUN);
		click(dialog("Model Problems"), "Yes"); // the behavior has no ending action
		assertEquals(List.of("\"00001\" cannot reach any occupant targets."), column(dialog("Model Errors"), 1));
	}

	@Test
	void monteCarloVariationsAreRunAndCompared() throws Exception
	{
		MerlinData md = build(true, behavior(0), new Point3d(5, 2, 0), new Point3d(20, 2, 3));
		op((app, m) -> m.filename = d_dir.resolve("tower.pth").toString());
		start(EditMonteCarlo.UI_HOOK);
		editSheet("Monte Carlo", "Variation Count", "3");
		await(() -> md.monteCarlo.get(MonteCarlo.VARIATION_COUNT) == 3);
		start(RunInferno.UI_HOOK_RUN);
		awaitRun();

		// each variation's completion time and longest walk, from its occupants file
		double[] lastExits = new double[3];
		List<String> maxDistances = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			List<String[]> occs = rows(d_dir.resolve("tower/tower_" + (i + 1) + "/tower_" + (i + 1) + "_occupants.csv"), ",").subList(1, 3);
			lastExits[i] = occs.stream().mapToDouble(r -> Double.parseDouble(r[2])).max().getAsDouble();
			maxDistances.add(String.format("%.2f", occs.stream().mapToDouble(r -> Double.parseDouble(r[11])).max().getAsDouble()));
		}
		assertNotEquals(lastExits[0], lastExits[1]); // the occupants start at random places
		List<String> expected = new ArrayList<>(Arrays.stream(lastExits).mapToObj(t -> String.format("%.2f", t)).toList());
		var stats = Arrays.stream(lastExits).summaryStatistics();
		for (double v : new double[] { stats.getMin(), stats.getAverage(), stats.getMax() })
			expected.add(String.format("%.2f", v));
		List<String[]> summary = rows(d_dir.resolve("tower/tower_summary.csv"), ",");
		assertEquals(List.of("tower_1", "tower_2", "tower_3"), summary.subList(1, 4).stream().map(r -> r[0]).toList());
		assertEquals(expected.subList(3, 6), List.of(row(summary, "min of last exit (s)")[1], row(summary, "average of last exit (s)")[1],
				row(summary, "max of last exit (s)")[1]));

		start(MonteCarloResults.UI_HOOK_COMPLETION_TIMES);
		assertEquals(expected, column(dialog("Default"), 1));
		closeWindows();
		start(MonteCarloResults.UI_HOOK_TRAVEL_DISTANCES);
		assertEquals(maxDistances, column(dialog("Default"), 2).subList(0, 3));
	}

	/** An obstacle drawn as a rectangle with the Add an Obstacle tool's builder. */
	static void obstacle(double x0, double y0, double x1, double y1, double z)
	{
		PlanarGeomBuilder b = new PlanarGeomBuilder(PlanarGeomBuilder.Mode.RECTANGLE, ModelView::addBlockage);
		b.addPoint(new Point3d(x0, y0, z));
		b.addPoint(new Point3d(x1, y1, z));
		b.finish(null);
	}

	@Test
	void occupantsGoRoundAnImpassableObstacle() throws Exception
	{
		op((app, md) -> md.reset());
		rect(0, 0, 10, 8, 0);
		rect(10, 0, 18, 8, 0);
		door(10, 3, 10, 4.2, 0);
		door(0, 5, 0, 6.5, 0);
		// a default obstacle (a speed factor of 0) with 2.5 m free on each side
		obstacle(5, 2.5, 6, 5.5, 0);
		occupants(behavior(0), new Point3d(7, 3, 0), new Point3d(12, 3, 0));
		// the ways round are 9 and 13 m long, 8 and 11 s at 1.19 m/s
		for (double t : exitTimes(run()))
			assertTrue(t < 15, "left at " + t);
	}

	@Test
	void aMovementGroupGathersAndWalksOutTogether() throws Exception
	{
		twoRooms();
		occupants(behavior(0), new Point3d(2, 2, 0), new Point3d(2, 8, 0), new Point3d(9, 5, 0));
		op((app, md) -> md.selection.set(List.copyOf(md.agents.flatten(EgressAgent.class))));
		UIHook.run(null, "test", CreateSingleGroupAction.UI_HOOK.getMerOp(), 0);

		// alone, the one at the door leaves at 9.8 s and the two farthest walk about 18.5 m; in the
		// group the one ahead waits for them, and they walk at their speed
		var t = Arrays.stream(exitTimes(run())).summaryStatistics();
		assertEquals((Math.hypot(8, 3) + 10) / 1.19 + 1.1 / 2, t.getMax(), 0.5);
		assertTrue(t.getMax() - t.getMin() < 2, t.toString());
	}

	@Test
	void elevatorTakesAsManyAsItCarriesAndComesBackForTheRestAndNamesItsLevels() throws Exception
	{
		// floors at 0 and 4 m, a room 0..10 x 0..10 on each with an exit at x 0 below; the 2 x 2 m
		// shaft beside the lower one (a 1 m door at y 10) made an elevator of nominal load 4 over both
		floors(4);
		rect(0, 0, 10, 10, 0);
		rect(0, 0, 10, 10, 4);
		rect(4, 10, 6, 12, 0);
		door(0, 4, 0, 6, 0);
		door(4.5, 10, 5.5, 10, 0);
		MerlinData md = s_app.getData();
		op((app, m) -> m.selection.set(m.floors.flatten(EgressRoom.class).stream().filter(r -> r.getBounds().getMinY() > 9.9).toList()));
		start(CreateElevator.UI_HOOK);
		Dialog dlg = dialog("New Elevator");
		edt(() -> { all(dlg, MerlinUDF.class).get(0).setValue(new UnitDouble(4, SIUS.unit(9))); return null; });
		click(dlg, "OK");
		await(() -> !md.elevators.getMembers().isEmpty());
		Behavior ride = new Behavior("Ride");
		ride.add(new GotoElevators(Set.copyOf(md.elevators.flatten(Elevator.class))));
		ride.add(new GotoExits());
		occupants(ride, new Point3d(2, 2, 4), new Point3d(5, 2, 4), new Point3d(8, 2, 4), new Point3d(2, 5, 4), new Point3d(8, 5, 4),
				new Point3d(2, 8, 4), new Point3d(8, 8, 4));
		Path out = run();

		// riders step in and make room: trips of 4 and 3, the car back for the rest after a round
		// trip (about 42 s); those left stand at the landing meanwhile: nobody walks round the others
		double[] exits = exitTimes(out);
		Arrays.sort(exits);
		assertTrue(exits[3] - exits[0] < 10 && exits[6] - exits[4] < 10 && exits[4] - exits[0] < 50 && exits[4] - exits[3] > 20, Arrays.toString(exits));
		for (String[] r : rows(out.resolve("run_occupants.csv"), ",").subList(1, 8))
			assertTrue(Double.parseDouble(r[11]) < 35, r[1] + " walked " + r[11] + " m");
		assertTrue(CrowdRunTest.closest(out) > 0.315); // nobody walks over another
		List<String[]> summary = rows(out.resolve("run_summary.txt"), "\t");
		assertEquals("7", row(summary, "Elevator1->Floor 0 m")[4]);
		assertEquals("7", row(summary, "Elevator1->Floor 4 m")[4]);
	}

	/** A new model with floors at 0 and at the height. */
	static void floors(double height)
	{
		op((app, md) -> {
			md.reset();
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				Undo.begin(md, "Floor");
				NewFloor.addFloor(md, new UnitDouble(height, SI.METER), false, false);
				Undo.end(md);
			}
		});
	}

	/** Rooms A (0..10 x 0..10) and B (10..20 x 0..10) with 2 m doors between them and out at x 20. */
	static void twoRooms()
	{
		floors(3);
		rect(0, 0, 10, 10, 0);
		rect(10, 0, 20, 10, 0);
		door(10, 4, 10, 6, 0);
		door(20, 4, 20, 6, 0);
	}

	@Test
	void occupantsOfSourcesMadeWithTheToolWalkOutAndThoseLeftInsideAreCounted() throws Exception
	{
		twoRooms();
		op((app, md) -> {
			Object roomB = GeomUtil.findRoom(md, new Point3d(15, 5, 0), 0).room;
			md.selection.set(List.of(GeomUtil.findRoom(md, new Point3d(5, 5, 0), 0).room, roomB));
			AddOccupantSourceAction.UI_HOOK.getMerOp().run(app, md);
			// each emits 2 at the start; the occupants of room B's source then stay
			Behavior stay = new Behavior("Stay");
			AddObject.add(md, md.behaviors, List.of(stay), false);
			for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class))
			{
				source.set(OccSourceObj.PROP_FLOW_RATE, new ImpulseFunction1d(new UnitDouble(0, SI.SECOND), 2));
				if (source.getComponent() == roomB)
					source.set(OccSourceObj.PROP_BEHAVIOR_DIST, new InfiniteUrn<>(stay));
			}
			md.filename = d_dir.resolve("run.pth").toString();
		});
		start(RunInferno.UI_HOOK_RUN);
		click(dialog("Model Problems"), "Yes"); // "Stay" has no ending action
		assertTrue(awaitRun().contains("occupants remaining: 2"));
		double[] exits = exitTimes(d_dir.resolve("run"));
		Arrays.sort(exits);
		// room A's occupants walk out (at most 21 m) at about 1.19 m/s
		assertTrue(exits[1] < 21 / 1.19 + 2, Arrays.toString(exits));
		assertEquals(Double.POSITIVE_INFINITY, exits[2]);
	}

	/**
	 * A client at the point on a vehicle (where its assistant stands: 0.9 m behind it) waits for the
	 * team's assistant at (15, 8), added after her or before; both go out then.
	 */
	static void assistance(Point3d client, boolean clientFirst)
	{
		AssistedEvacTeam team = new AssistedEvacTeam();
		Behavior assist = new Behavior("Assist"), wait = new Behavior("Wait");
		assist.add(new AssistOccupants(team));
		assist.add(new GotoExits());
		wait.add(new WaitForAssistance(Set.of(team)));
		wait.add(new GotoExits());
		VehicleShape chair = new VehicleShape();
		chair.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { new Point3d(-0.9, 0, 0) });
		OccProfile onVehicle = new OccProfile();
		onVehicle.set(OccProfile.PROP_VEHICLE_SHAPE, chair);
		op((app, md) -> {
			md.vehicleShapes.add(chair);
			md.profiles.add(onVehicle);
			md.assistedEvacTeams.add(team);
			AddObject.add(md, md.behaviors, List.of(wait), false);
		});
		if (!clientFirst)
			occupants(assist, new Point3d(15, 8, 0));
		op((app, md) -> {
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(onVehicle);
			dropper.setBehavior(wait);
			dropper.setLocation(new UnitPoint3D(client.x, client.y, client.z, SI.METER));
			dropper.createAndAddAgent(null);
		});
		if (clientFirst)
			occupants(assist, new Point3d(15, 8, 0));
	}

	/** The assistance above in the two rooms, the client at (3, 5). Gives the exit times (client, assistant). */
	private double[] assistedEvacuation(boolean clientFirst) throws Exception
	{
		twoRooms();
		assistance(new Point3d(3, 5, 0), clientFirst);
		Path out = run();
		double[] exits = exitTimes(out); // in the order added
		Files.move(out, d_dir.resolve("run " + clientFirst)); // the next run doesn't ask to overwrite
		return clientFirst ? exits : new double[] { exits[1], exits[0] };
	}

	@Test
	void assistedEvacuationEndsTheSameWhicheverOccupantWasAddedFirst() throws Exception
	{
		double[] clientFirst = assistedEvacuation(true);
		assertTrue(clientFirst[1] < 30, Arrays.toString(clientFirst));
		// within half a second: the assistant may see her a step later, and her first heading (drawn
		// anew for each model) changes how far it walks round to its place at her as she turns
		assertArrayEquals(clientFirst, assistedEvacuation(false), 0.5);
	}

	@Test
	void anAssistantBesideOrInFrontOfTheVehicleTakesItsClientOut() throws Exception
	{
		// its place beside her nearer than their radii reduced by the Reduction Factor: it comes there; in front of her: it
		// goes out with her, not before
		for (Point3d place : new Point3d[] { new Point3d(0, 0.6, 0), new Point3d(0.85, 0, 0) })
		{
			twoRooms();
			assistance(new Point3d(3, 5, 0), true);
			op((app, md) -> md.vehicleShapes.flatten(VehicleShape.class)
					.forEach(v -> v.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { place })));
			double[] exits = exitTimes(run(Files.createDirectory(d_dir.resolve("at " + place.y))));
			assertTrue(exits.length == 2 && Arrays.stream(exits).allMatch(t -> t < 40), Arrays.toString(exits));
		}
	}

	@Test
	void aBehaviorEndingInResumePriorGoesBackAfterTheChangeBehavior() throws Exception
	{
		// "Main": Change Behavior to "Detour", then Goto Exits; "Detour": Wait 5 s, then Resume Prior
		floors(3);
		rect(0, 0, 10, 4, 0);
		door(0, 1, 0, 3, 0);
		Behavior main = new Behavior("Main"), detour = new Behavior("Detour");
		detour.add(new Wait(new ConstantCurve<>(new UnitDouble(5, SI.SECOND))));
		detour.add(new ResumePrior());
		op((app, md) -> AddObject.add(md, md.behaviors, List.of(detour), false));
		main.add(new ChangeBehavior(new Urn<>(detour)));
		main.add(new GotoExits());
		occupants(main, new Point3d(5, 2, 0));
		// the model checks find nothing (no Model Problems dialog); it waits 5 s, then walks 5 m out
		assertEquals(5 + 5 / 1.19, exitTimes(run())[0], 1.5);
	}
}
