/*
 * Checks the model and selection actions against a model that is reset before each test. Each test
 * either calls a static action method directly or runs a UI hook's operation on the event dispatch
 * thread through `run`. It then asserts on the model's floors, behaviors, queues, groups,
 * selection and undo history. The `room` helper builds a flat rectangular room on the active
 * floor, and `area` reads a room's area back in square metres, so expected values can be worked
 * out by hand.
 */
package merlin.actions;

import static merlin.GuiHelper.app;
import static merlin.GuiHelper.edt;
import static merlin.GuiHelper.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.geomops.MergeGeom;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;

/** The model and selection actions, run on a headless program's model as the menus run them. */
class ModelActionsTest
{
	/**
	 * Fetched once in `start` and shared by every test; `d_md` is re-read from it in `reset`
	 * before each test.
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
		// Resetting before each test keeps tests independent of each other's rooms, occupants and
		// objects, whatever order they run in.
		op((app, md) -> md.reset());
	}

	/**
	 * Builds a one-face model from the rectangle's four corners, taken in turn around it at height
	 * z, and adds the room to the active floor. For example, room(0, 0, 4, 4, 0) gives a 16 m²
	 * room.
	 */
	private EgressRoom room(double x0, double y0, double x1, double y1, double z)
	{
		Point3d[] pts = { new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom room = new EgressRoom(d_md.roomNameGen.nextName(), model);
		d_md.activeFloor().add(room);
		return room;
	}

	private static double area(EgressRoom room)
	{
		// The room's area is a unit-carrying measure, so it is converted to plain square metres
		// here.
		return room.getArea().getValue(SI.METER.pow(2));
	}

	private void run(UIHook hook) throws Exception
	{
		// `edt` takes a value-returning task, so the hook's operation is wrapped and returns null.
		edt(() -> {
			hook.getMerOp().run(s_app, d_md);
			return null;
		});
	}

	@Test
	void addOccupantsFillsRoomsWithoutOverlap() throws Exception
	{
		OccProfile profile = new OccProfile();
		d_md.profiles.add(profile);
		Behavior behavior = new Behavior("Exit");
		d_md.behaviors.add(behavior);
		EgressRoom big = room(0, 0, 4, 4, 0), small = room(10, 0, 11, 1, 0);

		// The big room is 4 × 4 = 16 m², which is enough space for all ten occupants asked for.
		List<EgressAgent> added = edt(() -> AddOccupants.addOccupants(d_md, List.of(big), null, new ConstOccCount(10), profile, behavior, 1L));
		assertEquals(10, added.size());
		// A room too small for the number asked is filled as far as it goes.
		List<EgressAgent> crowded = edt(() -> AddOccupants.addOccupants(d_md, List.of(small), null, new ConstOccCount(50), profile, behavior, 2L));
		// The small room is only 1 × 1 = 1 m², so fewer than fifty fit, but at least one must be
		// placed.
		assertTrue(crowded.size() > 0 && crowded.size() < 50);

		// The topology is refreshed before the overlap and walkability checks, so that they see
		// both rooms.
		d_md.updateTopology();
		for (EgressAgent occ : d_md.agents.flatten(EgressAgent.class))
		{
			assertTrue(d_md.agentOverlapDetector.detectOverlap(occ).isEmpty(), occ.getName());
			// Occupants returned by the first call must stand in the big room; every other
			// occupant must stand in the small one.
			assertTrue((added.contains(occ) ? big : small).isWalkable(occ.getLocPoint()));
		}
	}

	@Test
	void copyPasteDuplicatesAndUndoRemoves() throws Exception
	{
		EgressRoom original = room(0, 0, 3, 2, 0);
		run(NewBehavior.MENU_HOOK);
		run(NewQueueObject.MENU_HOOK);
		// The selection holds the room, the first behavior (the default "Goto Any Exit", as the
		// name assertion below shows) and the new queue, so copy and paste duplicate all three.
		d_md.selection.set(original, d_md.behaviors.getMembers().iterator().next(), d_md.queues.flatten(QueueObject.class).iterator().next());
		run(Copy.UI_HOOK);
		run(Paste.UI_HOOK);
		run(NewQueueObject.MENU_HOOK);
		// each copy takes the name that its kind's "new" action would give next
		assertEquals(List.of("Goto Any Exit", "Behavior01", "Behavior02"), d_md.behaviors.flatten(Behavior.class).stream().map(Behavior::getName).toList());
		// Queue00 comes from the first new action, Queue01 from the paste, and Queue02 from the
		// second new action, so pasting advances the same counter.
		assertEquals(List.of("Queue00", "Queue01", "Queue02"), d_md.queues.flatten(QueueObject.class).stream().map(QueueObject::getName).toList());

		List<EgressRoom> rooms = new ArrayList<>(d_md.floors.flatten(EgressRoom.class));
		assertEquals(2, rooms.size());
		// The pasted room comes after the original in the floors' order.
		EgressRoom copy = rooms.get(1);
		assertNotSame(original, copy);
		assertEquals(area(original), area(copy), 1e-9);

		// Two major undos are needed: the first takes back the queue added after the paste, and
		// the second takes back the paste itself, leaving only the original room.
		run(Undo.UI_HOOK_UNDO_MAJOR);
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(List.of(original), List.copyOf(d_md.floors.flatten(EgressRoom.class)));
	}

	@Test
	void pasteTakesNoNameInUseAfterAFreshStart() throws Exception
	{
		EgressRoom original = room(0, 0, 3, 2, 0);
		// the rooms' name generator is the program's, and starts again with each start of it
		Runnable freshStart = () -> EntryPointFactory.get(original).getNameGenerator(d_md, original).reset();
		freshStart.run();
		d_md.selection.set(original);
		run(Copy.UI_HOOK);
		run(Paste.UI_HOOK);
		run(Paste.UI_HOOK);
		freshStart.run();
		run(Paste.UI_HOOK);
		// `skip(1)` passes over the original room. The first two pastes give Geom00 and Geom01;
		// after the restart, the third paste skips the names already in use and gets Geom02.
		assertEquals(List.of("Geom00", "Geom01", "Geom02"), d_md.floors.flatten(EgressRoom.class).stream().skip(1).map(EgressRoom::getName).toList());
	}

	@Test
	void mergeJoinsTouchingRoomsOnly() throws Exception
	{
		EgressRoom a = room(0, 0, 2, 2, 0), b = room(2, 0, 4, 2, 0), far = room(10, 10, 11, 11, 0);
		// Rooms a and b share the edge at x = 2, while `far` touches neither. So b is folded into
		// a, and only `far` comes back unmerged.
		List<EgressRoom> left = edt(() -> MergeGeom.merge(d_md, List.of(a, b, far)));
		assertEquals(List.of(far), left);
		assertEquals(Set.of(a, far), Set.copyOf(d_md.floors.flatten(EgressRoom.class)));
		// The merged room covers 2 × 2 + 2 × 2 = 8 m².
		assertEquals(8.0, area(a), 1e-9);
	}

	@Test
	void componentsAreSortedIntoTheFloorTheyLieOn() throws Exception
	{
		Floor ground = d_md.activeFloor();
		EgressRoom upper = room(0, 0, 2, 2, 3.5);
		edt(() -> {
			// The sort runs under the model's write lock and inside one undo step;
			// try-with-resources closes both, in reverse order.
			try (MerlinData.WriteLock lock = d_md.lockWrite(); var undo = Undo.begin(d_md, "Sort"))
			{
				return FloorSortActions.sortIntoFloors(d_md, List.of(upper));
			}
		});
		Floor floor = d_md.hierarchy.getAncestor(upper, Floor.class);
		assertNotSame(ground, floor);
		assertEquals(3.5, floor.getWorkingZ().getValue(SI.METER), 1e-9);
		// Because no floor existed at 3.5 m, sorting the room created a second floor at that
		// working height.
		assertEquals(2, d_md.floors.getMembers().size());
	}

	@Test
	void groupsGatherNearbyOccupants() throws Exception
	{
		OccProfile profile = new OccProfile();
		d_md.profiles.add(profile);
		Behavior behavior = new Behavior("Exit");
		d_md.behaviors.add(behavior);
		room(0, 0, 2, 2, 0);
		// The two 2 × 2 rooms are 18 m apart along x, so any group that mixes their occupants
		// would span more than the 5 m the loop below allows.
		room(20, 0, 22, 2, 0);
		List<EgressAgent> occs = new ArrayList<>();
		occs.addAll(edt(() -> AddOccupants.addOccupants(d_md, d_md.floors.flatten(EgressRoom.class), null, new ConstOccCount(3), profile, behavior, 3L)));

		// The clustering works on the occupants, with 3 passed as the size argument and
		// straight-line distance between points.
		CreateGroupsAction.SizeConstrainedKMeans kmeans = new CreateGroupsAction.SizeConstrainedKMeans(occs, 3, (p, q) -> p.distance(q), 4L);
		List<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters = kmeans.cluster(points -> points.forEach(p -> p.updateDistances()));
		List<List<EgressAgent>> members = clusters.stream().map(c -> c.getAgents()).toList();
		for (List<EgressAgent> group : members)
		{
			double x = group.get(0).getLocPoint().x;
			assertTrue(group.stream().allMatch(o -> Math.abs(o.getLocPoint().x - x) < 5), "a group spans both rooms");
		}

		List<OccGroupObj> groups = edt(() -> {
			try (MerlinData.WriteLock lock = d_md.lockWrite())
			{
				return CreateSingleGroupAction.createGroups(d_md, members);
			}
		});
		// The clustering gave one group per room, so creating groups from its clusters yields two
		// movement groups.
		assertEquals(2, d_md.occGroups.getMembers().size());
		assertEquals(groups.get(0), members.get(0).get(0).getMovementGroup());
	}

	@Test
	void reversePathTurnsNodeOrderAndUndoes() throws Exception
	{
		QueuePath path = new QueuePath("Path");
		for (int i = 0; i < 3; i++)
			path.add(new QueuePathNode(new Point3d(i, 0, 0)));
		d_md.queues.add(path);
		List<IMerlinObj> order = List.copyOf(path.getMembers());

		d_md.selection.set(path);
		run(ReversePathAction.CONTEXT_HOOK);
		// `reversed()` gives the list in reverse order; after the action, the path must hold its
		// nodes in exactly that order.
		assertEquals(order.reversed(), List.copyOf(path.getMembers()));
		run(Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals(order, List.copyOf(path.getMembers()));
	}
}
