/*
 * Drives the model view's tools as a user would, pressing palette buttons, typing into the panel's
 * fields and clicking or dragging in the plan, then inspects the model and in places undoes and
 * redoes. Each test starts from a reset model and a fresh ModelView sized 300 by 300 pixels and
 * switched to the top view, and the view stops observing the model afterwards. Swing work runs
 * through edt and model work through op.
 */
package merlin.mv;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.answering;
import static merlin.GuiHelper.app;
import static merlin.GuiHelper.button;
import static merlin.GuiHelper.edt;
import static merlin.GuiHelper.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import merlin.GuiHelper;
import merlin.MerlinApp;
import merlin.actions.NewQueueObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.PredefOccArea;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiIntField;

/**
 * The model view's tools that transform the selection, add obstacles, occupants and occupant
 * sources, and measure, used as the user uses them: the palette's button, the tool's panel, and
 * the pointer in the top view (10 pixels a metre, the origin in the middle).
 */
class ToolsTest
{
	/**
	 * One application serves every test, and its data is reset before each one.
	 */
	private static MerlinApp s_app;
	private MerlinData d_md;
	private ModelView d_mv;

	@BeforeAll
	static void start()
	{
		s_app = app();
	}

	@BeforeEach
	void open() throws Exception
	{
		d_md = s_app.getData();
		// The model is reset before the view is built, so the view opens on an empty model.
		op((app, md) -> md.reset());
		d_mv = edt(() -> new ModelView(d_md, new MerlinColors()));
		edt(() -> {
			d_mv.getMainView().setSize(300, 300);
			button(d_mv.getMainMenu(), ToolNames.TOP_VIEW).doClick();
			return null;
		});
	}

	@AfterEach
	void close()
	{
		// Removing the observer stops this test's view from receiving events from the shared model
		// in later tests.
		d_md.getEvents().removeObserver(d_mv);
	}

	/** The panel with the palette and the current tool's settings. */
	private Container panel()
	{
		return (Container)d_mv.getMainPanel();
	}

	/** Types the text in the field and confirms it with Enter. */
	private static void type(JTextField field, String text)
	{
		field.setText(text);
		// postActionEvent fires the field's action listeners as Enter would, so the tool takes the
		// typed value.
		field.postActionEvent();
	}

	/** The pointer pressed at a point of the plan, dragged and released at another. */
	private void drag(int clicks, double x0, double y0, double x1, double y1)
	{
		GuiHelper.drag(d_mv.getMainView(), clicks, x0, y0, x1, y1);
	}

	private void click(double x, double y)
	{
		// A click is a one-click drag that ends where it starts.
		drag(1, x, y, x, y);
	}

