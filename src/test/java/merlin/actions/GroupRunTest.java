package merlin.actions;

import static merlin.actions.RunJobsTest.awaitRun;
import static merlin.actions.RunJobsTest.behavior;
import static merlin.actions.RunJobsTest.click;
import static merlin.actions.RunJobsTest.dialog;
import static merlin.actions.RunJobsTest.door;
import static merlin.actions.RunJobsTest.exitTimes;
import static merlin.actions.RunJobsTest.floors;
import static merlin.actions.RunJobsTest.obstacle;
import static merlin.actions.RunJobsTest.op;
import static merlin.actions.RunJobsTest.occupants;
import static merlin.actions.RunJobsTest.rect;
import static merlin.actions.RunJobsTest.row;
import static merlin.actions.RunJobsTest.rows;
import static merlin.actions.RunJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.ImpulseFunction1d;
import merlin.geom.GeomUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Runs of small models whose movement groups, occupant sources, obstacles, vehicles and triggers
 * are set as a user sets them, read from the run's outputs.
 */
class GroupRunTest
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

	/** An occupant source over the room at the point, emitting the count at the start with the behavior. */
	static OccSourceObj source(Point3d inRoom, int count, Behavior behavior)
	{
		OccSourceObj[] made = new OccSourceObj[1];
		op((app, md) -> {
			md.selection.set(List.of(GeomUtil.findRoom(md, inRoom, 0).room));
			AddOccupantSourceAction.UI_HOOK.getMerOp().run(app, md);
			AddObject.add(md, md.behaviors, List.of(behavior), false);
			made[0] = md.occSources.flatten(OccSourceObj.class).iterator().next();
			made[0].set(OccSourceObj.PROP_FLOW_RATE, new ImpulseFunction1d(new UnitDouble(0, SI.SECOND), count));
			made[0].set(OccSourceObj.PROP_BEHAVIOR_DIST, new InfiniteUrn<>(behavior));
		});
		return made[0];
	}

	@Test
	void aSourceCreatesNoOccupantInsideAnObstacleThatPreventsPlacement() throws Exception
	{
		// the default obstacle (a speed factor of 0, Prevent Occupant Placement on) covers most of
		// the room the source emits in: who was put inside it would never leave
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4, 0, 6, 0);
		obstacle(5, 1, 9, 9, 0);
		source(new Point3d(2, 5, 0), 30, behavior(0));
		op((app, md) -> md.filename = d_dir.resolve("run.pth").toString());
		RunJobsTest.start(RunInferno.UI_HOOK_RUN);
		click(dialog("Model Problems"), "Yes"); // the source overlaps the obstacle
		awaitRun();
		RunJobsTest.closeAll();
		double[] exits = exitTimes(d_dir.resolve("run"));
		assertEquals(30, exits.length);
		assertTrue(Arrays.stream(exits).allMatch(Double::isFinite), Arrays.toString(exits));
	}

	@Test
	void aWaitingOccupantTakesATriggerWithItsSusceptibilityWhileWaiting() throws Exception
	{
		// a trigger everyone knows of; the profile's Trigger Susceptibility is 0 % seeking and 100 %
		// waiting: the occupant who waits first takes it, the one who walks out does not
		floors(3);
		rect(0, 0, 10, 10, 0);
		door(0, 4, 0, 6, 0);
		op((app, md) -> {
			OccProfile profile = md.profiles.flatten(OccProfile.class).iterator().next();
			profile.set(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, new ConstantCurve<>(new UnitDouble(0, NonSI.PERCENT)));
			profile.set(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, new ConstantCurve<>(new UnitDouble(100, NonSI.PERCENT)));
			Attractor trigger = new Attractor(md.attractorsNameGen.nextName());
			trigger.set(Attractor.LOCATION, new Point3d(8, 8, 0));
			trigger.set(Attractor.AWARENESS, Attractor.Awareness.GLOBAL);
			AddObject.add(md, md.attractors, List.of(trigger), false);
		});
		occupants(behavior(10), new Point3d(2, 2, 0));
		occupants(behavior(0), new Point3d(9, 5, 0));
		List<String[]> occs = rows(run(d_dir).resolve("run_occupants.csv"), ",");
		assertEquals("1", row(occs, "0")[12]);
		assertEquals("0", row(occs, "1")[12]);
	}
}
