package merlin.actions;

import static merlin.actions.RunJobsTest.door;
import static merlin.actions.RunJobsTest.exitTimes;
import static merlin.actions.RunJobsTest.floors;
import static merlin.actions.RunJobsTest.op;
import static merlin.actions.RunJobsTest.rect;
import static merlin.actions.RunJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.SimParams;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.GeomUtil;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;

/**
 * Crowds at doors, run through the program's own code: they keep flowing through until all have
 * passed, those held back stand, and a room takes all who are sent to it; how an occupant gets past
 * others in its way.
 */
class CrowdRunTest
{
	@TempDir
	Path d_dir;

	@BeforeAll
	static void begin()
	{
		RunJobsTest.start();
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		RunJobsTest.closeAll();
	}

	/** Rooms A (0..10 x 0..10) and B (10..20 x 0..10) with 1.2 m doors between them and out at x 20 (y 4.4..5.6). */
	private static void twoRooms()
	{
		floors(3);
		rect(0, 0, 10, 10, 0);
		rect(10, 0, 20, 10, 0);
		door(10, 4.4, 10, 5.6, 0);
		door(20, 4.4, 20, 5.6, 0);
	}

	/** Fills the room at the point with occupants of the first profile as Add Occupants does (seeded), with a time limit. */
	private static void addOccupants(Point3d room, int count, Behavior behavior, long seed, double timeLimit)
	{
		op((app, md) -> {
			if (!md.behaviors.getMembers().contains(behavior))
				AddObject.add(md, md.behaviors, List.of(behavior), false);
			AddOccupants.addOccupants(md, List.of((EgressRoom)GeomUtil.findRoom(md, room, 0).room), null, new ConstOccCount(count),
					md.profiles.flatten(OccProfile.class).iterator().next(), behavior, seed);
			md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(timeLimit, SI.SECOND));
		});
	}

	@Test
	void aCrowdAtOneExitFlowsOutUntilAllHaveLeft() throws Exception
	{
		// one room, a 1.2 m exit, 40 occupants (Steering): those in front are not held back by those behind
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4.4, 0, 5.6, 0);
		addOccupants(new Point3d(5, 5, 0), 40, RunJobsTest.behavior(0), 1, 60);
		Path out = RunJobsTest.run(d_dir);
		double[] exits = exitTimes(out);
		assertTrue(Arrays.stream(exits).allMatch(t -> t < 30), Arrays.toString(exits));
		// nobody comes nearer another than their radii reduced by the Reduction Factor (2 x 0.7 x 0.228 m)
		assertTrue(closest(out) > 0.315);
	}

	@Test
	void aCrowdAtAnExitTwoCannotSqueezeThroughSideBySideEmptiesOut() throws Exception
	{
		// 30 at a 0.8 m exit with Reduction Factor 0.9 (two at 0.9 x 0.228 m don't fit in it side by side): one of two wedged
		// in the doorway goes first
		floors(3);
		rect(0, 0, 6, 6, 0);
		door(0, 2.6, 0, 3.4, 0);
		addOccupants(new Point3d(3, 3, 0), 30, RunJobsTest.behavior(0), 3, 60);
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, 0.9)));
		double[] exits = exitTimes(RunJobsTest.run(d_dir));
		assertTrue(Arrays.stream(exits).allMatch(t -> t < 60), Arrays.toString(exits));
	}

	/** The least distance between two occupants on one level in the run's animation. */
	static double closest(Path out) throws Exception
	{
		double d = Double.POSITIVE_INFINITY;
		for (GroupRunTest.Frame f : GroupRunTest.frames(out.resolve("run.pfd")))
			for (double[] a : f.occs().values())
				for (double[] b : f.occs().values())
					if (a != b && Math.abs(a[2] - b[2]) < 1)
						d = Math.min(d, Math.hypot(a[0] - b[0], a[1] - b[1]));
		return d;
	}

	@Test
	void occupantsWhoMeetHeadOnInAQueueStepRoundEachOther() throws Exception
	{
		// a queue in room B of the two rooms, its line from (15, 6) to its head at (15, 2), served at
		// (15, 8): the first served leaves the head through the second, who walks down to it
		twoRooms();
		UIHook.run(null, "test", NewQueueObject.MENU_HOOK.getMerOp(), 0);
		Behavior queued = new Behavior("Queue");
		op((app, md) -> {
			QueueObject queue = md.selection.getSelected(QueueObject.class).iterator().next();
			queue.add(new QueueService(md.queueServiceNameGen.nextName(), new Point3d(15, 8, 0)));
			QueuePath path = new QueuePath(md.queuePathNameGen.nextName());
			path.add(new QueuePathNode(new Point3d(15, 6, 0)));
			path.add(new QueuePathNode(new Point3d(15, 2, 0)));
			queue.add(path);
			queued.add(new GotoQueue(queue));
			queued.add(new GotoExits());
		});
		RunJobsTest.occupants(queued, new Point3d(2, 2, 0), new Point3d(5, 5, 0), new Point3d(8, 8, 0));
		Path out = RunJobsTest.run(d_dir);
		assertTrue(Arrays.stream(exitTimes(out)).allMatch(t -> t < 70), Arrays.toString(exitTimes(out)));
		assertTrue(closest(out) > 0.315);
	}

	@Test
	void sfpeQueueAtAnInnerDoorPassesAtTheDoorsFlowRate() throws Exception
	{
		// 20 occupants in A go out through B; SFPE with Limit Door Flow Rate (at the maximum specific flow)
		twoRooms();
		addOccupants(new Point3d(5, 5, 0), 20, RunJobsTest.behavior(0), 19, 60);
		op((app, md) -> {
			md.simParams.set(SimParams.REACTIVE_STEERING, false);
			md.simParams.set(SimParams.USE_DOOR_QUEUES, true);
			md.simParams.set(SimParams.DOOR_FLOW_DENSITY_FLAG, false);
		});
		// 1.32 pers/s/m over the 0.9 m left by the boundary layers: one every 0.84 s at both doors
		double[] exits = exitTimes(RunJobsTest.run(d_dir));
		Arrays.sort(exits);
		assertEquals(1 / (1.32 * 0.9), (exits[19] - exits[0]) / 19, 0.05, Arrays.toString(exits));
	}

	@Test
	void occupantsSentToARoomGoIntoItClearOfTheDoor() throws Exception
	{
		// Goto Rooms (B), then Wait: those in first make way for the others
		twoRooms();
		Behavior behavior = new Behavior("Stay in B");
		op((app, md) -> {
			behavior.add(new GotoRooms(Predicates.alwaysTrue(), Set.of((EgressRoom)GeomUtil.findRoom(md, new Point3d(15, 5, 0), 0).room)));
			behavior.add(new Wait(new ConstantCurve<>(new UnitDouble(1000, SI.SECOND))));
			md.filename = d_dir.resolve("run.pth").toString();
		});
		addOccupants(new Point3d(5, 5, 0), 20, behavior, 1, 20);
		RunJobsTest.start(RunInferno.UI_HOOK_RUN);
		RunJobsTest.click(RunJobsTest.dialog("Model Problems"), "Yes"); // the behavior has no ending action
		RunJobsTest.awaitRun();
		List<String[]> rooms = rows(d_dir.resolve("run/run_rooms.csv"), ",");
		assertEquals("Floor 0 m->Room01", rooms.get(4)[5]);
		assertEquals(List.of("0", "20"), List.of(rooms.getLast()).subList(4, 6));
		// each stands at a free spot of its own
		assertTrue(closest(d_dir.resolve("run")) > 0.315);
	}

	@Test
	void anOccupantHeldBackAtADoorStandsAndWalksNoFartherThanItsWay() throws Exception
	{
		// the door A-B lets 0.5 pers/s through; ten occupants wait for it, some at its jambs
		twoRooms();
		op((app, md) -> md.floors.flatten(EgressDoor.class).stream().filter(d -> d.getDoorGeom().d_boundary[0].x < 15)
				.forEach(d -> d.set(IEgressConnector.FLOWRATE, new IEgressFlowrate.Limited(SIUS.newud(0.5, 13)))));
		Point3d[] at = new Point3d[10];
		for (int i = 0; i < 5; i++)
		{
			at[2 * i] = new Point3d(3 + 1.2 * i, 3, 0);
			at[2 * i + 1] = new Point3d(3 + 1.2 * i, 6, 0);
		}
		RunJobsTest.occupants(RunJobsTest.behavior(0), at);
		op((app, md) -> md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(60, SI.SECOND)));
		List<String[]> occs = rows(RunJobsTest.run(d_dir).resolve("run_occupants.csv"), ",");
		for (int i = 0; i < 10; i++)
		{
			String[] r = occs.get(i + 1);
			assertTrue(Double.parseDouble(r[2]) < 60, r[1] + " left at " + r[2]);
			// the way out is at most 1 m longer than the straight line to the exit
			assertTrue(Double.parseDouble(r[11]) < at[i].distance(new Point3d(20, 5, 0)) + 1, r[1] + " walked " + r[11] + " m");
		}
	}

	/**
	 * Room 0..10 x 0..10 with an exit at x 10 (y 4.4..5.6); two occupants stand at (5, 5 +- 0.425),
	 * leaving a gap of 0.85 m on the way out of one of the given profile at (2, 5): too narrow for
	 * its 0.46 m width, wide enough at a reduction factor of 0.7.
	 */
	private static void gap(OccProfile walker)
	{
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(10, 4.4, 10, 5.6, 0);
		RunJobsTest.occupants(RunJobsTest.behavior(1000), new Point3d(5, 4.575, 0), new Point3d(5, 5.425, 0));
		GroupRunTest.occupant(walker, RunJobsTest.behavior(0), new Point3d(2, 5, 0));
		op((app, md) -> md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(60, SI.SECOND)));
	}

	/** The time the one who walks leaves (the others stay). */
	private double walkerExit(String name) throws Exception
	{
		return Arrays.stream(exitTimes(RunJobsTest.run(Files.createDirectory(d_dir.resolve(name))))).min().getAsDouble();
	}

	@Test
	void anOccupantMakingNoProgressOrOfHigherPriorityOrWithoutCollisionHandlingPassesThoseInItsWay() throws Exception
	{
		OccProfile walker = new OccProfile();
		walker.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, 1.0);
		walker.set(OccProfile.PROP_COLLISION_RESPONSE_TIME, new ConstantCurve<>(new UnitDouble(0, SI.SECOND)));
		gap(walker);
		// held back at the gap, making no progress, it is raised above them at once
		double t = walkerExit("persist");
		assertTrue(t < 9, "left at " + t);
		// Priority Level above theirs: they give way
		op((app, md) -> walker.set(OccProfile.PROP_PRIORITY_LEVEL, new Urn<>(1)));
		assertTrue(walkerExit("priority") < 8);
		// Collision Handling disabled: it passes through them
		op((app, md) -> {
			walker.set(OccProfile.PROP_PRIORITY_LEVEL, new Urn<>(0));
			md.simParams.set(SimParams.HANDLE_COLLISIONS, false);
		});
		assertTrue(walkerExit("noCollisions") < 8);
	}

	/**
	 * Rooms A and B (0..10 and 10..20 x 0..10) with a door of the width between them (at y 5) and
	 * exits at both ends; 8 in each, from y0 a step apart, go out through the exit beyond the other.
	 */
	private static void counterflow(double width, double y0, double step)
	{
		floors(3);
		rect(0, 0, 10, 10, 0);
		rect(10, 0, 20, 10, 0);
		door(10, 5 - width / 2, 10, 5 + width / 2, 0);
		door(0, 4, 0, 6, 0);
		door(20, 4, 20, 6, 0);
		Behavior east = new Behavior("East"), west = new Behavior("West");
		op((app, md) -> {
			for (EgressDoor d : md.floors.flatten(EgressDoor.class))
				if (d.getDoorGeom().d_boundary[0].x != 10)
					(d.getDoorGeom().d_boundary[0].x > 10 ? east : west).add(new GotoExits(Set.of(d)));
			md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(60, SI.SECOND));
		});
		Point3d[] a = new Point3d[8], b = new Point3d[8];
		for (int i = 0; i < 8; i++)
		{
			a[i] = new Point3d(6 + i % 2, y0 + step * i, 0);
			b[i] = new Point3d(13 + i % 2, y0 + step * i, 0);
		}
		RunJobsTest.occupants(east, a);
		RunJobsTest.occupants(west, b);
	}

	@Test
	void crowdsMeetingAtADoorPassAndTheirPersistTimeDecidesWhoGoesFirst() throws Exception
	{
		// rooms A and B with a 1 m door between them; 8 in each go out through the exit beyond the
		// other room: those raised for being held back go first, and pass those coming the other way
		counterflow(1, 2, 0.8);
		double[] persist = exitTimes(RunJobsTest.run(Files.createDirectory(d_dir.resolve("1 s"))));
		assertTrue(Arrays.stream(persist).allMatch(t -> t < 40), Arrays.toString(persist));
		// raised for 10 s once they move clear again: others go first
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_PERSIST_TIME, new ConstantCurve<>(new UnitDouble(10, SI.SECOND)))));
		double[] longer = exitTimes(RunJobsTest.run(Files.createDirectory(d_dir.resolve("10 s"))));
		assertTrue(Arrays.stream(longer).allMatch(t -> t < 40) && !Arrays.equals(persist, longer), Arrays.toString(longer));
		// 0 s: raised only until it moves clear again, and none keeps the door
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_PERSIST_TIME, new ConstantCurve<>(new UnitDouble(0, SI.SECOND)))));
		double[] none = exitTimes(RunJobsTest.run(Files.createDirectory(d_dir.resolve("0 s"))));
		assertTrue(Arrays.stream(none).allMatch(t -> t < 40) && !Arrays.equals(persist, none), Arrays.toString(none));
		// at a 0.8 m door with 0.25 s some hold one another back in a ring, each waiting for the next to give way: the one of
		// them that goes before the others passes them
		counterflow(0.8, 1, 1);
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_PERSIST_TIME, new ConstantCurve<>(new UnitDouble(0.25, SI.SECOND)))));
		double[] ring = exitTimes(RunJobsTest.run(Files.createDirectory(d_dir.resolve("ring"))));
		assertTrue(Arrays.stream(ring).allMatch(t -> t < 40), Arrays.toString(ring));
	}

	@Test
	void aCrowdWedgedInANarrowExitWithAPersistTimeOfZeroEmptiesOut() throws Exception
	{
		// 45 in a room 8 x 8 m at its 0.8 m exit, with a Reduction Factor of 1 (two don't pass it side by side) and a Persist
		// Time of 0: two wedged in the doorway hold each other back, and the one that goes first passes, raised and held
		// back by the other while it speeds up from rest (a step of a millimetre ended its raise and the other went first in
		// turn, each creeping: 123 s)
		floors(3);
		rect(0, 0, 8, 8, 0);
		door(0, 3.6, 0, 4.4, 0);
		addOccupants(new Point3d(4, 4, 0), 45, RunJobsTest.behavior(0), 1, 150);
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> {
			p.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, 1.0);
			p.set(OccProfile.PROP_PERSIST_TIME, new ConstantCurve<>(new UnitDouble(0, SI.SECOND)));
		}));
		double[] exits = exitTimes(RunJobsTest.run(d_dir));
		assertTrue(Arrays.stream(exits).allMatch(t -> t < 60), Arrays.toString(exits));
	}

	@Test
	void anOccupantLooksAheadAroundOthersOrSqueezesPastThem() throws Exception
	{
		OccProfile walker = new OccProfile();
		walker.set(OccProfile.PROP_COLLISION_RESPONSE_TIME, new ConstantCurve<>(new UnitDouble(0, SI.SECOND)));
		gap(walker);
		// no look-ahead: it reduces its radius to 0.7 of its own and goes through the gap
		assertTrue(walkerExit("reduced") < 8);
		// no reduction: looking 1.5 s ahead (Collision Response Time) it turns aside early and goes round them
		op((app, md) -> {
			walker.set(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, 1.0);
			walker.set(OccProfile.PROP_COLLISION_RESPONSE_TIME, new ConstantCurve<>(new UnitDouble(1.5, SI.SECOND)));
		});
		assertTrue(walkerExit("lookAhead") < 9);
	}
}