	/** A rectangular room on the active floor. */
	private EgressRoom room(double x0, double y0, double x1, double y1)
	{
		Point3d[] pts = { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom room = new EgressRoom(d_md.roomNameGen.nextName(), model);
		d_md.activeFloor().add(room);
		return room;
	}

	private void undo() throws Exception
	{
		edt(() -> {
			// The major undo hook's operation is run directly on the event thread rather than
			// through a menu item.
			Undo.UI_HOOK_UNDO_MAJOR.getMerOp().run(s_app, d_md);
			return null;
		});
	}

	private void redo() throws Exception
	{
		edt(() -> {
			Undo.UI_HOOK_REDO_MAJOR.getMerOp().run(s_app, d_md);
			return null;
		});
	}

	/** A point of the plan, rounded so that equal places compare equal. */
	private static Point3d place(double x, double y)
	{
		// Rounding to six decimals makes values such as 4.999999999 and 5.0 equal inside a
		// HashSet.
		return new Point3d(Math.round(x * 1e6) / 1e6, Math.round(y * 1e6) / 1e6, 0);
	}

	@Test
	void moveToolMakesCopiesEachMovedOnceMoreWithNewSeeds() throws Exception
	{
		room(0, 0, 20, 10);
		edt(() -> {
			button(panel(), ToolNames.DRAW_OCCUPANT).doClick();
			click(2, 2);
			click(2, 5);
			return null;
		});
		List<EgressAgent> occs = List.copyOf(d_md.agents.flatten(EgressAgent.class));
		assertEquals(2, occs.size());
		edt(() -> {
			d_md.selection.set(occs);
			button(panel(), ToolNames.MOVE).doClick();
			button(panel(), "Copy Mode").doClick();
			type(all(panel(), guiIntField.class).get(0), "2");
			button(panel(), "Randomize parameters of object copies").doClick();
			// The two clicks, (10, 8) then (13, 8), give a move of 3 m along x, applied with Copy
			// Mode, a count of 2 and randomized parameters.
			click(10, 8);
			click(13, 8);
			return null;
		});
		List<EgressAgent> all = List.copyOf(d_md.agents.flatten(EgressAgent.class));
		Set<Point3d> expected = new HashSet<>();
		for (EgressAgent occ : occs)
			for (int k = 0; k <= 2; k++)
				expected.add(place(occ.getLocPoint().x + 3 * k, occ.getLocPoint().y));
		assertEquals(6, all.size());
		assertEquals(expected, all.stream().map(o -> place(o.getLocPoint().x, o.getLocPoint().y)).collect(Collectors.toSet()));
		// The four after the originals are the copies, and none may share a profile seed with an
		// original.
		for (EgressAgent copy : all.subList(2, 6))
			assertTrue(occs.stream().allMatch(occ -> occ.getProfileSeed() != copy.getProfileSeed()));

		// A single undo is expected to remove all four copies.
		undo();
		assertEquals(occs, List.copyOf(d_md.agents.flatten(EgressAgent.class)));
	}

	@Test
	void rotateToolTurnsTheSelectionAboutTheTypedCentre() throws Exception
	{
		EgressRoom room = room(0, 0, 4, 2);
		edt(() -> {
			d_md.selection.set(room);
			button(panel(), ToolNames.ROTATE).doClick();
			List<MerlinUDF> fields = all(panel(), MerlinUDF.class);
			type(fields.get(0), "1");
			// With 1 in the first field and 90 in the fourth, the expected bounds are those of a
			// 90 degree turn about (1, 0): corner (4, 0) goes to (1, 3) and (0, 2) to (-1, -1).
			type(fields.get(3), "90");
			button(panel(), "Rotate").doClick();
			return null;
		});
		AABox b = room.getBounds();
		assertEquals(List.of(-1.0, -1.0, 1.0, 3.0), List.of(b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY()).stream()
				.map(v -> Math.round(v * 1e6) / 1e6).toList());
	}

	@Test
	void mirrorToolReflectsTheSelectionInTheClickedLine() throws Exception
	{
		EgressRoom room = room(2, 0, 6, 3);
		EgressDoor door = new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(6, 1, 0), new Point3d(6, 2, 0)));
		d_md.activeFloor().add(door);
		edt(() -> {
			d_md.selection.set(List.of(room, door));
			button(panel(), ToolNames.MIRROR).doClick();
			// The clicks set the mirror line x = 10, so the room at x 2 to 6 goes to 14 to 18 and
			// the door at x 6 goes to 14.
			click(10, 0);
			click(10, 5);
			return null;
		});
		assertEquals(14.0, room.getBounds().getMinX(), 1e-6);
		assertEquals(18.0, room.getBounds().getMaxX(), 1e-6);
		assertEquals(12.0, room.getArea().getValue(SI.METER.pow(2)), 1e-6);
		for (Face face : room.getModel().getFaces())
			assertTrue(face.plane.z > 0, "the floor faces up");
		assertEquals(14.0, door.getBoundary()[0].x, 1e-6);
		undo();
		assertEquals(2.0, room.getBounds().getMinX(), 1e-6);
		assertEquals(6.0, door.getBoundary()[0].x, 1e-6);
		redo();
		assertEquals(14.0, door.getBoundary()[0].x, 1e-6);

