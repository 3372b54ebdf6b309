/*
 * Drives the program's editing operations end to end against one MerlinApp built for the whole
 * class, handing every model or widget change to edt, which returns the callable's result, or to
 * ui when there is none. start swaps in a default uncaught-exception handler that records each
 * throwable in s_errors, and run asserts that list is still empty after each menu operation; stop
 * restores the handler. Before each test the shared data is reset, and helpers then build rooms,
 * occupants, selections, typed values and clicks. Most tests then check the model, undo and
 * sometimes redo, and check the model again.
 */
package merlin.actions;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.answering;
import static merlin.GuiHelper.button;
import static merlin.GuiHelper.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.views.AddSectionBoxOp;
import merlin.actions.views.DuplicateViewOp;
import merlin.actions.views.NewViewOp;
import merlin.actions.views.SetActiveViewOp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.material.Material;
import merlin.data.scenario.Scenario;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.gui.MaterialDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioComboBox;
import merlin.gui.agents.ShapeEditor;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.framework.property.ISimplePropComparisonEd;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * The editing jobs, run on the program's main window (built, not shown: showing it would run the
 * licence check) as its menus, tool bar and property panel run them. Dialogs are not shown: the
 * code the program runs after them is.
 */
class EditJobsTest
{
	/**
	 * One program for every test; its data object is fetched again before each test.
	 */
	private static MerlinApp s_app;
	private static Thread.UncaughtExceptionHandler s_handler;
	/**
	 * Never cleared in this class, so once a throwable is recorded every later run assertion fails
	 * as well.
	 */
	private static final List<Throwable> s_errors = new ArrayList<>();
	private MerlinData d_md;

