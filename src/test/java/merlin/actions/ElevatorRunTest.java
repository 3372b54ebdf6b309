package merlin.actions;

import static merlin.GuiHelper.all;
import static merlin.GuiHelper.edt;
import static merlin.actions.RunJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.builders.AgentDropper;
import merlin.builders.CorridorBuilder;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Runs of small models with elevators made by Create Elevator (its dialog answered), through Run
 * Simulation, read from the outputs.
 */
class ElevatorRunTest
{
	@TempDir
	Path d_dir;

	@BeforeAll
	static void begin()
	{
		RunJobsTest.start();
	}

	@AfterEach
	void end() throws Exception
	{
		closeAll();
	}

	/** Floors every 4 m up to the height, a room 0..10 x 0..10 on each, an exit at x 0 (y 4..6) of the lowest. */
	private static void building(double top)
	{
		building(top, 10);
	}

	/** Floors every 4 m up to the height, a room 0..width x 0..10 on each, an exit at x 0 (y 4..6) of the lowest. */
	private static void building(double top, double width)
	{
		floors(4);
		for (double z = 8; z <= top; z += 4)
		{
			double h = z;
			op((app, md) -> {
				try (MerlinData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(md, "Floor");
					NewFloor.addFloor(md, new UnitDouble(h, SI.METER), false, false);
					Undo.end(md);
				}
			});
		}
		for (double z = 0; z <= top; z += 4)
			rect(0, 0, width, 10, z);
		door(0, 4, 0, 6, 0);
	}

	/** A 2 x 2 m shaft north of the rooms at x0 (a 1 m door at y 10) made an elevator over every floor, with Create Elevator. */
	private static Elevator elevator(double x0, double load, boolean doubleDeck) throws Exception
	{
		rect(x0, 10, x0 + 2, 12, 0);
		door(x0 + 0.5, 10, x0 + 1.5, 10, 0);
		MerlinData md = s_app.getData();
		int before = md.elevators.flatten(Elevator.class).size();
		op((app, m) -> m.selection.set(m.floors.flatten(EgressRoom.class).stream().filter(r -> r.getBounds().getMinY() > 9.9).toList()));
		RunJobsTest.start(CreateElevator.UI_HOOK);
		Dialog dlg = dialog("New Elevator");
		edt(() -> {
			all(dlg, MerlinUDF.class).get(0).setValue(new UnitDouble(load, SIUS.unit(9)));
			all(dlg, JCheckBox.class).get(0).setSelected(doubleDeck);
			return null;
		});
		click(dlg, "OK");
		await(() -> md.elevators.flatten(Elevator.class).size() > before);
		return md.elevators.flatten(Elevator.class).stream().filter(e -> e.getName().equals("Elevator" + (before + 1))).findFirst().orElseThrow();
	}

	/** An occupant of the profile (added to the model) with the behavior at the point. */
	private static void occupant(OccProfile profile, Behavior behavior, Point3d p)
	{
		op((app, md) -> {
			if (!md.profiles.getMembers().contains(profile))
				md.profiles.add(profile);
			if (!md.behaviors.getMembers().contains(behavior))
				AddObject.add(md, md.behaviors, List.of(behavior), false);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(profile);
			dropper.setBehavior(behavior);
			dropper.setLocation(new UnitPoint3D(p.x, p.y, p.z, SI.METER));
			dropper.createAndAddAgent(null);
		});
	}

	private static Behavior ride(Elevator... elevators)
	{
		Behavior b = new Behavior("Ride");
		b.add(new GotoElevators(Set.of(elevators)));
		b.add(new GotoExits());
		return b;
	}

	/** The run's output folder moved aside, so that the next run doesn't ask to overwrite. */
	private Path runAside(String name) throws Exception
	{
		return Files.move(run(d_dir), d_dir.resolve(name));
	}

