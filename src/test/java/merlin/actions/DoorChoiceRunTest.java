package merlin.actions;

import static merlin.actions.RunJobsTest.behavior;
import static merlin.actions.RunJobsTest.closeAll;
import static merlin.actions.RunJobsTest.door;
import static merlin.actions.RunJobsTest.exitTimes;
import static merlin.actions.RunJobsTest.floors;
import static merlin.actions.RunJobsTest.occupants;
import static merlin.actions.RunJobsTest.op;
import static merlin.actions.RunJobsTest.rect;
import static merlin.actions.RunJobsTest.row;
import static merlin.actions.RunJobsTest.rows;
import static merlin.actions.RunJobsTest.twoRooms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Runs of small models through the program's own run, for how occupants choose doors and for the
 * Simulation Parameters on doors, rooms and congestion (door flow at high density, maximum room
 * density, congestion velocity).
 */
class DoorChoiceRunTest
{
	@TempDir
	Path d_dir;

	@BeforeAll
	static void begin()
	{
		RunJobsTest.start();
	}

	@AfterEach
	void close() throws Exception
	{
		closeAll();
	}

	/** Twenty occupants in x 1..3.4 (0.6 m apart) and y 3.8..6.2 (0.8 m apart): by an exit at x 0 of a room 0..10 x 0..10. */
	private static Point3d[] crowd()
	{
		return IntStream.range(0, 20).mapToObj(i -> new Point3d(1 + 0.6 * (i / 4), 3.8 + 0.8 * (i % 4), 0)).toArray(Point3d[]::new);
	}

	/** Runs the model in its own folder under the test's; gives the output folder. */
	private Path run(String name) throws Exception
	{
		return RunJobsTest.run(Files.createDirectory(d_dir.resolve(name)));
	}

	@Test
	void occupantsSpreadOverTheDoorsOfTheirRoomByTheirQueues() throws Exception
	{
		// 2 m exits at x 0 and x 10, their flow not limited (as by default), then limited; the
		// profile's door choice values as by default
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4, 0, 6, 0);
		door(10, 4, 10, 6, 0);
		occupants(behavior(0), crowd());
		assertTrue(Integer.parseInt(row(rows(run("unlimited").resolve("run_summary.txt"), "\t"), "Floor 0 m->Door02")[4]) >= 4);
		op((app, md) -> md.simParams.set(SimParams.USE_DOOR_QUEUES, true));
		List<String[]> summary = rows(run("spread").resolve("run_summary.txt"), "\t");
		assertTrue(Integer.parseInt(row(summary, "Floor 0 m->Door02")[4]) >= 4, Arrays.toString(row(summary, "Floor 0 m->Door02")));

