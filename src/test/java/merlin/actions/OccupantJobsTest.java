/*
 * Exercises the occupant jobs on the full program, with its main window, driving its tools,
 * context actions, property panel, model tree and edit dialogs. Before each test the model is
 * reset on the event dispatch thread. Helpers wrap checked-exception work for that thread, set the
 * selection and then run a hook, build rooms with topology refreshed, render tree rows, and answer
 * modal dialogs through `GuiHelper.answering`. One test saves, reopens and simulates a model
 * through the `RunJobsTest` helpers and then reads the run's output files; the library test writes
 * and reads a profile library file in a temporary directory.
 */
package merlin.actions;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.EntryPointFactory;
import merlin.GuiHelper;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.builders.AgentDropper;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.geom.GeomUtil;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.io.MerlinIO;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.treeview.TreeView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;

/** The occupant jobs, run on the program's (unshown) main window as its menus, tools and dialogs run them. */
class OccupantJobsTest
{
	private static MerlinApp s_app;
	private MerlinData d_md;

	@BeforeAll
	static void start() throws Exception
	{
		MerlinApp app = MerlinApp.getApp();
		// An existing app is reused only if it already has a model view. Otherwise a new one is
		// built with no arguments on the event dispatch thread.
		s_app = (app != null && app.getModelView() != null) ? app : edt(() -> new MerlinApp(new String[0]));
	}

	@BeforeEach
	void reset() throws Exception
	{
		d_md = s_app.getData();
		onEdt(() -> d_md.reset());
	}

	/**
	 * Unlike `Runnable`, this lets the work throw checked exceptions, which `onEdt` passes on
	 * through `edt`.
	 */
	private interface Work
	{
		void run() throws Exception;
	}

	private static void onEdt(Work work) throws Exception
	{
		edt(() -> {
			work.run();
			return null;
		});
	}

	/** Runs the hook on the selection, as its menu item does. */
	private void run(UIHook hook, Object... sel) throws Exception
	{
		onEdt(() -> {
			// The selection is replaced by exactly the given objects; passing none leaves it empty
			// before the hook runs.
			d_md.selection.set(List.of(sel));
			hook.getMerOp().run(s_app, d_md);
		});
	}

	private static <T> T first(Composite<?> group, Class<T> type)
	{
		// Throws if the group holds no object of the given type, which makes a missing default
		// object fail the test at once.
		return group.flatten(type).iterator().next();
	}