	@BeforeAll
	static void start() throws Exception
	{
		// No command-line arguments; built once through edt, not per test.
		s_app = edt(() -> new MerlinApp(new String[0]));
		// Kept so stop can put it back; the replacement records failures from any thread instead
		// of letting them pass unseen.
		s_handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> s_errors.add(e));
	}

	/** The other tests run on a program without its window. */
	@AfterAll
	static void stop()
	{
		// The handler goes back before the windowless program replaces this one.
		Thread.setDefaultUncaughtExceptionHandler(s_handler);
		new MerlinApp();
	}

	@BeforeEach
	void reset() throws Exception
	{
		// Taken from the shared program each time and reset through edt, so no test sees objects
		// an earlier one added.
		d_md = s_app.getData();
		edt(() -> {
			d_md.reset();
			return null;
		});
	}

	/**
	 * Wraps work that has no result into the callable edt takes.
	 */
	private static void ui(Runnable work) throws Exception
	{
		edt(() -> {
			work.run();
			return null;
		});
	}

	/** Runs the operation as its menu item does; it must not fail. */
	private static void run(UIHook hook)
	{
		// Same static entry point the menus use; the assertion sees every error recorded so far,
		// not only ones from this operation.
		UIHook.run(null, "test", hook.getMerOp(), 0);
		assertTrue(s_errors.isEmpty(), () -> s_errors.toString());
	}

	private void select(Object... objs) throws Exception
	{
		ui(() -> ClearSelection.setSelection(d_md, "Select", List.of(objs)));
	}

	private Set<Object> selected()
	{
		// A snapshot as a set: order and duplicates drop out, so tests compare with Set.of.
		return Set.copyOf(d_md.selection.getSelected(Object.class));
	}

	/** Types the text into the panel's value field that shows the given text, and presses Enter. */
	private static void type(Container root, String shown, String text) throws Exception
	{
		ui(() -> {
			// Matches by the text's ending, for example the door's 2 m width shown as "200 cm";
			// orElseThrow fails the test when no field shows it.
			MerlinUDF fld = all(root, MerlinUDF.class).stream().filter(f -> f.getText().endsWith(shown)).findFirst().orElseThrow();
			fld.setText(text);
			// Calls the field's "enter" action directly with no event, as pressing Enter would.
			fld.getActionMap().get("enter").actionPerformed(null);
		});
	}

	private static void click(Container root, Object text) throws Exception
	{
		ui(() -> all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
		// An empty second pass through edt, so work the click queued gets its turn before the
		// caller checks the model.
		ui(() -> {});
	}

	private EgressRoom room(String name, double x0, double x1) throws Exception
	{
		// A rectangle x0..x1 by 0..2 at height 0, so room("Room", 2, 6) covers 4 x 2 = 8 m².
		Point3d[] pts = { new Point3d(x0, 0, 0), new Point3d(x1, 0, 0), new Point3d(x1, 2, 0), new Point3d(x0, 2, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		// The room is built off edt; only adding it to the active floor goes through edt.
		EgressRoom room = new EgressRoom(name, model);
		return edt(() -> {
			d_md.activeFloor().add(room);
			return room;
		});
	}

	/** Two occupants in the room, with a behavior going to the target room. */
	private List<EgressAgent> occupants(EgressRoom room, EgressRoom target) throws Exception
	{
		OccProfile prof = new OccProfile();
		// The GotoRooms accepts every room (r -> true) and holds only the target.
		Behavior beh = new Behavior("Go", new ConstantCurve<>(new UnitDouble(0, SI.SECOND)), new GotoRooms(r -> true, new LinkedHashSet<>(List.of(target))));
		return edt(() -> {
			d_md.profiles.add(prof);
			d_md.behaviors.add(beh);
			// Profile and behavior join the model first, since the occupants refer to them;
			// ConstOccCount(2) gives two occupants.
			return AddOccupants.addOccupants(d_md, List.of(room), null, new ConstOccCount(2), prof, beh, 1L);
		});
	}

	private void delete(IMerlinObj obj, boolean removeReferences) throws Exception
	{
		edt(() -> {
			// Both resources close in reverse order, the undo step before the lock; tests expect
			// an IllegalStateException from the delete to reach them through edt.
			try (MerlinData.WriteLock lock = d_md.lockWrite(); var undo = Undo.begin(d_md, "Delete"))
			{
				Delete.headlessDelete(d_md, Set.of(obj), removeReferences);
			}
			return null;
		});
	}

	@Test
	void propertyPanelSetsValuesOfTheSelectionWithUndoAndShowsThemInTheChosenUnits() throws Exception
	{
		Container panel = (Container)s_app.getModelView().getMainPanel();
		// From (0,0,0) to (0,2,0): 2 m wide, shown in SI as "200 cm".
		EgressDoor door = new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(0, 0, 0), new Point3d(0, 2, 0)));
		ui(() -> d_md.activeFloor().add(door));
		select(door);
		type(panel, "200 cm", "1.5 m");
		assertEquals(1.5, door.get(EgressDoor.WIDTH).getValue(SI.METER), 1e-9);
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(2.0, door.get(EgressDoor.WIDTH).getValue(SI.METER), 1e-9);
		run(Undo.UI_HOOK_REDO_MAJOR);
		assertEquals(1.5, door.get(EgressDoor.WIDTH).getValue(SI.METER), 1e-9);

		// the tool bar's unit buttons
		click(s_app.getMainFrame(), UnitsAction.ENGLISH_ACTION.getValue(UIHook.NAME));
		// 1.5 m / 0.0254 m per inch = 59.0551181..., shown to six decimals.
		assertTrue(edt(() -> all(panel, MerlinUDF.class).stream().anyMatch(f -> f.getText().equals("59.055118 in"))));
		// Back to SI, so later tests find fields by SI text such as "m/s".
		click(s_app.getMainFrame(), UnitsAction.SI_ACTION.getValue(UIHook.NAME));

		// an occupant's speed, set apart from its profile's
		EgressRoom room = room("Room", 2, 6);
		List<EgressAgent> occs = occupants(room, room);
		select(occs.get(0));
		// The click sets the speed apart and is an undo step of its own, which is why two undos
		// follow.
		click(panel, "Speed:");
		type(panel, "m/s", "1.5");
		assertEquals(1.5, occs.get(0).toOccValue(OccProfile.PROP_MAXVEL).getValue(SI.METER.divide(SI.SECOND)), 1e-9);
		select(occs.toArray());
		// Of the two selected occupants only the first has a local speed, so only it stays
		// selected.
		run(SelectCustomOccs.UI_HOOK);
		assertEquals(Set.of(occs.get(0)), selected());
		run(Undo.UI_HOOK_UNDO_MAJOR); // the value, then the box that set the speed apart
		assertTrue(occs.get(0).isDefinedLocally(OccProfile.PROP_MAXVEL));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertFalse(occs.get(0).isDefinedLocally(OccProfile.PROP_MAXVEL));
	}

	@Test
	void propertyPanelCheckBoxSetsTheObjectAndReselectingFillsItWithoutFreezing() throws Exception
	{
		// two obstacles in a room, which prevent occupant placement (the default)
		room("Room", 0, 4);
		RunJobsTest.obstacle(0.5, 0.5, 1, 1, 0);
		RunJobsTest.obstacle(2.5, 0.5, 3, 1, 0);
		List<EgressBlockage> obstacles = List.copyOf(d_md.blockages.flatten(EgressBlockage.class));
		Container panel = (Container)s_app.getModelView().getMainPanel();
		// A hang while refilling the box fails after 60 s instead of blocking the run; JUnit runs
		// the body on another thread.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			select(obstacles.get(0));
			click(panel, "Prevent Occupant Placement");
			assertFalse(obstacles.get(0).getPreventOccPlacement());
			// filling the box for the other obstacle, then for the first again, commits nothing
			select(obstacles.get(1));
			ui(() -> {});
			select(obstacles.get(0));
			ui(() -> {});
			// Only the first obstacle was clicked; the second keeps the default, true.
			assertEquals(List.of(false, true), obstacles.stream().map(EgressBlockage::getPreventOccPlacement).toList());
		});
	}

	@Test
	void propertyPanelCheckBoxOfAMixedSelectionShowsMixedAndAClickSetsAll() throws Exception
	{
		EgressRoom refuge = room("A", 0, 2), other = room("B", 3, 5);
		ui(() -> {
			// A alone is a refuge and B alone is disabled, so both Refuge Area and Enabled differ
			// across the selection.
			refuge.set(IEgressOccupiable.REFUGE_AREA, true);
			other.set(MerlinData.ENABLED, false);
		});
		select(refuge, other);
		ui(() -> {});
		Container panel = (Container)s_app.getModelView().getMainPanel();
		guiMultiStateCheckBox box = edt(() -> all(panel, guiMultiStateCheckBox.class).stream()
				.filter(b -> b.getText().equals("Refuge Area") && b.getState() == 2).findFirst().orElseThrow());
		ui(box::doClick);
		ui(() -> {});
		assertEquals(List.of(true, true), List.of(refuge.get(IEgressOccupiable.REFUGE_AREA), other.get(IEgressOccupiable.REFUGE_AREA)));
		// the Enabled box of rooms that differ shows mixed too, and unchecked once both are disabled
		Callable<Integer> enabled = () -> ((guiMultiStateCheckBox)button(panel, "Enabled")).getState();
		assertEquals(2, edt(enabled));
		run(EnableAction.UI_DISABLE_HOOK);
		// State 0 is unchecked: both rooms are now disabled.
		assertEquals(0, edt(enabled));
	}

	@Test
	void enablingARoomAgainEnablesTheDoorsDisablingItDisabledWithUndo() throws Exception
	{
		EgressRoom room = room("A", 0, 2);
		room("B", 2, 4);
		// On x 2, the wall shared by A (0..2) and B (2..4), so the door joins them.
		EgressDoor door = new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(2, 0.5, 0), new Point3d(2, 1.5, 0)));
		ui(() -> d_md.activeFloor().add(door));
		select(room);
		Container panel = (Container)s_app.getModelView().getMainPanel();
		click(panel, "Enabled");
		assertFalse(door.isEnabled());
		click(panel, "Enabled");
		assertTrue(room.isEnabled() && door.isEnabled());
		run(Undo.UI_HOOK_UNDO_MAJOR);
		// One undo covers the room and its door together.
		assertFalse(room.isEnabled() || door.isEnabled());
		run(Undo.UI_HOOK_REDO_MAJOR);
		assertTrue(room.isEnabled() && door.isEnabled());
	}

	/**
	 * Opens the shape dialog of the button, types the texts into the fields shown (shoulder width,
	 * geometry shoulder width, height, reduction factor; null leaves one) and presses OK.
	 */
	private static void editShape(ShapeEditor shape, String... texts) throws Exception
	{
		answering(d -> {
			// Only visible fields, in container order; a text for an index past the last field
			// throws.
			List<JTextField> fields = all(d, JTextField.class).stream().filter(JTextField::isShowing).toList();
			for (int i = 0; i < texts.length; i++)
				if (texts[i] != null)
					fields.get(i).setText(texts[i]);
			button(d, "OK").doClick();
		}, shape::doClick);
	}

	@Test
	void shapeDialogOverOccupantsOfDifferentShapesSetsWhatIsTypedOnAllWithUndo() throws Exception
	{
		EgressRoom room = room("Room", 0, 4);
		List<EgressAgent> occs = occupants(room, room);
		Container panel = (Container)s_app.getModelView().getMainPanel();
		// Each occupant gets its own shape; the last one selected, the second, then gets factor
		// 0.5 alone, so the two differ before the joint edit.
		for (EgressAgent occ : occs)
		{
			select(occ);
			click(panel, "Shape:");
		}
		ShapeEditor button = edt(() -> all(panel, ShapeEditor.class).get(0));
		editShape(button, null, null, null, "0.5");
		// The shapes before the joint edit, compared after undo.
		List<OccShape> own = occs.stream().map(o -> o.toOccValue(OccProfile.PROP_SHAPE)).toList();
		select(occs.toArray());
		// "40 cm" becomes 0.4 m; the geometry shoulder width is left as shown.
		editShape(button, "40 cm", null, "1.7 m", "0.6");
		for (EgressAgent occ : occs)
		{
			OccShape shape = occ.toOccValue(OccProfile.PROP_SHAPE);
			assertEquals(List.of(0.4, 1.7, 0.6), List.of(((UnitDouble)shape.shoulderWidth.getAvg()).getValue(SI.METER),
					((UnitDouble)shape.height.getAvg()).getValue(SI.METER), shape.minSqueezeFactor));
		}
		// A single undo restores both occupants, so the joint edit is one undo step.
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(own, occs.stream().map(o -> o.toOccValue(OccProfile.PROP_SHAPE)).toList());
	}

	@Test
	void simulationParametersApplyTheEditedRowsOfAGroup() throws Exception
	{
		RunJobsTest.start(EditSimParams.UI_HOOK);
		RunJobsTest.editSheet("Simulation Parameters", "Max Room Density", "0.1", "Collision Handling", false, "Time Limit", "60");
		// Waits for the time limit, then reads the other two rows.
		RunJobsTest.await(() -> d_md.simParams.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND) == 60);
		assertEquals(0.1, d_md.simParams.get(SimParams.DENSITY_MAX).getValueNoUnit(), 1e-9);
		assertFalse(d_md.simParams.get(SimParams.HANDLE_COLLISIONS));
	}

	@Test
	void deleteRefusesOrDropsReferencesAndUndoRestoresThem() throws Exception
	{
		EgressRoom lobby = room("Lobby", 0, 2), office = room("Office", 3, 5);
		// The occupants stand in the lobby and their behavior goes to the office, so the office is
		// referenced.
		EgressAgent occ = occupants(lobby, office).get(0);
		Behavior beh = occ.getBehavior();
		// the occupants' profile cannot go; the room the behavior goes to can, once the user agrees to drop the reference
		assertThrows(IllegalStateException.class, () -> delete(occ.get(EgressAgent.PARENT_PROFILE), true));
		assertThrows(IllegalStateException.class, () -> delete(office, false));
		// Allowed once references may go; the GotoRooms loses the office.
		delete(office, true);
		assertEquals(List.of(lobby), List.copyOf(d_md.floors.flatten(EgressRoom.class)));
		assertTrue(((GotoRooms)beh.getMembers().iterator().next()).getRooms().isEmpty());
		run(Undo.UI_HOOK_UNDO_MAJOR);
		// Undo puts both the room and the reference back.
		assertEquals(Set.of(office), ((GotoRooms)beh.getMembers().iterator().next()).getRooms());
		assertTrue(d_md.floors.flatten(EgressRoom.class).contains(office));
	}

	@Test
	void findSelectsByNameOrByProperty() throws Exception
	{
		EgressRoom small = room("Small office", 0, 2), big = room("Hall", 3, 9);
		room("Store", 10, 11);
		// "OFF" matches "Small office" regardless of case, not "Hall" or "Store".
		ui(() -> ClearSelection.setSelection(d_md, "Find", FindAction.find(d_md, "OFF")));
		assertEquals(Set.of(small), selected());

		// Find by Property: Area >= 4 m^2, set up in the property's comparison editor
		List<IMerlinObj> objs = List.copyOf(d_md.floors.flatten(EgressRoom.class));
		var area = FindAdvancedAction.getSearchableProps(objs).get("Area");
		ISimplePropComparisonEd<?, ?> ed = edt(() -> area.getValue().get(null, d_md));
		ui(() -> {
			// Areas are 2 x 2 = 4, 6 x 2 = 12 and 1 x 2 = 2 m², and the expected result holds the
			// room of exactly 4, so the comparison includes equality.
			all(ed.getUi(), JComboBox.class).get(0).setSelectedItem(all(ed.getUi(), JComboBox.class).get(0).getItemAt(5));
			all(ed.getUi(), JTextField.class).get(0).setText("4 m²");
			ClearSelection.setSelection(d_md, "Find", FindAdvancedAction.filter(objs, area.getKey(), ed.getSimplePredicate()));
		});
		assertEquals(Set.of(small, big), selected());
	}

	@Test
	void selectActionsAndSortSelectWhatTheySay() throws Exception
	{
		// B is added first, then A spans x 0..3.5 and overlaps B on 3..3.5.
		EgressRoom b = room("B", 3, 5), a = room("A", 0, 3.5);
		List<EgressAgent> occs = occupants(a, b);
		select(d_md.activeFloor());
		run(SelectSubitems.UI_HOOK);
		assertEquals(Set.of(a, b), selected());
		select(b);
		run(SelectReferencing.UI_HOOK);
		// The referencing object is the behavior's GotoRooms member, not the behavior or its
		// occupants.
		assertEquals(Set.of(occs.get(0).getBehavior().getMembers().iterator().next()), selected());
		select(a);
		run(SelectConflictingComps.UI_HOOK);
		assertEquals(Set.of(b), selected());
		select(a);
		run(SelectConnectedObjs.ROOM_OCCS);
		assertEquals(Set.copyOf(occs), selected());
		run(ClearSelection.UI_HOOK);
		assertTrue(selected().isEmpty());

		select(d_md.activeFloor());
		run(SortAlphaAction.UI_HOOK);
		// Sorted by name; the floor held them in the order they were added, B then A.
		assertEquals(List.of(a, b), List.copyOf(d_md.activeFloor().getMembers()));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(List.of(b, a), List.copyOf(d_md.activeFloor().getMembers()));
	}

	@Test
	void hideShowFilterAndShowAllSetVisibilityWithUndo() throws Exception
	{
		EgressRoom a = room("A", 0, 2), b = room("B", 3, 5);
		EgressAgent occ = occupants(a, a).get(0);
		select(a);
		run(Hide.UI_HOOK);
		// Hiding A hides its occupant too; B keeps its visibility.
		assertEquals(List.of(false, false, true), List.of(a.get(MerlinData.VISIBILITY), occ.get(MerlinData.VISIBILITY), b.get(MerlinData.VISIBILITY)));
		run(ShowAll.UI_HOOK);
		assertEquals(List.of(true, true), List.of(a.get(MerlinData.VISIBILITY), b.get(MerlinData.VISIBILITY)));
		// A is still selected, so filtering keeps A and hides B.
		run(FilterVisible.UI_HOOK);
		assertEquals(List.of(true, false), List.of(a.get(MerlinData.VISIBILITY), b.get(MerlinData.VISIBILITY)));
		select(b);
		run(Show.UI_HOOK);
		assertEquals(List.of(true, true), List.of(a.get(MerlinData.VISIBILITY), b.get(MerlinData.VISIBILITY)));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		// Undo reverses only the last Show.
		assertEquals(false, b.get(MerlinData.VISIBILITY));
	}

	@Test
	void setZOffersAndTakesTheHeightAnOccupantStandsAt() throws Exception
	{
		EgressRoom room = room("Room", 0, 4);
		EgressAgent occ = occupants(room, room).get(0);
		select(occ);
		double[] offered = new double[1];
		answering(d -> {
			MerlinUDF z = all(d, MerlinUDF.class).get(0);
			offered[0] = ((UnitDouble)z.getValue()).getValue(SI.METER);
			z.setValue(new UnitDouble(2.5, SI.METER));
			((JOptionPane)((JDialog)d).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
		}, () -> SetZAction.UI_HOOK.getMerOp().run(s_app, d_md));
		// The occupant stands at height 0, the room's height.
		assertEquals(0.0, offered[0], 1e-9);
		assertEquals(2.5, occ.getLocPoint().z, 1e-9);
	}

	@Test
	void scenarioBoxManagerAndOverridesShowTheScenarios() throws Exception
	{
		EgressRoom room = room("A", 0, 2);
		Scenario fire = new Scenario("Fire");
		ui(() -> {
			d_md.scenarios.add(fire);
			// The room's Enabled value is overridden in the Fire scenario.
			d_md.scenarios.setOverrides(d_md, room, Map.of(fire, List.of(MerlinData.ENABLED)));
		});
		ScenarioComboBox box = edt(() -> all(s_app.getMainFrame(), ScenarioComboBox.class).get(0));
		ui(() -> box.setSelectedItem(fire));
		assertEquals(fire, d_md.scenarios.getActive());
		ui(() -> room.set(MerlinData.ENABLED, false));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		ui(() -> {});
		// Undo also puts the default scenario back in the box; the empty pass lets the box update
		// first.
		assertEquals(d_md.scenarios.getDefault(), box.getSelectedItem());
		assertEquals(true, room.get(MerlinData.ENABLED));
		assertEquals("Fire: A (Enabled)\n", ShowOverridingScenarios.describeOverrides(d_md, Set.of(room)));

		// the scenario manager's Rename
		var mgr = new EditObjects.CompositeManager<>(d_md, d_md.scenarios, Scenario.class, NamedMerlinObj.NAME, null);
		// A rename to the default scenario's name is refused, with false.
		assertFalse(edt(() -> mgr.rename(null, fire, d_md.scenarios.getDefault().getName())));
		assertTrue(edt(() -> mgr.rename(null, fire, "Smoke")));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals("Fire", fire.getName());
	}

	@Test
	void materialsDialogListsMaterialsTheirUsersAreSelectedAndUsedOnesStay() throws Exception
	{
		EgressRoom a = room("A", 0, 2);
		room("B", 3, 5);
		Material brick = new Material("Brick", new MatAttrs(null));
		ui(() -> {
			d_md.materials.add(brick);
			a.set(MerlinData.MATERIAL, new IMaterial[] { brick });
		});
		MaterialDlg dlg = edt(() -> new MaterialDlg(s_app.getMainFrame(), d_md.materials, null, false));
		// Checked while the dialog exists; it is disposed at the end.
		assertEquals(brick, all(dlg.getContentPane(), JList.class).get(0).getModel().getElementAt(0));
		select(a);
		// A alone uses brick, so B is not selected.
		run(SelectByMaterial.UI_HOOK);
		assertEquals(Set.of(a), selected());
		assertEquals(Set.of(brick), d_md.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS));
		// A material in use can't be deleted.
		assertThrows(IllegalStateException.class, () -> delete(brick, false));
		ui(dlg::dispose);
	}

	@Test
	void preferencesAreAppliedAndSaved(@TempDir Path home) throws Exception
	{
		EgressRoom a = room("A", 0, 2);
		String userHome = System.getProperty("user.home");
		// Saved preferences land in the temporary folder; the old value comes back in finally.
		System.setProperty("user.home", home.toString());
		TeciProps changed = new TeciProps();
		changed.put(MerlinPrefs.UNDO_STACK_SIZE.key, 1);
		try
		{
			ui(() -> {
				MerlinApp.setPrefs(changed);
				s_app.savePrefsToDisk();
			});
			// Read back from disk, not from memory.
			assertEquals(1, Application.loadPreferences("Pathfinder").get(MerlinPrefs.UNDO_STACK_SIZE));
			// Each rename is its own undo step, three in all.
			for (String name : List.of("X", "Y", "Z"))
				ui(() -> {
					try (MerlinData.WriteLock lock = d_md.lockWrite())
					{
						RenameAction.rename(d_md, null, List.of(a), name);
					}
				});
			run(Undo.UI_HOOK_UNDO_MAJOR);
			// With a stack of one, the first undo turns Z back into Y and the second has nothing
			// left, so the name stays Y.
			run(Undo.UI_HOOK_UNDO_MAJOR);
			assertEquals("Y", a.getName());
		}
		finally
		{
			// The stack size goes back to its default before the home directory does.
			changed.put(MerlinPrefs.UNDO_STACK_SIZE.key, MerlinPrefs.UNDO_STACK_SIZE.defVal);
			ui(() -> MerlinApp.setPrefs(changed));
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	void viewsTakeTheCameraSectionBoxesAndCopies() throws Exception
	{
		room("A", 0, 4);
		View def = d_md.views.getActiveView();
		run(NewViewOp.MENU_HOOK);
		View view = d_md.views.getActiveView();
		assertNotSame(def, view);
		assertTrue(view.getOptionalViewpoint().isPresent());
		run(AddSectionBoxOp.UI_HOOK);
		SectionBox box = view.getOptionalSectionBox().orElseThrow();
		assertEquals(Set.of(box), selected());
		AABox bounds = box.get(SectionBox.BOUNDS);
		// The room spans x 0..4 and y 0..2; the box reaches past both ends in x and past y 2.
		assertTrue(bounds.getMinX() < 0 && bounds.getMaxX() > 4 && bounds.getMaxY() > 2);

		select(view);
		run(DuplicateViewOp.UI_HOOK);
		View copy = (View)selected().iterator().next();
		// The copy goes after the view it was made from.
		assertEquals(List.of(def, view, copy), List.copyOf(d_md.views.getChildren()));
		// The copy has a section box of its own.
		assertNotSame(box, copy.getOptionalSectionBox().orElseThrow());

		select(def);
		run(SetActiveViewOp.UI_HOOK);
		assertEquals(def, d_md.views.getActiveView());
		run(Undo.UI_HOOK_UNDO_MAJOR);
		// Undo gives the new view back its active place.
		assertEquals(view, d_md.views.getActiveView());
	}
}