	@Test
	void callersWalkStraightToTheLandingAndCallTheCarFromTheCallDistance() throws Exception
	{
		building(4);
		Elevator elevator = elevator(4, 3, false);
		// on the line x + y = 10, where the room's two triangles meet; 7.5 m from the landing
		occupants(ride(elevator), new Point3d(8, 2, 4));
		double near = exitTimes(runAside("near"))[0];
		// straight there it walks about 19 m in all (12 m in the car and on from the discharge
		// landing); by the north-west corner 27 m
		String walked = rows(d_dir.resolve("near/run_occupants.csv"), ",").get(1)[11];
		assertTrue(Double.parseDouble(walked) < 22, walked);
		// called from 30 m, the car idle below comes up at once; from 0.5 m (the default), only
		// once the occupant stands at the landing, about 6 s later
		op((app, md) -> elevator.set(Elevator.PROP_CALL_DISTANCE, new UnitDouble(30, SI.METER)));
		double far = exitTimes(runAside("far"))[0];
		assertTrue(near - far > 4, near + " " + far);
	}

	/** Runs the model, which warns that occupants can't reach an exit; gives its output folder. */
	private Path runWarned() throws Exception
	{
		op((app, md) -> {
			md.filename = d_dir.resolve("run.pth").toString();
			md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(100, SI.SECOND));
		});
		RunJobsTest.start(RunInferno.UI_HOOK_RUN);
		click(dialog("Model Warnings"), "Ignore"); // the check of the model doesn't know the profiles
		awaitRun();
		closeAll();
		return d_dir.resolve("run");
	}

	private static OccProfile elevators(OccProfile.CompRestrictions.Mode mode)
	{
		OccProfile profile = new OccProfile();
		// as the Component Restrictions panel gives them
		profile.set(OccProfile.PROP_RESTRICTED_COMPONENTS, new CompRestrictions(Set.of(),
				Map.of(CompRestrictions.Type.ELEVATOR, new CompRestrictions.CompRestrictionsInfo(false, mode))));
		return profile;
	}

	@Test
	void exitsTakeAnElevatorDownWhenTheProfileUsesAllElevators() throws Exception
	{
		// the elevator is the only way down
		building(4);
		Elevator elevator = elevator(4, 4, false);
		Behavior exit = new Behavior("Exit");
		exit.add(new GotoExits());
		OccProfile fromBehavior = elevators(CompRestrictions.Mode.FROM_BEHAVIOR);
		occupant(new OccProfile(), exit, new Point3d(2, 2, 4));
		occupant(fromBehavior, exit, new Point3d(2, 5, 4));
		occupant(fromBehavior, ride(elevator), new Point3d(8, 2, 4));
		occupant(elevators(CompRestrictions.Mode.NONE), exit, new Point3d(8, 5, 4));
		// with All it rides down; with Based on Behavior only in Goto Elevators; with None never
		double[] exits = exitTimes(runWarned());
		assertTrue(exits[0] < 60 && exits[2] < 60, Arrays.toString(exits));
		assertEquals(Double.POSITIVE_INFINITY, exits[1]);
		assertEquals(Double.POSITIVE_INFINITY, exits[3]);
	}

	@Test
	void elevatorIsTakenWithinThePreferenceTimeAndLeftAfterTheMaximumWait() throws Exception
	{
		// a stair from the upper room's east side (y 1..3) down to a room 16..20 x 0..4 with an exit at x 20
		building(4);
		elevator(4, 4, false);
		rect(16, 0, 20, 4, 0);
		door(20, 1, 20, 3, 0);
		op((app, md) -> {
			CorridorBuilder corr = new CorridorBuilder(md, true, false);
			corr.setPoint(0, new Point3d(10, 1, 4), true);
			corr.setPoint(1, new Point3d(10, 3, 4), false);
			corr.commitLastPoint();
			corr.setPoint(2, new Point3d(16, 2, 0), false);
			corr.finish(null);
		});
		Behavior exit = new Behavior("Exit");
		exit.add(new GotoExits());
		OccProfile prefers = new OccProfile(), waits = new OccProfile();
		for (OccProfile p : List.of(prefers, waits))
			p.set(OccProfile.PROP_ELEVATOR_WAIT_TIME, new ConstantCurve<>(new UnitDouble(100, SI.SECOND)));
		waits.set(OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX, new ConstantCurve<>(new UnitDouble(2, SI.SECOND)));
		occupant(new OccProfile(), exit, new Point3d(8, 2, 4));
		occupant(prefers, exit, new Point3d(2, 2, 4));
		occupant(waits, exit, new Point3d(5, 7, 4));
		// by the stair about 11 s, by the elevator about 35 s: the first walks down; the second,
		// ready to take 100 s longer, rides; the third, as ready, leaves the landing for the stair
		// when the car hasn't come 2 s after its call
		Path out = run(d_dir);
		double[] exits = exitTimes(out);
		List<String[]> summary = rows(out.resolve("run_summary.txt"), "\t");
		assertEquals("2", row(summary, "Floor 0 m->Stair00->Top Door")[4]);
		assertEquals("1", row(summary, "Elevator1->Floor 4 m")[4]);
		assertTrue(exits[0] < exits[2] && exits[2] < exits[1], Arrays.toString(exits));
	}

	@Test
	void doubleDeckCarServesTwoLevelsAtEachStop() throws Exception
	{
		building(12);
		door(0, 4, 0, 6, 4);
		Elevator elevator = elevator(4, 2, true);
		occupants(ride(elevator), new Point3d(2, 2, 8), new Point3d(8, 8, 8), new Point3d(2, 2, 12), new Point3d(8, 8, 12));
		// one trip down from the stop at 8 and 12 m, two on each deck; the upper deck's riders get
		// out at 4 m and leave by its exit
		Path out = run(d_dir);
		var exits = Arrays.stream(exitTimes(out)).summaryStatistics();
		assertTrue(exits.getMax() - exits.getMin() < 5, exits.toString());
		List<String[]> summary = rows(out.resolve("run_summary.txt"), "\t");
		assertEquals(row(summary, "Elevator1->Floor 8 m")[1], row(summary, "Elevator1->Floor 12 m")[1]);
		assertEquals("2", row(summary, "Floor 0 m->Door01")[4]);
		assertEquals("2", row(summary, "Floor 4 m->Door02")[4]);
	}

	/** The two elevators put in a new group, the second standing at 4 m. */
	private static void linkSecondAbove(Elevator a, Elevator b)
	{
		op((app, md) -> {
			ChangeGroupAction.moveToGroup(md, List.of(a, b), NewGroup.addGroup(md, md.elevators, "Group"));
			b.set(Elevator.PROP_INIT_FLOOR, b.getFloorLevelMap().keySet().stream().filter(f -> f.getWorkingZ().getValue(SI.METER) > 1).findFirst().orElseThrow());
		});
	}

	@Test
	void aCallerIsServedByTheLinkedCarThatComesFirst() throws Exception
	{
		building(4);
		linkSecondAbove(elevator(2, 4, false), elevator(6, 4, false));
		Behavior ride = new Behavior("Ride");
		ride.add(new GotoElevators(Set.of()));
		ride.add(new GotoExits());
		// at the landing of the first car, which stands below; the second, linked, stands at 4 m
		occupants(ride, new Point3d(3, 8, 4));
		List<String[]> summary = rows(run(d_dir).resolve("run_summary.txt"), "\t");
		assertEquals("1", row(summary, "Group->Elevator2->Floor 0 m")[4]);
		assertEquals("0", row(summary, "Group->Elevator1->Floor 4 m")[4]);
	}

	@Test
	void linkedCarsShareTheCallsOfALevel() throws Exception
	{
		building(4);
		Elevator a = elevator(0, 3, false), b = elevator(8, 3, false);
		linkSecondAbove(a, b);
		op((app, md) -> List.of(a, b).forEach(e -> e.set(Elevator.PROP_CALL_DISTANCE, new UnitDouble(30, SI.METER))));
		occupants(ride(a, b), new Point3d(0.5, 1, 4), new Point3d(1.5, 1, 4), new Point3d(2.5, 1, 4), new Point3d(0.5, 2, 4), new Point3d(1.5, 2, 4));
		// called from across the room: the second car, at 4 m, comes first, takes three, who walk
		// over to it while it waits, and leaves; the two it has no room for call the first; a trip
		// each, all out in about 39 s (one car takes two trips, about 78 s)
		Path out = run(d_dir);
		List<String[]> summary = rows(out.resolve("run_summary.txt"), "\t");
		assertEquals("2", row(summary, "Group->Elevator1->Floor 0 m")[4]);
		assertEquals("3", row(summary, "Group->Elevator2->Floor 0 m")[4]);
		double[] exits = exitTimes(out);
		assertTrue(Arrays.stream(exits).max().getAsDouble() < 45, Arrays.toString(exits));
	}

	/** Three cars of load 3 serve the callers (at 4 m and 8 m) out: linked no slower than unlinked. */
	private void linkedNoSlowerThanUnlinked(Point3d... callers) throws Exception
	{
		building(8, 16);
		Elevator a = elevator(2, 3, false), b = elevator(7, 3, false), c = elevator(12, 3, false);
		occupants(ride(a, b, c), callers);
		double unlinked = Arrays.stream(exitTimes(runAside("unlinked"))).max().getAsDouble();
		op((app, md) -> ChangeGroupAction.moveToGroup(md, List.of(a, b, c), NewGroup.addGroup(md, md.elevators, "Group")));
		double linked = Arrays.stream(exitTimes(runAside("linked"))).max().getAsDouble();
		assertTrue(linked <= unlinked, linked + " " + unlinked);
	}

	@Test
	void threeLinkedCarsServeTheirCallersNoSlowerThanUnlinked() throws Exception
	{
		// linked, a car full with callers from 8 m takes no calls from 4 m, and those a full car leaves
		// call another that has room or turns idle: all are out as soon as with the cars unlinked, about
		// 89 s (108 s while one car took every call it was given and another stood idle below)
		linkedNoSlowerThanUnlinked(new Point3d(1.5, 2, 4), new Point3d(5, 3, 4), new Point3d(9, 2.5, 4), new Point3d(13, 3, 4), new Point3d(3, 6.5, 4),
				new Point3d(11, 7, 4), new Point3d(2, 2, 8), new Point3d(6, 1.5, 8), new Point3d(10, 2, 8), new Point3d(14, 2.5, 8),
				new Point3d(1.5, 5, 8), new Point3d(5.5, 6, 8), new Point3d(9.5, 5.5, 8), new Point3d(14, 6, 8));
	}

	@Test
	void aCallerWhoseLinkedCarServesOtherLevelsFirstCallsAnIdleOne() throws Exception
	{
		// ten callers at 4 m and four at 8 m; linked, the car that leaves 8 m full still has a caller
		// there and one at 4 m: as it serves other levels before it comes, the one at 4 m calls the car
		// idle below, and all are out in about 88 s, sooner than unlinked, about 127 s (130 s while both
		// waited for their car, which went to 4 m and down again before it came to 8 m at 91 s)
		linkedNoSlowerThanUnlinked(new Point3d(1.5, 4, 4), new Point3d(14, 4, 4), new Point3d(10.5, 6.5, 4), new Point3d(4.5, 6.5, 4), new Point3d(1.5, 6.5, 4),
				new Point3d(1.5, 1.5, 4), new Point3d(7.5, 4, 4), new Point3d(10.5, 1.5, 4), new Point3d(7.5, 6.5, 4), new Point3d(10.5, 4, 4),
				new Point3d(4.5, 6.5, 8), new Point3d(1.5, 6.5, 8), new Point3d(10.5, 4, 8), new Point3d(7.5, 4, 8));
	}
}