	private EgressRoom room(double x0, double y0, double x1, double y1) throws Exception
	{
		Point3d[] pts = { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom room = new EgressRoom(d_md.roomNameGen.nextName(), model);
		// Adding the room and refreshing the topology happen together on the event dispatch
		// thread, so walkability and room lookups see the room straight away.
		return edt(() -> {
			d_md.activeFloor().add(room);
			d_md.updateTopology();
			return room;
		});
	}

	@Test
	void occupantToolUsesTheNewModelsProfileAndBehaviorWhichStay() throws Exception
	{
		room(0, 0, 5, 5);
		OccProfile prof = first(d_md.profiles, OccProfile.class);
		Behavior behavior = first(d_md.behaviors, Behavior.class);
		// The new model's default behavior has a path containing a Goto Exits action.
		assertTrue(behavior.somePathsContain(GotoExits.class));
		EgressAgent occ = edt(() -> {
			AgentDropper dropper = new AgentDropper(d_md);
			dropper.setLocation(new UnitPoint3D(2, 2, 0, SI.METER));
			// (2, 2) lies inside the 5 × 5 room, so the dropper may place an occupant there.
			assertTrue(dropper.canCreate());
			dropper.createAndAddAgent(null);
			return first(d_md.agents, EgressAgent.class);
		});
		// The occupant's own profile has the model's profile as its parent, rather than being that
		// profile itself.
		assertSame(prof, occ.getProfile().getProfParent());
		assertSame(behavior, occ.getBehavior());
		assertEquals(2.0, occ.getLocPoint().x, 1e-6);
		// A non-null deletion error means deleting the model's only profile is refused.
		assertNotNull(EntryPointFactory.get(prof).getDeletionErr(d_md, prof), "the last profile stays");
		assertNotNull(EntryPointFactory.get(behavior).getDeletionErr(d_md, behavior), "the last behavior stays");
	}

	@Test
	void occupantsAreRandomizedReducedAndRebuiltFromTheirTargets() throws Exception
	{
		EgressRoom room = room(0, 0, 10, 10);
		run(AddOccupantSourceAction.UI_HOOK, room);
		assertSame(room, first(d_md.occSources, OccSourceObj.class).getComponent());
		List<EgressAgent> occs = edt(() -> AddOccupants.addOccupants(d_md, List.of(room), null, new ConstOccCount(6),
				first(d_md.profiles, OccProfile.class), first(d_md.behaviors, Behavior.class), 5L));
		// Copies of the starting places, seeds and angles are taken so that every occupant can be
		// checked for change after the three jobs.
		List<Point3d> places = occs.stream().map(o -> new Point3d(o.getLocPoint())).toList();
		List<Long> seeds = occs.stream().map(EgressAgent::getProfileSeed).toList();
		List<Double> angles = occs.stream().map(o -> o.getAngle().getValue(SI.RADIAN)).toList();
		Object[] sel = occs.toArray();
		run(RandomizeOrientAction.UI_HOOK, sel);
		run(NewSeeds.UI_HOOK, sel);
		// A seeded `Random` makes the reshuffle repeatable from run to run.
		onEdt(() -> RandomizeOccPositions.randomize(d_md, occs, new Random(6)));
		for (int i = 0; i < occs.size(); i++)
		{
			EgressAgent occ = occs.get(i);
			assertNotEquals(seeds.get(i), occ.getProfileSeed());
			assertNotEquals(angles.get(i), occ.getAngle().getValue(SI.RADIAN));
			assertNotEquals(places.get(i), occ.getLocPoint());
			assertTrue(room.isWalkable(occ.getLocPoint()) && d_md.agentOverlapDetector.detectOverlap(occ).isEmpty());
		}
		Point3d target = new Point3d(10, 3, 0);
		onEdt(() -> OrientOnAction.orientOn(d_md, occs, target));
		Point3d p = occs.get(0).getLocPoint();
		// Facing the target means an angle of atan2(dy, dx); for example, an occupant at (0, 3)
		// facing (10, 3) gets 0 rad.
		assertEquals(Math.atan2(target.y - p.y, target.x - p.x), occs.get(0).getAngle().getValue(SI.RADIAN), 1e-6);

		run(AddOccTargetsFromOccs.UI_HOOK, sel);
		List<OccTarget> targets = List.copyOf(d_md.occTargets.flatten(OccTarget.class));
		assertEquals(6, targets.size());
		// Each target's priority becomes its distance from the point given; a target at (3, 4)
		// would get 5.
		onEdt(() -> PrioritizeOccTargetOnDist.prioritize(d_md, targets, new Point3d()));
		for (OccTarget t : targets)
			assertEquals(t.getLocation().distance(new Point3d()), t.get(OccTarget.PRIORITY), 1e-9);
		// With 50 given, the six occupants go down to three.
		onEdt(() -> ReducePopulation.reduce(d_md, occs, 50, new Random(7)));
		assertEquals(3, d_md.agents.flatten(EgressAgent.class).size());
		// Only the targets the removed occupants left free take a new occupant.
		List<EgressAgent> back = edt(() -> AddOccsFromOccTargets.addOccs(d_md, targets, first(d_md.profiles, OccProfile.class),
				first(d_md.behaviors, Behavior.class)));
		// Three of the six targets lost their occupant, so three new occupants are added and the
		// total is six again.
		assertEquals(3, back.size());
		assertEquals(6, d_md.agents.flatten(EgressAgent.class).size());
	}

	@Test
	void occupantsMoveIntoNewGroupsAndFollowALeader() throws Exception
	{
		EgressRoom room = room(0, 0, 6, 6);
		List<EgressAgent> occs = edt(() -> AddOccupants.addOccupants(d_md, List.of(room), null, new ConstOccCount(3),
				first(d_md.profiles, OccProfile.class), first(d_md.behaviors, Behavior.class), 8L));
		// The new group is made as a child of the agents collection and is offered as a
		// destination for these occupants.
		Composite<?> lobby = edt(() -> NewGroup.addGroup(d_md, d_md.agents, "Lobby"));
		assertSame(d_md.agents, d_md.hierarchy.getParent(lobby));
		assertTrue(ChangeGroupAction.getTargetGroups(d_md, Set.copyOf(occs)).contains(lobby));
		onEdt(() -> ChangeGroupAction.moveToGroup(d_md, occs, lobby));
		assertEquals(Set.copyOf(occs), Set.copyOf(lobby.flatten(EgressAgent.class)));

		run(CreateSingleGroupAction.UI_HOOK, occs.toArray());
		OccGroupObj group = first(d_md.occGroups, OccGroupObj.class);
		// Every occupant joins the one movement group; the third is checked because it becomes the
		// leader next.
		assertSame(group, occs.get(2).getMovementGroup());
		run(SetGroupLeaderAction.UI_HOOK, occs.get(2));
		assertSame(occs.get(2), group.get(OccGroupObj.PROP_GROUP_LEADER));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		// Undo takes the leader back to none.
		assertEquals(null, group.get(OccGroupObj.PROP_GROUP_LEADER));
	}

	/** The row of the object as the program's model tree draws it. */
	private JLabel row(Object obj) throws Exception
	{
		TreeView tree = s_app.getTreeView();
		// The renderer's component for the object is taken as a label, drawn not selected, not
		// expanded, not a leaf, at row 0 and without focus.
		return edt(() -> (JLabel)tree.getCellRenderer().getTreeCellRendererComponent(tree, obj, false, false, false, 0, false));
	}

	@Test
	void theTreeShowsAnOccupantOutsideEveryRoomAndItsGroupInTheErrorColour() throws Exception
	{
		EgressRoom room = room(0, 0, 5, 5);
		EgressAgent occ = edt(() -> AddOccupants.addOccupants(d_md, List.of(room), null, new ConstOccCount(1),
				first(d_md.profiles, OccProfile.class), first(d_md.behaviors, Behavior.class), 3L)).get(0);
		assertNotEquals(Color.RED, row(occ).getForeground());
		// Raising the occupant 2 m leaves it above the floor's room, which is what makes its row
		// red.
		onEdt(() -> SetZAction.setZ(d_md, List.of(occ), 2.0));
		assertEquals(Color.RED, row(occ).getForeground());
		assertTrue(row(occ).getToolTipText().contains("is not in a room."));
		// The error colour also spreads to the agents collection that holds the occupant.
		assertEquals(Color.RED, row(d_md.agents).getForeground());
		// Undoing the height change clears the colour and tooltip from both rows.
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertNotEquals(Color.RED, row(occ).getForeground());
		assertEquals(null, row(occ).getToolTipText());
		assertNotEquals(Color.RED, row(d_md.agents).getForeground());
	}

	@Test
	void queuesTriggerTemplatesAndBehaviorsWithTheirActions() throws Exception
	{
		run(NewQueueObject.MENU_HOOK);
		QueueObject queue = first(d_md.queues, QueueObject.class);
		// The new queue is left selected.
		assertTrue(d_md.selection.isSelected(queue));
		run(NewAttractorTemplateObject.MENU_HOOK);
		Attractor placed = new Attractor("Desk");
		onEdt(() -> d_md.attractors.add(placed));
		run(ConvertToAttractorTemplate.CONTEXT_HOOK, placed);
		// The model now has two templates: the new one and the converted desk, which has moved
		// into the templates collection.
		assertEquals(2, d_md.attractorTemplates.flatten(Attractor.class, Attractor::isTemplate).size());
		assertSame(d_md.attractorTemplates, d_md.hierarchy.getParent(placed));

		run(NewBehavior.MENU_HOOK);
		Behavior behavior = d_md.selection.getSelected(Behavior.class).iterator().next();
		// A new behavior starts with a single Goto Exits action.
		assertEquals(List.of(GotoExits.class), behavior.getChildren().stream().map(Object::getClass).toList());
		// The property panel's Add Action menu, its first seven entries each after the action added last.
		addActions("Goto Rooms", "Goto Exits", "Goto Elevators", "Goto Queue", "Wait", "Change Behavior", "Change Profile");
		assertEquals(List.of(GotoExits.class, GotoRooms.class, GotoExits.class, GotoElevators.class, GotoQueue.class, Wait.class,
				ChangeBehavior.class, ChangeProfile.class), behavior.getChildren().stream().map(Object::getClass).toList());
		// with no team in the model, Assist Occupants (whose run needs one) is refused with a message
		assertTrue(addActions("Assist Occupants").get(0).contains("team"));
		// One default action plus the seven just added gives eight; undo removes only the last
		// one.
		assertEquals(8, behavior.getChildren().size());
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(7, behavior.getChildren().size());
	}

	/**
	 * Adds the actions from the property panel's Add Action menu, each after the one added last; a
	 * property asked for is Reduction Factor. Returns the messages the program showed instead.
	 */
	private List<String> addActions(String... names) throws Exception
	{
		// The first drop-down button in the main panel is the property panel's Add Action button.
		DropDownButton add = edt(() -> all((Container)s_app.getModelView().getMainPanel(), DropDownButton.class).get(0));
		List<String> said = new ArrayList<>();
		for (String name : names)
		{
			// Menu items are matched by their exact text; an unknown name fails the test.
			JMenuItem item = Stream.of(add.getComponentPopupMenu().getComponents()).map(JMenuItem.class::cast).filter(i -> i.getText().equals(name)).findFirst().orElseThrow();
			GuiHelper.answering(d -> {
				// Any dialog that is not a program dialog is read as an option pane, and its
				// message is recorded as the answer.
				if (!(d instanceof guiDialog dlg))
				{
					said.add(String.valueOf(((JOptionPane)((JDialog)d).getContentPane().getComponent(0)).getMessage()));
					return;
				}
				// Every combo box in the dialog is set to the minimum squeeze factor before the
				// dialog's button is pressed.
				all(d, guiComboBox.class).forEach(c -> c.setSelectedItem(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST));
				dlg.getButton(0x1).doClick();
			}, () -> item.getAction().actionPerformed(null));
		}
		return said;
	}

	private static List<String> actions(MerlinData md)
	{
		// Each action is listed as class name plus name, in the collections' order, so that a
		// reopened model can be compared entry by entry.
		return md.behaviors.flatten(IBehaviorAction.class).stream().map(a -> a.getClass().getSimpleName() + " " + a.getName()).toList();
	}

	@Test
	void theAddActionListsActionsSaveReopenTheSameAndRun(@TempDir Path dir) throws Exception
	{
		// in the two rooms: an occupant who does all then leaves; one on a vehicle leading a
		// movement group, who waits for assistance, then goes to room B and waits there; one who
		// joins the group, then would go out; Resume Prior in a behavior nobody follows (as one
		// reached by Change Behavior)
		RunJobsTest.twoRooms();
		// Four behaviors: one for the occupant who does everything, one for the assisted leader,
		// one only reached through Resume Prior, and one for the occupant who joins the group.
		Behavior all = new Behavior("All"), assisted = new Behavior("Assisted"), resume = new Behavior("Resume"), join = new Behavior("Join");
		VehicleShape chair = new VehicleShape();
		// The vehicle shape has one attached position, at x = -0.9 m.
		chair.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { new Point3d(-0.9, 0, 0) });
		OccProfile onVehicle = new OccProfile();
		onVehicle.set(OccProfile.PROP_VEHICLE_SHAPE, chair);
		RunJobsTest.occupants(all, new Point3d(2, 5, 0));
		RunJobsTest.op((app, md) -> {
			AddObject.add(md, md.behaviors, List.of(resume), false);
			md.vehicleShapes.add(chair);
			md.profiles.add(onVehicle);
			md.assistedEvacTeams.add(new AssistedEvacTeam());
			AddObject.add(md, md.behaviors, List.of(assisted), false);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(onVehicle);
			dropper.setBehavior(assisted);
			dropper.setLocation(new UnitPoint3D(5, 5, 0, SI.METER));
			dropper.createAndAddAgent(null);
		});
		RunJobsTest.occupants(join, new Point3d(2, 8, 0));
		// The leader is the occupant dropped with the assisted behavior.
		EgressAgent leader = d_md.agents.flatten(EgressAgent.class).stream().filter(a -> a.getBehavior() == assisted).findFirst().get();
		run(CreateSingleGroupAction.UI_HOOK, leader);
		onEdt(() -> {
			// The group requires a leader and names the assisted occupant as it.
			first(d_md.occGroups, OccGroupObj.class).set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			first(d_md.occGroups, OccGroupObj.class).set(OccGroupObj.PROP_GROUP_LEADER, leader);
		});
		// Targets are made only from the occupants that follow the behavior that does everything.
		run(AddOccTargetsFromOccs.UI_HOOK, d_md.agents.flatten(EgressAgent.class).stream().filter(a -> a.getBehavior() == all).toArray());
		onEdt(() -> d_md.selection.set(all));
		addActions("Wait Until", "Goto Occupant Target", "Goto Occupant", "Goto Current Trigger", "Assist Occupants",
				"Abandon Occupant Targets", "Change Profile Property", "Reset Profile Property", "Change Tags", "Look At",
				"Look Ahead", "Create Trigger", "Destroy Trigger", "Remove Occupant");
		// the property asked for is one whose value the section edits, as are all those offered,
		// among them the sixteen a run takes from such an action
		assertTrue(edt(() -> NewChangeProfilePropPnl.getProfileProps().stream().allMatch(p -> p.newValueEditor(d_md, false).isPresent())));
		// Sixteen profile properties are checked to be among those offered.
		assertTrue(NewChangeProfilePropPnl.getProfileProps().containsAll(List.of(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, OccProfile.PROP_PRIORITY_LEVEL,
				OccProfile.PROP_PERSIST_TIME, OccProfile.PROP_COLLISION_RESPONSE_TIME, OccProfile.PROP_SPACING, OccProfile.PROP_BOUNDARY_LAYER,
				OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, OccProfile.PROP_TAIL_TIME_FACTOR, OccProfile.PROP_CURR_DOOR_PREF,
				OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, OccProfile.PROP_ELEVATOR_WAIT_TIME, OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX,
				OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, OccProfile.PROP_ANIMS_MOVING, OccProfile.PROP_ANIMS_IDLE)));
		// The property added is the one the dialog answer in `addActions` chose.
		assertSame(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, first(d_md.behaviors, ChangeProfileProp.class).getProp());
		onEdt(() -> d_md.selection.set(resume));
		addActions("Resume Prior");
		onEdt(() -> d_md.selection.set(join));
		addActions("Join Occupant Group", "Goto Exits");
		onEdt(() -> d_md.selection.set(assisted));
		addActions("Wait for Assistance", "Detach from Assistants", "Goto Rooms", "Wait Until End");
		onEdt(() -> {
			// Goto Rooms is pointed at the room found at (15, 5, 0).
			first(d_md.behaviors, GotoRooms.class).setRooms(Set.of(GeomUtil.findRoom(d_md, new Point3d(15, 5, 0), 0).room));
			first(d_md.behaviors, ChangeTags.class).set(ChangeTags.OPERATION, ChangeTags.Operation.SET);
		});
		List<String> made = actions(d_md);

		// File > Save, File > Open, Run Simulation
		String pth = dir.resolve("run.pth").toString();
		RunJobsTest.op((app, md) -> {
			md.filename = pth;
			// The model is marked modified so the save runs and the wait below can see the flag
			// cleared.
			md.modified = true;
		});
		RunJobsTest.start(Save.UI_HOOK);
		RunJobsTest.await(() -> !d_md.modified);
		RunJobsTest.op((app, md) -> Open.open(app, md, pth));
		// The reopened model must list the same actions, in the same order, as the one saved.
		assertEquals(made, actions(d_md));
		RunJobsTest.start(RunInferno.UI_HOOK_RUN);
		// The problems dialog is accepted with Yes so the run can go ahead.
		RunJobsTest.click(RunJobsTest.dialog("Model Problems"), "Yes"); // no triggers to create or destroy
		assertTrue(RunJobsTest.awaitRun().contains("Simulation completed."));
		RunJobsTest.closeAll();
		// the first is removed after its actions; the second, once assisted, walks into room B; the
		// third, in its group, follows it (to room B's door) rather than going out
		List<String[]> occs = RunJobsTest.rows(dir.resolve("run/run_occupants.csv"), ",");
		assertTrue(Double.parseDouble(occs.get(1)[10]) < 10);
		assertTrue(Double.isInfinite(Double.parseDouble(occs.get(3)[2])) && Double.parseDouble(occs.get(3)[11]) > 8, String.join(",", occs.get(3)));
		// The summary row for Room01 must show a value below 10.
		assertTrue(Double.parseDouble(RunJobsTest.row(RunJobsTest.rows(dir.resolve("run/run_summary.txt"), "\t"), "Floor 0 m->Room01")[1]) < 10);
	}

