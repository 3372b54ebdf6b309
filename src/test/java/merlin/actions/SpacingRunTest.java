package merlin.actions;

import static merlin.actions.GroupRunTest.at;
import static merlin.actions.GroupRunTest.frameAt;
import static merlin.actions.GroupRunTest.frames;
import static merlin.actions.GroupRunTest.occupant;
import static merlin.actions.GroupRunTest.profile;
import static merlin.actions.GroupRunTest.socialDistanceFromAll;
import static merlin.actions.RunJobsTest.behavior;
import static merlin.actions.RunJobsTest.door;
import static merlin.actions.RunJobsTest.floors;
import static merlin.actions.RunJobsTest.obstacle;
import static merlin.actions.RunJobsTest.occupants;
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

import merlin.data.ObjsFilter;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * The distances occupants keep from one another and from walls (personal and social distance,
 * forced separation, the wall boundary layer), run through the program's own code and read from
 * the run's animation.
 */
class SpacingRunTest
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

	@Test
	void occupantsKeepTheirWallBoundaryLayerFromWallsWhereThereIsRoom() throws Exception
	{
		// a room 0..20 x 0..10 with an exit at x 20 (y 0..2) behind an obstacle 8..12 x 0..6; eight
		// occupants go round it with a Wall Boundary Layer of 1 m: their paths pass its top their
		// radius (0.23 m) and that away, and none comes much nearer
		floors(3);
		rect(0, 0, 20, 10, 0);
		door(20, 0, 20, 2, 0);
		obstacle(8, 0, 12, 6, 0);
		boundaryLayer(1);
		occupants(behavior(0), new Point3d(2, 1, 0), new Point3d(2, 3, 0), new Point3d(2, 5, 0), new Point3d(2, 7, 0), new Point3d(4, 1, 0),
				new Point3d(4, 3, 0), new Point3d(4, 5, 0), new Point3d(4, 7, 0));
		double lowest = Double.POSITIVE_INFINITY;
		for (GroupRunTest.Frame f : frames(run("round").resolve("run.pfd")))
			for (double[] o : f.occs().values())
				if (o[0] > 8.5 && o[0] < 11.5)
					lowest = Math.min(lowest, o[1]);
		assertEquals(7.2, lowest, 0.1);

		// a corridor 0..20 x 0..2 and a Wall Boundary Layer of 0.5 m: the two behind one walking at
		// 0.4 m/s can't pass it without coming nearer a wall, and don't
		floors(3);
		rect(0, 0, 20, 2, 0);
		door(20, 0, 20, 2, 0);
		boundaryLayer(0.5);
		occupant(profile(0.4), behavior(0), new Point3d(8, 1, 0));
		occupants(behavior(0), new Point3d(2, 1, 0), new Point3d(4, 1, 0));
		Path out = run("corridor");
		for (GroupRunTest.Frame f : frames(out.resolve("run.pfd")))
			for (double[] o : f.occs().values())
				assertEquals(1, o[1], 0.3, "at " + f.t());
		// nor do they walk back on their way: each walks about the 20 m less where it started
		List<String[]> occs = rows(out.resolve("run_occupants.csv"), ",");
		double[] from = { 8, 2, 4 };
		for (int i = 0; i < 3; i++)
			assertEquals(20 - from[i], Double.parseDouble(occs.get(i + 1)[11]), 0.5, occs.get(i + 1)[1]);
	}

	@Test
	void personalDistanceIsKeptInQueuesAndAtRestrictedSpeedAndAlwaysWithForcedSeparation() throws Exception
	{
		// in a corridor, those who catch up with one walking at 0.3 m/s stay their Personal
		// Distance (0.5 m) behind it, their centres 2 x 0.23 m and that apart, where they keep it:
		// eight in the corridor in SFPE, whose density (0.67 pers/m²) restricts their speed
		Behavior exit = behavior(0);
		corridor(exit, 0.3, 1.5, 2.9, 4.3, 5.7, 7.1, 8.5, 9.9, 11.3);
		op((app, md) -> md.simParams.set(SimParams.REACTIVE_STEERING, false));
		assertEquals(0.96, closest(run("density"), 3), 0.03);

		// three in Steering, with Enable Forced Separation
		corridor(exit, 0.3, 1.5, 2.9, 4.3);
		op((app, md) -> md.simParams.set(SimParams.FORCE_SEPARATION, true));
		assertEquals(0.96, closest(run("forced"), 3), 0.03);

		// three at the exit letting 0.25 pers/s through: the third waits behind the second there
		corridor(exit, 0, 1, 2.5, 4);
		op((app, md) -> md.floors.flatten(EgressDoor.class)
				.forEach(d -> d.set(IEgressConnector.FLOWRATE, new IEgressFlowrate.Limited(SIUS.newud(0.25, 13)))));
		assertEquals(0.96, closest(run("door"), 4.5), 0.03);

		// twenty in a room at its exit, which lets them through at its flow (Limit Door Flow Rate):
		// as they queue they keep their distance from those nearest them
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4.4, 0, 5.6, 0);
		Point3d[] crowd = new Point3d[20];
		for (int i = 0; i < 20; i++)
			crowd[i] = new Point3d(3 + i % 5 * 1.2, 2 + i / 5 * 1.8, 0);
		occupants(exit, crowd);
		op((app, md) -> {
			md.simParams.set(SimParams.USE_DOOR_QUEUES, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_SPACING,
					new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST, new ConstantCurve<>(new UnitDouble(0.5, SI.METER)))));
		});
		assertTrue(meanNearest(run("queue"), 8) > 0.85);
	}

	/** The mean distance of the occupants to those nearest them at the time in the run's animation. */
	private static double meanNearest(Path out, double t) throws Exception
	{
		List<double[]> occs = List.copyOf(frameAt(frames(out.resolve("run.pfd")), t).occs().values());
		return occs.stream().mapToDouble(a -> occs.stream().filter(b -> b != a).mapToDouble(b -> distance(a, b)).min().getAsDouble()).average().getAsDouble();
	}

	@Test
	void socialDistanceIsKeptWhileWalkingAndInQueuesFromThoseItsFilterAccepts() throws Exception
	{
		// two corridors (y 0..1 and 4..5, exits at x 0); the Social Distance Occupants of the
		// profile keeping 2 m are those tagged Staff
		floors(3);
		rect(0, 0, 12, 1, 0);
		rect(0, 4, 12, 5, 0);
		door(0, 0, 0, 1, 0);
		door(0, 4, 0, 5, 0);
		OccProfile staff = profile(0.3), distant = new OccProfile();
		op((app, md) -> {
			Set<Tag> tags = TagsUtil.getOrCreateTags(Set.of("Staff"), md);
			staff.set(OccProfile.PROP_TAGS, tags);
			distant.set(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve<>(new UnitDouble(2, SI.METER)));
			distant.set(OccProfile.PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, tags));
		});
		// walking: one of them stays 2 m behind one of Staff walking at 0.3 m/s
		Behavior exit = behavior(0);
		occupant(staff, exit, new Point3d(2, 0.5, 0));
		occupant(distant, exit, new Point3d(5, 0.5, 0));
		// in a queue served at x 1 (its line from x 2 on, a place a metre): one of them waits at
		// its place 1 m behind another, who is not of Staff
		Behavior queued = queue(new Point3d(1, 4.5, 0), new Point3d(10, 4.5, 0), new Point3d(2, 4.5, 0));
		occupants(queued, new Point3d(3, 4.5, 0), new Point3d(5, 4.5, 0));
		occupant(distant, queued, new Point3d(8, 4.5, 0));
		List<GroupRunTest.Frame> frames = frames(run("social").resolve("run.pfd"));
		assertEquals(2, distance(at(frames, 6, 0), at(frames, 6, 1)), 0.1);
		assertEquals(1, distance(at(frames, 6, 3), at(frames, 6, 4)), 0.05);
	}

	@Test
	void socialDistanceIsKeptInAQueueInAStraightLineRoundItsBend() throws Exception
	{
		// a queue served at (1, 2), its line from (3.5, 8) down to (3.5, 2) and along to (2.5, 2);
		// four occupants keeping 1.5 m from all: while the first is served, the others stand at
		// their places in the line, each 1.5 m from the one ahead in a straight line, the next
		// round the bend from the head too (its place was 1.5 m along the line, 1.12 m from the
		// head, and it stood off the line where it came 1.5 m near)
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 8, 0, 9, 0);
		occupants(queue(new Point3d(1, 2, 0), new Point3d(3.5, 8, 0), new Point3d(3.5, 2, 0), new Point3d(2.5, 2, 0)), new Point3d(8, 2, 0),
				new Point3d(8, 4, 0), new Point3d(8, 6, 0), new Point3d(8, 8, 0));
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 1.5)));
		List<double[]> occs = List.copyOf(frameAt(frames(run("bend").resolve("run.pfd")), 16).occs().values());
		for (double[] place : new double[][] { { 2.5, 2 }, { 3.5, 3.12 }, { 3.5, 4.62 } })
			assertEquals(0, occs.stream().mapToDouble(o -> distance(o, place)).min().orElseThrow(), 0.05);
	}

	@Test
	void aLedGroupIsServedByAQueueAndWalksOut() throws Exception
	{
		// a group of two led by the first queues for a service at (1, 2), its line along y 2, then
		// both walk out of the room's exit
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 8, 0, 9, 0);
		occupants(queue(new Point3d(1, 2, 0), new Point3d(6, 2, 0), new Point3d(2, 2, 0)), new Point3d(8, 2, 0), new Point3d(8, 3, 0));
		GroupRunTest.group(true);
		double[] exits = RunJobsTest.exitTimes(run("led"));
		assertEquals(2, exits.length);
		assertTrue(Arrays.stream(exits).allMatch(Double::isFinite), Arrays.toString(exits));
	}

	@Test
	void socialDistanceIsKeptFromTheHeadOfTheLineAtADoor() throws Exception
	{
		// nine 2 m apart in a room at its 1 m exit, which lets them through at its flow (Limit Door
		// Flow Rate), keeping 1.5 m from all: the next keeps it from the one at the door, also from
		// where the one going first walks to (that one came by those waiting beside the door)
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4.5, 0, 5.5, 0);
		Point3d[] grid = new Point3d[9];
		for (int i = 0; i < 9; i++)
			grid[i] = new Point3d(3 + i % 3 * 2, 3 + i / 3 * 2, 0);
		occupants(behavior(0), grid);
		op((app, md) -> {
			md.simParams.set(SimParams.USE_DOOR_QUEUES, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 1.5));
		});
		for (GroupRunTest.Frame f : frames(run("door").resolve("run.pfd")))
			for (double[] head : f.occs().values())
				if (distance(head, new double[] { 0, 5 }) < 0.8)
					for (double[] next : f.occs().values())
						assertTrue(next == head || distance(head, next) > 1.4, "at " + f.t());
	}

	/** A behavior that queues in a new queue served at the point, its line through the points (from its end), then goes to an exit. */
	private static Behavior queue(Point3d service, Point3d... line)
	{
		UIHook.run(null, "test", NewQueueObject.MENU_HOOK.getMerOp(), 0);
		Behavior queued = new Behavior("Queue");
		op((app, md) -> {
			QueueObject queue = md.selection.getSelected(QueueObject.class).iterator().next();
			queue.add(new QueueService(md.queueServiceNameGen.nextName(), service));
			QueuePath path = new QueuePath(md.queuePathNameGen.nextName());
			for (Point3d p : line)
				path.add(new QueuePathNode(p));
			queue.add(path);
			queued.add(new GotoQueue(queue));
			queued.add(new GotoExits());
		});
		return queued;
	}

	private static double distance(double[] a, double[] b)
	{
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	/**
	 * A corridor 0..12 x 0..1 with its exit at x 0; occupants with the behavior and a Personal
	 * Distance of 0.5 m at the x along its middle, the first of the speed (m/s; 0: the default).
	 */
	private static void corridor(Behavior behavior, double speed, double... xs)
	{
		floors(3);
		rect(0, 0, 12, 1, 0);
		door(0, 0, 0, 1, 0);
		for (int i = 0; i < xs.length; i++)
			if (i == 0 && speed > 0)
				occupant(profile(speed), behavior, new Point3d(xs[i], 0.5, 0));
			else
				occupants(behavior, new Point3d(xs[i], 0.5, 0));
		op((app, md) -> md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_SPACING,
				new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST, new ConstantCurve<>(new UnitDouble(0.5, SI.METER))))));
	}

	/** The least distance between two occupants at the time in the run's animation. */
	private static double closest(Path out, double t) throws Exception
	{
		List<double[]> occs = List.copyOf(frameAt(frames(out.resolve("run.pfd")), t).occs().values());
		double d = Double.POSITIVE_INFINITY;
		for (double[] a : occs)
			for (double[] b : occs)
				if (a != b)
					d = Math.min(d, distance(a, b));
		return d;
	}

	/** Runs the model in a folder of its own in the test's folder; gives its output folder. */
	private Path run(String name) throws Exception
	{
		return RunJobsTest.run(Files.createDirectory(d_dir.resolve(name)));
	}

	/** Sets the Wall Boundary Layer of the model's profiles. */
	private static void boundaryLayer(double m)
	{
		op((app, md) -> md.profiles.flatten(OccProfile.class)
				.forEach(p -> p.set(OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve<>(new UnitDouble(m, SI.METER)))));
	}
}
