/*
 * Drives model-building operations on the shared headless program's data the way the menus do.
 * Each test resets the model through an operation, builds rooms from rectangle faces, and selects
 * objects before running a UIHook's operation inside answering, so a callback handles each modal
 * dialog. Some tests create a ModelView and feed it synthetic mouse and key events in top view to
 * use the drawing tools, removing it as an observer afterwards. Assertions then read the resulting
 * floors, rooms, doors, stairs, elevators and blockages, often after updateTopology refreshes
 * connections.
 */
package merlin.actions;

import static merlin.GuiHelper.answering;
import static merlin.GuiHelper.app;
import static merlin.GuiHelper.button;
import static merlin.GuiHelper.drag;
import static merlin.GuiHelper.edt;
import static merlin.GuiHelper.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.SeparateGeom;
import merlin.builders.ToolNames;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.gui.FloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewFloorDlg;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * The jobs that build a model (floors, rooms, doors, elevators, geometry operations, obstructions),
 * run on a headless program's model as its menus run them, the user answering their dialogs.
 */
class BuildJobsTest
{
	/**
	 * One program serves every test; each test takes its data again after the reset.
	 */
	private static MerlinApp s_app;
	private MerlinData d_md;

	@BeforeAll
	static void start()
	{
		s_app = app();
	}

	@BeforeEach
	void reset()
	{
		d_md = s_app.getData();
		// The reset runs as an operation, so it happens on the event thread under the write lock.
		op((app, md) -> md.reset());
	}

