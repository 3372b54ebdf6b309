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

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.builders.AgentDropper;
import merlin.data.AssistedEvacTeam;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.value.ImpulseFunction1d;
import merlin.geom.GeomUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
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

	/** Each frame of the run's animation file: each occupant's x, y, z and heading (radians from the x axis) by id. */
	static List<Map<Integer, double[]>> frames(Path pfd) throws Exception
	{
		List<Map<Integer, double[]>> frames = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(pfd))))
		{
			in.skipBytes(8);
			for (int record; (record = in.read()) >= 0;)
			{
				if (record == 'A') // id, name, a cylinder (kind, radius, height), flags, color
				{
					in.readInt();
					in.readUTF();
					in.skipBytes(28);
					continue;
				}
				in.readDouble();
				Map<Integer, double[]> frame = new HashMap<>();
				for (int n = in.readInt(); n > 0; n--)
					frame.put(in.readInt(), new double[] { in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat() + Math.PI / 2 });
				frames.add(frame);
			}
		}
		return frames;
	}

	@Test
	void anAssistantStandsAtTheVehiclesAttachedPositionAsItTurns() throws Exception
	{
		// in the two rooms, a client on a vehicle at (3, 9) waits for the assistant at (15, 8); the
		// vehicle heads down to the door and turns there to the exit, the assistant pushing it from
		// 0.9 m behind
		RunJobsTest.twoRooms();
		AssistedEvacTeam team = new AssistedEvacTeam();
		Behavior assist = new Behavior("Assist"), wait = new Behavior("Wait");
		assist.add(new AssistOccupants(team));
		assist.add(new GotoExits());
		wait.add(new WaitForAssistance(Set.of(team)));
		wait.add(new GotoExits());
		VehicleShape chair = new VehicleShape();
		chair.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { new Point3d(-0.9, 0, 0) });
		OccProfile onVehicle = new OccProfile();
		onVehicle.set(OccProfile.PROP_VEHICLE_SHAPE, chair);
		op((app, md) -> {
			md.vehicleShapes.add(chair);
			md.profiles.add(onVehicle);
			md.assistedEvacTeams.add(team);
			AddObject.add(md, md.behaviors, List.of(wait), false);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(onVehicle);
			dropper.setBehavior(wait);
			dropper.setLocation(new UnitPoint3D(3, 9, 0, SI.METER));
			dropper.createAndAddAgent(null);
		});
		occupants(assist, new Point3d(15, 8, 0));

		// in every frame from the one it takes its place until the client leaves, the assistant
		// stands there, turned with the vehicle, and the vehicle has turned by then
		int together = 0;
		double turned = 0;
		for (Map<Integer, double[]> f : frames(run(d_dir).resolve("run.pfd")))
		{
			double[] client = f.get(0), assistant = f.get(1);
			if (client == null || assistant == null)
				continue;
			double c = Math.cos(client[3]), s = Math.sin(client[3]);
			double off = Math.hypot(client[0] - 0.9 * c - assistant[0], client[1] - 0.9 * s - assistant[1]);
			if (together > 0 || off < 0.01)
			{
				assertTrue(off < 0.01, "off by " + off + " after " + together + " frames");
				together++;
				turned = Math.max(turned, Math.abs(client[3]));
			}
		}
		assertTrue(together > 20 && turned > 0.3, together + " frames, turned by " + turned);
	}
}