	/** Makes an edit in the open dialog, as the user would, and presses Apply. */
	private static void apply(guiDialog dlg, String text)
	{
		// With no text, the edit is the first checkbox being clicked instead of a text field being
		// filled.
		if (text != null)
			all(dlg.getContentPane(), guiTextField.class).stream().filter(f -> f.isEditable()).findFirst().get().setText(text);
		else
			all(dlg.getContentPane(), guiCheckBox.class).get(0).doClick();
		dlg.getButton(0x2).doClick();
	}

	@Test
	void editDialogsApplyToProfilesShapesTeamsAndGroupTemplates() throws Exception
	{
		OccProfile prof = first(d_md.profiles, OccProfile.class);
		VehicleShape shape = new VehicleShape();
		AssistedEvacTeam team = new AssistedEvacTeam();
		OccGroupTypeObj template = new OccGroupTypeObj();
		// A one-slot array lets the lambda hand the profiles dialog out, so it can be used again
		// after the edits.
		ProfilesDlg[] profiles = new ProfilesDlg[1];
		onEdt(() -> {
			d_md.vehicleShapes.add(shape);
			d_md.assistedEvacTeams.add(team);
			d_md.occGroupTypes.add(template);
			EditObjects.editObject(s_app, d_md, prof, OccProfile.PROP_NAME, d_md.profiles, (mgr, obj) -> {
				ProfilesDlg dlg = profiles[0] = new ProfilesDlg(null, s_app.getUnitSystem());
				dlg.init(d_md, mgr, obj);
				// The field showing 0.7 is set to 0.5, which later appears as the profile's
				// minimum squeeze factor.
				all(dlg.getContentPane(), ValueField.class).stream().filter(f -> f.getText().equals("0.7")).findFirst().get().setText("0.5");
				apply(dlg, "Staff");
			}, OccProfile.class);
			EditObjects.editObject(s_app, d_md, shape, VehicleShape.PROP_NAME, d_md.vehicleShapes, (mgr, obj) -> {
				VehicleShapesDlg dlg = new VehicleShapesDlg(null, d_md, s_app.getUnitSystem());
				dlg.init(d_md, mgr, obj);
				apply(dlg, null);
			}, VehicleShape.class);
			EditObjects.editObject(s_app, d_md, team, AssistedEvacTeam.PROP_NAME, d_md.assistedEvacTeams, (mgr, obj) -> {
				AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(null, s_app.getUnitSystem());
				dlg.init(d_md, mgr, obj);
				apply(dlg, "Nurses");
			}, AssistedEvacTeam.class);
			EditObjects.editObject(s_app, d_md, template, OccGroupTypeObj.NAME, d_md.occGroupTypes, (mgr, obj) -> {
				OccGroupTypesDlg dlg = new OccGroupTypesDlg(null, s_app.getUnitSystem());
				dlg.init(d_md, mgr, obj);
				apply(dlg, null);
			}, OccGroupTypeObj.class);
		});
		// a shoulder width out of its range is refused, the warning naming the range
		List<String> warned = new ArrayList<>();
		// The shoulder width of 45.58 cm is replaced by 0 m, which is outside the allowed range.
		onEdt(() -> all(profiles[0].getContentPane(), MerlinUDF.class).stream().filter(f -> f.getText().equals("45.58 cm")).findFirst().get().setText("0 m"));
		GuiHelper.answering(d -> all(d, JLabel.class).forEach(l -> warned.add(l.getText())), profiles[0].getButton(0x2)::doClick);
		assertTrue(warned.contains("Out of range: > 0 m"), warned::toString);
		assertEquals("Staff", prof.get(OccProfile.PROP_DESC));
		assertEquals(0.5, prof.get(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST));
		assertTrue(shape.get(VehicleShape.PROP_ALLOW_LATERAL));
		assertEquals("Nurses", team.get(AssistedEvacTeam.PROP_DESC));
		assertTrue(template.get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
		// The first undo takes back the template edit; the next three take back the team, shape
		// and profile edits, which brings the squeeze factor back to 0.7.
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(false, template.get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
		for (int i = 0; i < 3; i++)
			run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(0.7, prof.get(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST));
	}

	/** Clicks the button of the dialog that has the text. */
	private static void click(Container dlg, String text)
	{
		all(dlg, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
	}

	/** The profiles of the dialog's list (0: the model's, 1: the library's), and the one of the name selected. */
	@SuppressWarnings("unchecked")
	private static List<String> select(LibraryDlg dlg, int list, String name)
	{
		// List 0 shows the model's profiles and list 1 the library's.
		JList<OccProfile> l = all(dlg.getContentPane(), JList.class).get(list);
		List<String> names = IntStream.range(0, l.getModel().getSize()).mapToObj(i -> l.getModel().getElementAt(i).getName()).toList();
		l.setSelectedIndex(names.indexOf(name));
		return names;
	}

	@Test
	void libraryImportsAndExportsProfiles(@TempDir Path dir) throws Exception
	{
		File lib = dir.resolve("people.plib").toFile();
		OccProfile child = new OccProfile();
		child.setName("Child");
		onEdt(() -> {
			d_md.profiles.add(child);
			// The model holding Child is written out as the library file before the model is
			// reset.
			MerlinIO.writeModel(lib.getPath(), d_md);
			d_md.reset();
			s_app.getPrefs().set(MerlinPrefs.LIB_DLG_LAST_LIB, lib.getPath());
			// The library used last opens with the dialog.
			LibraryDlg dlg = new LibraryDlg(null, s_app, d_md);
			select(dlg, 1, "Child");
			click(dlg, "<< Copy to Model");
			assertEquals(List.of("Default", "Child"), d_md.profiles.flatten(OccProfile.class).stream().map(OccProfile::getName).toList());
			select(dlg, 0, "Default");
			click(dlg, "Copy to Library >>");
			click(dlg, "Save");
			// Default is already in the library, so the copy is renamed "Default (1)". A fresh
			// dialog reads back the saved library to check it, and a null name selects no entry.
			assertEquals(List.of("Default", "Child", "Default (1)"), select(new LibraryDlg(null, s_app, d_md), 1, null));
		});
	}
}