	/** Adds a rectangle at height z to the model, its face up (ccw) or down. */
	private static Model rect(Model model, double z, boolean ccw, double x0, double y0, double x1, double y1)
	{
		Point3d[] pts = { new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z) };
		// The ccw flag sets which way the plane's normal faces; the assertion stops the fixture if
		// the face is not added.
		assertTrue(model.addPolygonFace(0, new Plane3d(ccw, pts), pts));
		return model;
	}

	private EgressRoom room(Floor floor, Model model)
	{
		// Names come from the model's generator, so each room added gets a distinct name.
		EgressRoom room = new EgressRoom(d_md.roomNameGen.nextName(), model);
		floor.add(room);
		return room;
	}

	/** A rectangular room lying on the floor. */
	private EgressRoom room(Floor floor, double x0, double y0, double x1, double y1)
	{
		// The rectangle is placed at the floor's working height.
		return room(floor, rect(new Model(), floor.getWorkingZ().getValue(SI.METER), true, x0, y0, x1, y1));
	}

	private static double area(EgressRoom room)
	{
		return room.getArea().getValue(SI.METER.pow(2));
	}

	/**
	 * Selects the objects and runs the hook's operation, as its menu item does; the user answers
	 * each modal dialog it shows (a dialog the user leaves open is then closed).
	 */
	private void run(UIHook hook, Consumer<Dialog> user, Object... selection) throws Exception
	{
		// The selection is set and the operation run inside one event-thread task, while
		// answering's timer handles any modal dialog.
		answering(user, () -> {
			d_md.selection.set(List.of(selection));
			hook.getMerOp().run(s_app, d_md);
		});
	}

	private void run(UIHook hook, Object... selection) throws Exception
	{
		// The default user fails the test on any dialog; answering rethrows it as an
		// AssertionError.
		run(hook, d -> {
			throw new AssertionError("unexpected dialog " + d.getTitle());
		}, selection);
	}

	private static JOptionPane optionPane(Dialog d)
	{
		// Takes the dialog's first content component to be its option pane.
		return (JOptionPane)((JDialog)d).getContentPane().getComponent(0);
	}

	/** The value field of an input asked for with a JOptionPane. */
	private static MerlinUDF field(Dialog d)
	{
		// The option pane's message is an array whose second element is the value field.
		return (MerlinUDF)((Object[])optionPane(d).getMessage())[1];
	}

	private static void ok(Dialog d)
	{
		// A guiDialog is confirmed by clicking its button at index 1; any other dialog gets
		// OK_OPTION set on its option pane.
		if (d instanceof guiDialog dlg)
			dlg.getButton(1).doClick();
		else
			optionPane(d).setValue(JOptionPane.OK_OPTION);
	}

	@Test
	void floorsAreAddedActivatedAndShown() throws Exception
	{
		Floor ground = d_md.activeFloor();
		// The high room sits at 3.5 m before any floor exists there, so adding a floor at 3.5 m
		// should move it.
		EgressRoom low = room(ground, 0, 0, 4, 4), high = room(ground, rect(new Model(), 3.5, true, 0, 0, 4, 4));
		run(NewFloor.UI_HOOK, d -> {
			NewFloorDlg dlg = (NewFloorDlg)d;
			assertTrue(dlg.getFloorLoc().getValue(SI.METER) > 0);
			dlg.setFloorLoc(new UnitDouble(0.0, SI.METER));
			// Zero is refused because the ground floor already lies at that height.
			assertFalse(dlg.validateData(false, false), "a floor already lies there");
			dlg.setFloorLoc(new UnitDouble(3.5, SI.METER));
			ok(d);
		});
		List<Floor> floors = List.copyOf(d_md.floors.getMembers(Floor.class));
		Floor added = floors.get(1);
		assertEquals(List.of(ground, added), floors);
		assertEquals(3.5, added.getWorkingZ().getValue(SI.METER), 1e-9);
		// After the new floor is added, the room at 3.5 m belongs to it, while the low room stays
		// on the ground floor.
		assertSame(added, d_md.hierarchy.getAncestor(high, Floor.class));
		assertSame(ground, d_md.hierarchy.getAncestor(low, Floor.class));

		run(SetActiveFloor.UI_HOOK, added);
		assertSame(added, d_md.activeFloor());
		edt(() -> {
			// Choosing a floor in a fresh combo box makes it the active floor.
			new FloorComboBox(d_md).setSelectedItem(ground);
			return null;
		});
		assertSame(ground, d_md.activeFloor());
		ground.setVisible(false);
		run(ShowAllFloors.UI_HOOK);
		assertTrue(ground.isVisible() && added.isVisible());
	}

	private static void click(Component view, int clicks, double x, double y)
	{
		// A click is a drag with equal endpoints, for which drag sends no dragged event.
		drag(view, clicks, x, y, x, y);
	}

	@Test
	void toolsDrawRoomsWallsStairsAndRamps() throws Exception
	{
		Floor upper = new Floor("Floor 3", new UnitDouble(3.0, SI.METER));
		d_md.floors.add(upper);
		// The view is built on the event thread; it observes data events, and the finally block
		// removes it so later tests do not update it.
		ModelView mv = edt(() -> new ModelView(d_md, new MerlinColors()));
		try
		{
			edt(() -> {
				Component view = mv.getMainView(), bar = mv.getMainPanel();
				// A 300 by 300 view in top view fits drag's mapping: 10 pixels a metre, with (0,0)
				// at pixel (150,150) and y up.
				view.setSize(300, 300);
				button(mv.getMainMenu(), ToolNames.TOP_VIEW).doClick();
				button((Container)bar, ToolNames.NEW_RECT_ROOM).doClick();
				drag(view, 1, 0, 0, 10, 5);
				for (KeyListener l : view.getKeyListeners())
					l.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
				// With Ctrl held, a second rectangle from (8,-1) to (11,1) overlapping the first
				// room's corner.
				drag(view, 1, 8, -1, 11, 1);
				button((Container)bar, ToolNames.NEW_POLY_ROOM).doClick();
				for (double[] p : new double[][] { { 0, 8 }, { 10, 8 }, { 10, 12 }, { 0, 12 } })
					click(view, 1, p[0], p[1]);
				click(view, 2, 0, 12);
				button((Container)bar, ToolNames.ADD_THICK_WALL).doClick();
				// A thick wall from (5,10) to (5,13) and then a thin one from (7,7) to (7,13),
				// each ended with a double click.
				click(view, 1, 5, 10);
				click(view, 1, 5, 13);
				click(view, 2, 5, 13);
				button((Container)bar, ToolNames.ADD_THIN_WALL).doClick();
				click(view, 1, 7, 7);
				click(view, 1, 7, 13);
				click(view, 2, 7, 13);
				button((Container)bar, ToolNames.NEW_ONE_CLICK_STAIR).doClick();
				// A stair placed at x=9.9, just inside the first room's edge at x=10.
				click(view, 1, 9.9, 3);
				button((Container)bar, ToolNames.NEW_TWO_CLICK_RAMP).doClick();
				// A ramp 2 m wide along y=4.9 near the first room's top edge, then a click at
				// y=8.1 near the polygon room's bottom edge.
				drag(view, 1, 2, 4.9, 4, 4.9);
				click(view, 1, 3, 8.1);
				return null;
			});
			// a room drawn on the upper floor over the first one, snapping to its corners (Ctrl: adding again)
			run(SetActiveFloor.UI_HOOK, upper);
			edt(() -> {
				Component view = mv.getMainView();
				button((Container)mv.getMainPanel(), ToolNames.NEW_RECT_ROOM).doClick();
				for (KeyListener l : view.getKeyListeners())
					l.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
				// With the upper floor active and Ctrl held, the same 10 by 5 rectangle as the
				// first room.
				drag(view, 1, 0, 0, 10, 5);
				return null;
			});
		}
		finally
		{
			d_md.getEvents().removeObserver(mv);
		}
		List<EgressRoom> rooms = List.copyOf(d_md.floors.flatten(EgressRoom.class));
		assertEquals(4, rooms.size());
		assertEquals(4, rooms.stream().map(EgressRoom::getName).distinct().count(), "names after the thin wall's split");
		// 48 m² is the 10 by 5 room less the 2 by 1 m overlap with the second rectangle.
		assertEquals(48.0, area(rooms.get(0)), 1e-6);
		assertEquals(List.of(rooms.get(3)), List.copyOf(upper.getMembers()));
		assertEquals(3.0, rooms.get(3).getBounds().getMinZ(), 1e-9);
		// The 7 by 4 part left of the thin wall at x=7, less 0.2 m by 2 m where the thick wall
		// crosses from y=10 to the room's edge at 12.
		assertEquals(28.0 - 0.2 * 2, area(rooms.get(1)), 1e-6);
		// The 3 by 4 part right of the thin wall.
		assertEquals(12.0, area(rooms.get(2)), 1e-6);

		EgressStair stair = d_md.floors.flatten(EgressStair.class).iterator().next();
		EgressCorridor.CorridorGeom geom = stair.getCorridorGeom();
		// The stair starts on the room's edge at x=10 and rises to the upper floor at 3 m.
		assertEquals(10.0, geom.bottom.p1.x, 1e-9);
		assertEquals(3.0, geom.top.p1.z, 1e-9);
		EgressCorridor ramp = d_md.floors.flatten(EgressCorridor.class).stream().filter(c -> !(c instanceof EgressStair)).findFirst().get();
		assertEquals(2.0, ramp.getCorridorGeom().getWidth(), 1e-9);
		// The ramp spans the 3 m gap between y=5 and y=8 with the 2 m width dragged.
		assertEquals(3.0, ramp.getCorridorGeom().getLength(), 1e-9);
		d_md.updateTopology();
		assertEquals(Set.copyOf(rooms.subList(0, 2)), Set.copyOf(ramp.getConnections(EgressRoom.class)));
	}

	@Test
	void twoPointStairStartsOnTheActiveFloorsEdgeUnderARoomAbove() throws Exception
	{
		Floor upper = new Floor("Floor 3", new UnitDouble(3.0, SI.METER));
		d_md.floors.add(upper);
		EgressRoom low = room(d_md.activeFloor(), 0, 0, 10, 10), far = room(upper, 14, 0, 24, 10);
		room(upper, 0, 0, 10, 10);
		ModelView mv = edt(() -> new ModelView(d_md, new MerlinColors()));
		try
		{
			edt(() -> {
				Component view = mv.getMainView();
				view.setSize(300, 300);
				button(mv.getMainMenu(), ToolNames.TOP_VIEW).doClick();
				button((Container)mv.getMainPanel(), ToolNames.NEW_TWO_CLICK_STAIR).doClick();
				// The stair's bottom is dragged 2 m along the low room's edge at x=10; its top is
				// a click on the far room's edge at x=14.
				drag(view, 1, 10, 4, 10, 6);
				click(view, 1, 14, 5);
				return null;
			});
		}
		finally
		{
			d_md.getEvents().removeObserver(mv);
		}
		EgressStair stair = d_md.floors.flatten(EgressStair.class).iterator().next();
		d_md.updateTopology();
		// The stair connects to the far room it was clicked to, not to the upper room directly
		// above its start.
		assertEquals(Set.of(low, far), Set.copyOf(stair.getConnections(EgressRoom.class)));
	}

	@Test
	void gapsAreClosedThenSharedWallsGetDoorsMadeOneWay() throws Exception
	{
		Floor ground = d_md.activeFloor();
		// The rooms are 0.05 m apart: the right one starts at x=5.05.
		EgressRoom left = room(ground, 0, 0, 5, 4), right = room(ground, 5.05, 0, 10, 4);
		run(CloseGapsAction.UI_HOOK, BuildJobsTest::ok, left, right);
		// The right room now reaches x=5: 5 by 4 = 20 m² instead of 4.95 by 4.
		assertEquals(20.0, area(right), 1e-9);

		run(AddDoorsForRoomEdges.UI_HOOK, left, right);
		EgressDoor door = d_md.floors.flatten(EgressDoor.class).iterator().next();
		assertEquals(1, d_md.floors.flatten(EgressDoor.class).size());
		assertEquals(Set.of(left, right), Set.of(door.getConnectedComps()));
		// The door spans the whole shared 4 m wall at x=5.
		assertEquals(4.0, door.getUDWidth().getValue(SI.METER), 1e-9);

		run(MakeDoorsOneway.UI_HOOK, left);
		// Made one-way from the left (west) room, the door lets occupants pass east.
		assertEquals(EgressDoorDir.EAST, door.getState().getInitialValue());
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertFalse(door.getState().getInitialValue().isOneWay());
	}

	@Test
	void elevatorServesTheFloorsItsShaftMeets() throws Exception
	{
		Floor ground = d_md.activeFloor(), upper = new Floor("Floor 3", new UnitDouble(3.0, SI.METER));
		d_md.floors.add(upper);
		EgressRoom lobby = room(ground, 0, 0, 10, 10), upperLobby = room(upper, 0, 0, 10, 10), shaft = room(ground, 10, 4, 12, 6);
		// A door on x=10 joins the lobby to the shaft room.
		ground.add(new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(10, 4.5, 0), new Point3d(10, 5.5, 0))));
		d_md.updateTopology();
		run(CreateElevator.UI_HOOK, BuildJobsTest::ok, shaft);
		Elevator elevator = (Elevator)d_md.elevators.getMembers().iterator().next();
		// The shaft room is taken out of the floors when it becomes the elevator.
		assertFalse(d_md.floors.flatten(EgressRoom.class).contains(shaft));
		assertEquals(Set.of(ground, upper), elevator.getFloorLevelMap().keySet());
		assertSame(ground, elevator.getDischargeFloor());
		d_md.updateTopology();
		for (ElevatorRoom level : elevator.getFloorLevelMap().values())
			assertTrue(level.getDoors().stream().anyMatch(d -> List.of(d.getConnectedComps()).contains(
					level.getBounds().getMinZ() < 1 ? lobby : upperLobby)));
	}

	@Test
	void roomsAreSeparatedCleanedUpAndMoved() throws Exception
	{
		Floor ground = d_md.activeFloor();
		// One room whose model holds two separate rectangles, 2 by 2 (4 m²) and 3 by 2 (6 m²).
		EgressRoom split = room(ground, rect(rect(new Model(), 0, true, 0, 0, 2, 2), 0, true, 5, 0, 8, 2));
		run(SeparateGeom.UI_HOOK, split);
		List<EgressRoom> rooms = List.copyOf(d_md.floors.flatten(EgressRoom.class));
		assertEquals(2, rooms.size());
		// The original room keeps the 6 m² piece, and a new room takes the 4 m² one.
		assertEquals(6.0, area(split), 1e-9);
		assertEquals(4.0, area(rooms.get(0) == split ? rooms.get(1) : rooms.get(0)), 1e-9);

		EgressRoom down = room(ground, 0, 5, 2, 7);
		// Built with ccw false, the face's normal points down, as the next line checks.
		down.setModel(rect(new Model(), 0, false, 0, 5, 2, 7));
		assertTrue(down.getModel().getFaces().iterator().next().plane.z < 0);
		run(CleanupRooms.UI_HOOK, down);
		assertTrue(down.getModel().getFaces().iterator().next().plane.z > 0);
		run(SetZAction.UI_HOOK, d -> {
			field(d).setValue(new UnitDouble(1.5, SI.METER));
			ok(d);
		}, down);
		assertEquals(1.5, down.getBounds().getMinZ(), 1e-9);
		// Raising the room leaves its 2 by 2 area unchanged.
		assertEquals(4.0, area(down), 1e-9);
	}

	@Test
	void importedGeometryIsSimplifiedAndBecomesAnObstructionCuttingTheRoom() throws Exception
	{
		EgressRoom room = room(d_md.activeFloor(), 0, 0, 10, 10);
		ImportedGeom table = new ImportedGeom("Table");
		// A 1 m square quad at 0.8 m with a sliver triangle only 0.00001 m high along one of its
		// edges.
		table.setGeom(GeomNodeUtil.newNode(GeomUtil.group(List.of(new Quad(new Point3d(2, 2, 0.8), new Point3d(3, 2, 0.8),
				new Point3d(3, 3, 0.8), new Point3d(2, 3, 0.8)), new Triangle(new Point3d(2, 2, 0.8), new Point3d(3, 2, 0.8), new Point3d(3, 2.00001, 0.8))))));
		d_md.sceneGeom.add(table);
		run(SimplifyGeomAction.UI_HOOK_SIMPLIFY_GEOM, BuildJobsTest::ok);
		// Simplifying leaves the two triangles of the quad.
		assertEquals(2, GeomUtil.convertToTriangles(1e-6, table.getGeom().flatten().getLocalGeom()).size());
		// The simplified geometry is left selected.
		assertEquals(Set.of(table), d_md.selection.getSelected(ImportedGeom.class));
		run(ConvertToBlockage.UI_HOOK, table);
		assertTrue(d_md.sceneGeom.flatten(ImportedGeom.class).isEmpty());
		EgressBlockage blkg = (EgressBlockage)d_md.blockages.getMembers().iterator().next();
		assertEquals("Table", blkg.getName());
		d_md.updateTopology();
		// The obstruction lies inside the room, and after topology is updated it is connected to
		// that room only.
		assertEquals(Set.of(room), Set.copyOf(blkg.getConnections()));

		EgressBlockage mat = new EgressBlockage("Mat");
		// The corners run clockwise seen from above, so the face's normal points down.
		mat.setSearchGeom(GeomNodeUtil.newNode(new Quad(new Point3d(5, 5, 0), new Point3d(5, 6, 0), new Point3d(6, 6, 0), new Point3d(6, 5, 0))));
		assertTrue(mat.getSearchModel().getFaces().iterator().next().plane.z < 0);
		d_md.blockages.add(mat);
		run(AlignBlockageNormalAction.UI_HOOK, mat);
		assertTrue(mat.getSearchModel().getFaces().iterator().next().plane.z > 0);
	}
}