		// without the cost of queueing, all take the nearest
		op((app, md) -> md.profiles.getMembers().iterator().next().set(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, new ConstantCurve<>(new UnitDouble(0, Unit.ONE))));
		assertEquals("20", row(rows(run("nearest").resolve("run_summary.txt"), "\t"), "Floor 0 m->Door01")[4]);
	}

	@Test
	void aHigherQueueTimeSendsNoFewerToTheFarDoor() throws Exception
	{
		// a room 16 x 10 m with 1.2 m exits at both ends, their flow not limited (as by default), forty
		// 2.4 to 5.6 m from the west one; the profile's Current Room Queue Time 1 (its default), then 3
		floors(3);
		rect(0, 0, 16, 10, 0);
		door(0, 4.4, 0, 5.6, 0);
		door(16, 4.4, 16, 5.6, 0);
		occupants(behavior(0), IntStream.range(0, 40).mapToObj(i -> new Point3d(2.4 + i % 5 * 0.8, 1 + i / 5 * 1.15, 0)).toArray(Point3d[]::new));
		int one = Integer.parseInt(row(rows(run("queue 1").resolve("run_summary.txt"), "\t"), "Floor 0 m->Door02")[4]);
		op((app, md) -> md.profiles.getMembers().iterator().next().set(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, new ConstantCurve<>(new UnitDouble(3, Unit.ONE))));
		Path out = run("queue 3");
		int three = Integer.parseInt(row(rows(out.resolve("run_summary.txt"), "\t"), "Floor 0 m->Door02")[4]);
		assertTrue(three >= one, one + " / " + three);
		// those who chose the far door keep to it: nobody walks farther than the room is long
		assertTrue(rows(out.resolve("run_occupants.csv"), ",").stream().skip(1).allMatch(r -> Double.parseDouble(r[11]) < 16));
	}

	@Test
	void twoHoldingEachOtherBackAtADoorJambDoNotCreep() throws Exception
	{
		// forty in eight rows 2.4 to 5.6 m from the west exit of the room x -24..-8, y 0..10: two holding each other back
		// at its jamb, both raised, crept past each other at a few centimetres a second until 12.5 s; the first passes
		floors(3);
		rect(-24, 0, -8, 10, 0);
		door(-24, 4.4, -24, 5.6, 0);
		door(-8, 4.4, -8, 5.6, 0);
		double[] ys = { 1, 2.15, 3.3, 4.45, 5.55, 6.7, 7.85, 9 };
		occupants(behavior(0), IntStream.range(0, 40).mapToObj(i -> new Point3d(-21.6 + i % 5 * 0.8, ys[i / 5], 0)).toArray(Point3d[]::new));
		Path out = run("jamb");
		assertTrue(Arrays.stream(exitTimes(out)).max().getAsDouble() < 14.25, Arrays.toString(exitTimes(out)));
		assertEquals("31", row(rows(out.resolve("run_summary.txt"), "\t"), "Floor 0 m->Door01")[4]);
	}

	@Test
	void doorFlowFollowsTheDensityAtTheDoorWhenCalculated() throws Exception
	{
		// a 2 m exit (1.7 m less the boundary layers), door flow limited to a specific flow of 4 pers/s/m
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4, 0, 6, 0);
		occupants(behavior(0), crowd());
		op((app, md) -> {
			md.simParams.set(SimParams.USE_DOOR_QUEUES, true);
			md.simParams.set(SimParams.SPECIFIC_FLOW_STEERING, SIUS.newud(4, 12));
		});
		double[] calculated = exitTimes(run("calculated"));
		op((app, md) -> md.simParams.set(SimParams.DOOR_FLOW_DENSITY_FLAG, false));
		double[] max = exitTimes(run("max"));
		Arrays.sort(calculated);
		Arrays.sort(max);
		// the first twelve: calculated, no faster than the peak of the speed-density relation (1.32
		// pers/s/m) over the door's 1.7 m; always the maximum, much faster
		assertTrue(11 / (calculated[11] - calculated[0]) < 1.32 * 1.7 + 0.1, Arrays.toString(calculated));
		assertTrue(11 / (max[11] - max[0]) > 1.32 * 1.7 * 1.5, Arrays.toString(max));
	}

	@Test
	void aRoomTakesNoMoreThanTheMaxRoomDensity() throws Exception
	{
		// room B (100 m²) holds 3 at 0.03 pers/m²; room A's six, placed at the start, stay
		twoRooms();
		occupants(behavior(0), new Point3d(2, 3, 0), new Point3d(2, 5, 0), new Point3d(2, 7, 0), new Point3d(4, 3, 0), new Point3d(4, 5, 0), new Point3d(4, 7, 0));
		op((app, md) -> {
			md.simParams.set(SimParams.DENSITY_MAX, SIUS.newud(0.03, 3));
			md.simParams.set(SimParams.DT_CSV, new UnitDouble(0.25, SI.SECOND));
		});
		Path out = run("dense");
		List<String[]> rooms = rows(out.resolve("run_rooms.csv"), ",");
		int names = 4, b = Arrays.asList(rooms.get(names)).indexOf("Floor 0 m->Room01");
		assertEquals(3, rooms.stream().skip(names + 1).mapToInt(r -> Integer.parseInt(r[b])).max().getAsInt());
		assertTrue(Arrays.stream(exitTimes(out)).allMatch(t -> t < 60));
	}

	@Test
	void congestionCountsBelowTheCongestionVelocity() throws Exception
	{
		// walking at 1.19 m/s, from rest at the start or after a Wait of 12 s, is no congestion below
		// the default 0.25 m/s, nor speeding up over an Acceleration Time of 10 s counted over a
		// Congestion Averaging Time of 2 s, but all the way below 1.5 m/s
		twoRooms();
		occupants(behavior(0), new Point3d(15, 5, 0));
		occupants(behavior(12), new Point3d(15, 8, 0));
		List<String[]> free = rows(run("free").resolve("run_occupants.csv"), ",");
		assertEquals("0.000 0.000", free.get(1)[4] + " " + free.get(2)[4]);
		op((app, md) -> {
			md.simParams.set(SimParams.LOW_SPEED_AVERAGING_TIME, new UnitDouble(2, SI.SECOND));
			md.profiles.flatten(OccProfile.class).forEach(p -> p.set(OccProfile.PROP_ACCEL_TIME, new ConstantCurve<>(new UnitDouble(10, SI.SECOND))));
		});
		assertEquals("0.000", rows(run("speeding up").resolve("run_occupants.csv"), ",").get(1)[4]);
		op((app, md) -> md.simParams.set(SimParams.LOW_SPEED_THRESHOLD, new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
		String[] occ = rows(run("slow").resolve("run_occupants.csv"), ",").get(1);
		assertEquals(Double.parseDouble(occ[3]), Double.parseDouble(occ[4]), 0.05);
	}

	@Test
	void congestionAveragesTheSpeedOverTheTrailingAveragingTimeAndLeavesTheMovementAsItIs() throws Exception
	{
		// twenty in room B queue at its exit, which lets them through at its flow (Limit Door Flow
		// Rate, a Specific Flow of 0.5 pers/s/m: the last leave after 25 s); the Congestion Averaging
		// Time of 2 s, then 30 s
		twoRooms();
		occupants(behavior(0), IntStream.range(0, 20).mapToObj(i -> new Point3d(12 + i % 5 * 1.5, 2 + i / 5 * 2, 0)).toArray(Point3d[]::new));
		op((app, md) -> {
			md.simParams.set(SimParams.USE_DOOR_QUEUES, true);
			md.simParams.set(SimParams.SPECIFIC_FLOW_STEERING, SIUS.newud(0.5, 12));
		});
		double[][] exits = new double[2][], congestion = new double[2][];
		for (int i = 0; i < 2; i++)
		{
			double time = i == 0 ? 2 : 30;
			op((app, md) -> md.simParams.set(SimParams.LOW_SPEED_AVERAGING_TIME, new UnitDouble(time, SI.SECOND)));
			List<String[]> occs = rows(run("averaged " + time).resolve("run_occupants.csv"), ",").subList(1, 21);
			exits[i] = occs.stream().mapToDouble(r -> Double.parseDouble(r[2])).toArray();
			congestion[i] = occs.stream().mapToDouble(r -> Double.parseDouble(r[4])).toArray();
		}
		assertTrue(Arrays.equals(exits[0], exits[1]), Arrays.toString(exits[1]));
		// over 30 s, a walk before a wait in the queue lifts the average: less counts, but some
		double two = Arrays.stream(congestion[0]).sum(), thirty = Arrays.stream(congestion[1]).sum();
		assertTrue(thirty > 0 && thirty < two, two + " / " + thirty);
	}
}