		// copy mode makes one mirrored copy: no count of copies is offered
		edt(() -> {
			button(panel(), "Copy Mode").doClick();
			assertTrue(all(panel(), guiIntField.class).isEmpty());
			click(10, 0);
			click(10, 5);
			return null;
		});
		// After redo the room lies at 14 to 18, and its mirrored copy lands back at 2 to 6, giving
		// minimum x values of 2 and 14.
		assertEquals(Set.of(2L, 14L), d_md.activeFloor().flatten(EgressRoom.class).stream().map(r -> Math.round(r.getBounds().getMinX())).collect(Collectors.toSet()));
	}

	@Test
	void obstacleToolAddsTheDrawnPolygonToTheRoom() throws Exception
	{
		EgressRoom room = room(0, 0, 10, 10);
		edt(() -> {
			button(panel(), ToolNames.ADD_BLOCKAGE).doClick();
			for (double[] p : new double[][] { { 2, 2 }, { 5, 2 }, { 5, 4 }, { 2, 4 } })
				click(p[0], p[1]);
			// The double-click at the last corner (2, 4) ends the polygon; the 3 by 2 rectangle
			// has area 6.
			drag(2, 2, 4, 2, 4);
			return null;
		});
		EgressBlockage blkg = (EgressBlockage)d_md.blockages.getMembers().iterator().next();
		assertEquals(6.0, blkg.getSearchModel().getFaces().stream().mapToDouble(Face::getArea).sum(), 1e-6);
		d_md.updateTopology();
		// After updateTopology the blockage is connected only to the room it lies in.
		assertEquals(List.of(room), List.copyOf(blkg.getConnections()));
		undo();
		assertTrue(d_md.blockages.getMembers().isEmpty());
	}

	@Test
	void occupantsToolFillsThePartsOfTheRoomsUnderTheRectangle() throws Exception
	{
		room(0, 0, 10, 10);
		room(10, 0, 20, 10);
		// the Add Occupants dialog is answered; any other dialog is closed, and the count below tells
		answering(d -> all(d, AbstractButton.class).stream().filter(b -> "Occupant load:".equals(b.getText())).findFirst().ifPresent(load -> {
			load.doClick();
			all(d, JComboBox.class).get(0).setSelectedItem(new PredefOccArea(PredefOccArea.Token.MERCANTILE));
			JComboBox<Object> profiles = all(d, JComboBox.class).get(1);
			assertEquals("Default", ((JLabel)profiles.getRenderer().getListCellRendererComponent(new JList<>(), profiles.getItemAt(0), 0, false, false)).getText());
			((JOptionPane)((JDialog)d).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
		}), () -> {
			button(panel(), ToolNames.DRAW_OCCUPANT_GROUP).doClick();
			drag(1, 6, 2, 14, 8);
		});
		// 24 m2 of each room at 60 ft2 (5.57 m2) an occupant
		List<EgressAgent> occs = List.copyOf(d_md.agents.flatten(EgressAgent.class));
		// The rectangle from (6, 2) to (14, 8) covers 4 by 6 m of each room; 24 / 5.57 is about
		// 4.3, so 4 occupants a room and 8 in all.
		assertEquals(8, occs.size());
		for (EgressAgent occ : occs)
		{
			Point3d p = occ.getLocPoint();
			assertTrue(p.x > 6 && p.x < 14 && p.y > 2 && p.y < 8, "in the rectangle: " + p);
		}
	}

	@Test
	void sourceToolPlacesSourcesInRoomsAndOnDoors() throws Exception
	{
		EgressRoom left = room(0, 0, 5, 5);
		room(5, 0, 10, 5);
		EgressDoor door = new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(5, 2, 0), new Point3d(5, 3, 0)));
		d_md.activeFloor().add(door);
		edt(() -> {
			button(panel(), ToolNames.DRAW_OCCUPANT_SOURCE).doClick();
			click(2, 2);
			// (2, 2) lies in the left room, and (5.3, 2.5) lies just off the door at x = 5, y 2 to
			// 3, which the expected list gives as the second source's component.
			click(5.3, 2.5);
			return null;
		});
		assertEquals(List.of(left, door), d_md.occSources.flatten(OccSourceObj.class).stream().map(OccSourceObj::getComponent).toList());
	}

	@Test
	void measureToolShowsTheDistanceInTheModelsUnits() throws Exception
	{
		String text = edt(() -> {
			d_md.setUnitSystem(EnglishUS.getInstance());
			try
			{
				button(panel(), ToolNames.MEASURE).doClick();
				click(0, 0);
				click(3, 4);
				// a first point given up with Escape is forgotten
				click(9, 9);
				for (KeyListener l : d_mv.getMainView().getKeyListeners())
					l.keyPressed(new KeyEvent(d_mv.getMainView(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
				click(0, 0);
				click(3, 4);
				return all(panel(), JLabel.class).stream().map(JLabel::getText).filter(t -> t.startsWith("Distance")).findFirst().get();
			}
			finally
			{
				// SI is restored so later tests on the shared model see metric units.
				d_md.setUnitSystem(SIUS.getInstance());
			}
		});
		// The 3-4-5 segment is 5 m, shown as 5 / 0.3048 = 16.404 ft.
		assertEquals("Distance: 16.404 ft", text);
	}

	@Test
	void addPathJoinsTheClickedPointsIntoOnePath() throws Exception
	{
		room(0, 0, 10, 10);
		edt(() -> {
			// A queue object is created first through its menu hook; the path is looked up among
			// the queues afterwards.
			NewQueueObject.MENU_HOOK.getMerOp().run(s_app, d_md);
			return null;
		});
		// an error shown is closed; the count below tells
		answering(d -> {}, () -> {
			// the hook's op run directly: its button follows the selection of the program's first model
			((UIHook)button(panel(), "Add Path").getAction()).getMerOp().run(s_app, d_md);
			click(2, 2);
			click(6, 2);
		});
		assertEquals(2, d_md.queues.flatten(QueuePath.class).iterator().next().getPoints().size());
	}

	@Test
	void doorToolForgetsTheFirstEndWhenLeft() throws Exception
	{
		room(0, 0, 5, 5);
		room(5, 0, 10, 5);
		edt(() -> {
			button(panel(), ToolNames.DRAW_DOOR).doClick();
			click(5, 1);
			button(panel(), ToolNames.MEASURE).doClick();
			// Switching to the measure tool and back between the clicks leaves the door tool one
			// end only, so no door is made.
			button(panel(), ToolNames.DRAW_DOOR).doClick();
			click(5, 3);
			return null;
		});
		assertTrue(d_md.activeFloor().flatten(EgressDoor.class).isEmpty());
	}
}
