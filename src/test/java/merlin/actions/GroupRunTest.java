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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.builders.AgentDropper;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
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

	/** A frame of the run's animation file: its time, and each occupant's x, y, z and heading (radians from the x axis) by id. */
	record Frame(double t, Map<Integer, double[]> occs)
	{
	}

	static List<Frame> frames(Path pfd) throws Exception
	{
		List<Frame> frames = new ArrayList<>();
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
				Frame frame = new Frame(in.readDouble(), new HashMap<>());
				for (int n = in.readInt(); n > 0; n--)
					frame.occs.put(in.readInt(), new double[] { in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat() + Math.PI / 2 });
				frames.add(frame);
			}
		}
		return frames;
	}

	/** The frame at the time. */
	static Frame frameAt(List<Frame> frames, double t)
	{
		return frames.stream().filter(f -> Math.abs(f.t - t) < 1e-6).findFirst().orElseThrow();
	}

	/** Where the occupant is at the time in the frames. */
	static double[] at(List<Frame> frames, double t, int id)
	{
		return frameAt(frames, t).occs.get(id);
	}

	/** Makes the profile keep the social distance (m) from all. */
	static void socialDistanceFromAll(OccProfile p, double distance)
	{
		p.set(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve<>(new UnitDouble(distance, SI.METER)));
		p.set(OccProfile.PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Set.of()));
	}

	@Test
	void anAssistantStandsAtTheVehiclesAttachedPositionAsItTurns() throws Exception
	{
		// in the two rooms, a client on a vehicle at (3, 9) waits for the assistant at (15, 8); the
		// vehicle heads down to the door and turns there to the exit, the assistant pushing it from
		// 0.9 m behind
		RunJobsTest.twoRooms();
		RunJobsTest.assistance(new Point3d(3, 9, 0), true);

		// it walks there round her at its speed (1.19 m/s; a frame every 0.25 s); in every frame from the one
		// it takes its place until the client leaves, the assistant stands there, turned with the
		// vehicle, and the vehicle has turned by then
		int together = 0;
		double turned = 0;
		double[] last = null;
		for (Frame f : frames(run(d_dir).resolve("run.pfd")))
		{
			double[] client = f.occs.get(0), assistant = f.occs.get(1);
			if (client == null || assistant == null)
				continue;
			double c = Math.cos(client[3]), s = Math.sin(client[3]);
			double off = Math.hypot(client[0] - 0.9 * c - assistant[0], client[1] - 0.9 * s - assistant[1]);
			// it walks round her, never nearer than their radii reduced by the Reduction Factor
			assertTrue(Math.hypot(client[0] - assistant[0], client[1] - assistant[1]) > 0.315, "at " + f.t);
			if (together == 0 && last != null)
				assertTrue(Math.hypot(assistant[0] - last[0], assistant[1] - last[1]) < 1.19 * 0.25 + 0.01, "at " + f.t);
			last = assistant;
			if (together > 0 || off < 0.01)
			{
				assertTrue(off < 0.01, "off by " + off + " after " + together + " frames");
				together++;
				turned = Math.max(turned, Math.abs(client[3]));
			}
		}
		assertTrue(together > 20 && turned > 0.3, together + " frames, turned by " + turned);
	}

	/** An occupant of the profile with the behavior at the point. */
	static void occupant(OccProfile profile, Behavior behavior, Point3d at)
	{
		op((app, md) -> {
			if (!md.profiles.getMembers().contains(profile))
				md.profiles.add(profile);
			if (!md.behaviors.getMembers().contains(behavior))
				AddObject.add(md, md.behaviors, List.of(behavior), false);
			AgentDropper dropper = new AgentDropper(md);
			dropper.setProfile(profile);
			dropper.setBehavior(behavior);
			dropper.setLocation(new UnitPoint3D(at.x, at.y, at.z, SI.METER));
			dropper.createAndAddAgent(null);
		});
	}

	/** A profile of the speed (m/s). */
	static OccProfile profile(double speed)
	{
		OccProfile p = new OccProfile();
		p.set(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(speed, SI.METER.divide(SI.SECOND))));
		return p;
	}

	/** The occupants made one movement group with Create Movement Group; the first one its leader where lead is set. */
	static OccGroupObj group(boolean lead)
	{
		op((app, md) -> md.selection.set(List.copyOf(md.agents.flatten(EgressAgent.class))));
		UIHook.run(null, "test", CreateSingleGroupAction.UI_HOOK.getMerOp(), 0);
		OccGroupObj[] group = new OccGroupObj[1];
		op((app, md) -> {
			EgressAgent first = md.agents.flatten(EgressAgent.class).iterator().next();
			md.selection.set(List.of(first));
			if (lead)
				SetGroupLeaderAction.UI_HOOK.getMerOp().run(app, md);
			group[0] = first.getMovementGroup();
		});
		return group[0];
	}

	@Test
	void aGroupFollowsItsLeader() throws Exception
	{
		// a room 0..10 x 0..4 with exits at both ends; the leader at x 4, the other at x 6 follows
		// it out to the west, not to its own nearer exit
		floors(3);
		rect(0, 0, 10, 4, 0);
		door(0, 1, 0, 3, 0);
		door(10, 1, 10, 3, 0);
		occupants(behavior(0), new Point3d(4, 2, 0), new Point3d(6, 2, 0));
		group(true);
		List<String[]> occs = rows(run(d_dir).resolve("run_occupants.csv"), ",");
		assertEquals(4, Double.parseDouble(row(occs, "0")[11]), 0.3);
		assertEquals(6, Double.parseDouble(row(occs, "1")[11]), 0.6);
	}

	@Test
	void aGroupSlowsDownForALaggingMemberAndItsSocialDistancesWidenIt() throws Exception
	{
		// in the two rooms one walks at 0.5 m/s from x 8, the other at 1.19 m/s from x 12: 4 m
		// apart, more than the group's Maximum Distance (2 m)
		RunJobsTest.twoRooms();
		Behavior exit = behavior(0);
		occupant(profile(0.5), exit, new Point3d(8, 5, 0));
		occupants(exit, new Point3d(12, 5, 0));
		OccGroupObj group = group(false);

		// over a Slowdown Time of 10 s the one ahead slows to a stop: it walks about 3.9 m in the
		// first 5 s and stands from 10 s
		op((app, md) -> group.set(OccGroupObj.PROP_SLOWDOWN_TIME, new UnitDouble(10, SI.SECOND)));
		List<Frame> frames = frames(run(d_dir).resolve("run.pfd"));
		assertEquals(15.9, at(frames, 5, 1)[0], 0.5);
		assertEquals(at(frames, 10, 1)[0], at(frames, 14, 1)[0], 0.01);

		// with a Social Distance of 3 m kept in the group, its Maximum Distance is 5 m: the one
		// ahead keeps 5 m ahead, stopping at once there (a Slowdown Time of 0)
		op((app, md) -> {
			group.set(OccGroupObj.PROP_SLOWDOWN_TIME, new UnitDouble(0, SI.SECOND));
			group.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			for (OccProfile p : md.profiles.flatten(OccProfile.class))
				p.set(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve<>(new UnitDouble(3, SI.METER)));
		});
		Files.move(d_dir.resolve("run"), d_dir.resolve("run slowing"));
		frames = frames(run(d_dir).resolve("run.pfd"));
		assertEquals(5, at(frames, 8, 1)[0] - at(frames, 8, 0)[0], 0.2);
	}

	/** A room 0..6 x 0..6 opening on a corridor 6..end x 2..4 with an exit at its end. */
	static void roomAndCorridor(double end)
	{
		floors(3);
		rect(0, 0, 6, 6, 0);
		rect(6, 2, end, 4, 0);
		door(6, 2, 6, 4, 0);
		door(end, 2, end, 4, 0);
	}

	@Test
	void aLedGroupKeepingItsSocialDistanceFollowsAtTheLeadersPace() throws Exception
	{
		// a slow leader (0.6 m/s) at (4, 3) with five members behind it, all keeping a Social
		// Distance of 1.5 m from everyone, in the group too
		roomAndCorridor(24);
		Behavior exit = behavior(0);
		occupant(profile(0.6), exit, new Point3d(4, 3, 0));
		occupants(exit, new Point3d(2, 1, 0), new Point3d(2, 5, 0), new Point3d(1, 3, 0), new Point3d(4, 1, 0), new Point3d(4, 5, 0));
		OccGroupObj group = group(true);
		op((app, md) -> {
			group.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 1.5));
		});
		Path out = run(d_dir);

		// in the corridor they walk that far apart, the members from one another too (in file), in a
		// chain longer than the group's Maximum Distance (2 m, grown by the social distance), and the
		// leader walks out at its speed (20 m at 0.6 m/s)
		for (Frame f : frames(out.resolve("run.pfd")))
			for (double[] a : f.occs.values())
				for (double[] b : f.occs.values())
					if (a != b && a[0] > 6.5 && b[0] > 6.5)
						assertTrue(Math.hypot(a[0] - b[0], a[1] - b[1]) > 1.4, "at " + f.t);
		assertEquals(34, exitTimes(out)[0], 1.5);
	}

	@Test
	void membersAheadOfTheirLeaderKeepTheirSocialDistanceFromOneAnother() throws Exception
	{
		// a leader at (2, 5) and six members ahead of it on its way to the exit on the room's east
		// side, all keeping 2 m from all, in the group too: one ahead goes on once one nearer the
		// leader comes that near, as it does for the leader, and the leader keeps its pace
		floors(3);
		rect(0, 0, 14, 10, 0);
		door(14, 4, 14, 6, 0);
		occupants(behavior(0), new Point3d(2, 5, 0), new Point3d(6, 3, 0), new Point3d(6, 7, 0), new Point3d(8.5, 5, 0),
				new Point3d(10, 2, 0), new Point3d(10, 8, 0), new Point3d(12, 5, 0));
		OccGroupObj group = group(true);
		op((app, md) -> {
			group.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 2));
		});
		Path out = run(d_dir);
		for (Frame f : frames(out.resolve("run.pfd")))
			for (double[] a : f.occs.values())
				for (double[] b : f.occs.values())
					assertTrue(a == b || Math.hypot(a[0] - b[0], a[1] - b[1]) > 1.9, "at " + f.t);
		// one that has set off walks on ahead while the one it waits for comes on, and the leader, held back by one of its
		// group keeping its distance, is not raised above the others: the leader, out in about 10.7 s alone, is out within a
		// few seconds of that (it stopped behind each that stopped dead once far enough ahead: 16.8 s)
		assertTrue(exitTimes(out)[0] < 15.5, Arrays.toString(exitTimes(out)));
		// in a corridor, six ahead in file keep the leader's pace: 27 m, about 23.3 s alone (41.2 s while each stopped dead)
		roomAndCorridor(30);
		occupants(behavior(0), new Point3d(3, 3, 0), new Point3d(8, 3, 0), new Point3d(10.5, 2.6, 0), new Point3d(13, 3.4, 0),
				new Point3d(15.5, 3, 0), new Point3d(18, 2.6, 0), new Point3d(20.5, 3.4, 0));
		OccGroupObj file = group(true);
		op((app, md) -> {
			file.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 2));
		});
		double[] corridor = exitTimes(run(Files.createDirectory(d_dir.resolve("corridor"))));
		assertTrue(corridor[0] < 27, Arrays.toString(corridor));
	}

	@Test
	void membersRoundTheirLeaderKeepTheirSocialDistanceFromIt() throws Exception
	{
		// a leader at (6, 5) and seven members round it 2.5 m away, all keeping 3 m from all, in the group too: the one
		// that goes first of a member and the leader holding each other back goes on along the leader's way, not into
		// its spot, and one walking keeps its distance from one standing for its group: none comes nearer it than 2 m (a
		// member came to 0.32 m, and to 1.52 m where the one going first walked into the leader's spot)
		floors(3);
		rect(0, 0, 16, 10, 0);
		door(16, 4, 16, 6, 0);
		occupants(behavior(0), new Point3d(6, 5, 0), new Point3d(8.5, 5, 0), new Point3d(3.5, 5, 0), new Point3d(6, 2.5, 0),
				new Point3d(6, 7.5, 0), new Point3d(8.5, 2.5, 0), new Point3d(3.5, 7.5, 0), new Point3d(8.5, 7.5, 0));
		OccGroupObj group = group(true);
		op((app, md) -> {
			group.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 3));
		});
		Path out = run(d_dir);
		for (Frame f : frames(out.resolve("run.pfd")))
			for (double[] m : f.occs.values())
				assertTrue(!f.occs.containsKey(0) || m == f.occs.get(0) || Math.hypot(m[0] - f.occs.get(0)[0], m[1] - f.occs.get(0)[1]) > 2,
						"at " + f.t);
		assertTrue(Arrays.stream(exitTimes(out)).allMatch(t -> t < 40), Arrays.toString(exitTimes(out)));
	}

	@Test
	void groupTemplatesMakeGroupsOfTheirProfilesLedByTheLeadersProfile() throws Exception
	{
		// a source in room A of the two rooms emits 5 in groups of a template: 2 of the source's
		// profile (at least 1 where smaller groups are allowed) and 1 of a slow profile, which leads
		RunJobsTest.twoRooms();
		OccProfile slow = profile(0.5);
		slow.setName("Slow");
		OccGroupTypeObj template = new OccGroupTypeObj();
		op((app, md) -> {
			md.profiles.add(slow);
			AddObject.add(md, md.occGroupTypes, List.of(template), false);
			template.set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			template.set(OccGroupTypeObj.PROP_SPECIFY_PROFILES, true);
			template.set(OccGroupTypeObj.PROP_LEADER_PROFILE, slow);
			md.simParams.set(SimParams.WRITE_JSON_FILES, true);
			md.simParams.set(SimParams.WRITE_SOCIAL_DISTANCE, true); // its output gives each occupant's group
		});
		OccSourceObj source = source(new Point3d(5, 5, 0), 5, behavior(0));
		op((app, md) -> {
			source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new InfiniteUrn<>(template));
			source.setSeed(1);
		});
		for (boolean smaller : new boolean[] { true, false })
		{
			op((app, md) -> template.set(OccGroupTypeObj.PROP_PROFILE_DATA, Map.of(
					md.profiles.flatten(OccProfile.class).iterator().next(), new OccGroupTypeObj.GroupCreationDataObj(count(2), smaller, count(1)),
					slow, new OccGroupTypeObj.GroupCreationDataObj(count(1), false, count(1)))));
			Path out = run(d_dir);
			JSONObject occs = (JSONObject)new JSONParser().parse(Files.readString(out.resolve("run_sd_accumulated.json")));
			List<String> groups = occs.values().stream().map(o -> String.valueOf(((JSONObject)o).get("groupId"))).sorted().toList();
			List<String[]> summary = rows(out.resolve("run_summary.txt"), "\t");
			Files.move(out, d_dir.resolve("run " + smaller));
			if (!smaller)
			{
				// the 2 left for a second group are fewer than it needs: they go ungrouped
				assertEquals(List.of("100000", "100000", "100000", "None", "None"), groups);
				continue;
			}
			// a group of 3 and one of the 2 left, each with one of the slow profile, which it
			// follows out: the others leave after it
			assertEquals(List.of("100000", "100000", "100000", "100001", "100001"), groups);
			assertEquals(5, occs.values().stream().map(o -> ((JSONObject)o).get("name")).distinct().count()); // each its own name
			String[] led = row(summary, "Slow"), others = row(summary, "Default");
			assertEquals("2", led[1]);
			assertTrue(Double.parseDouble(others[2]) > Double.parseDouble(led[2]) && Double.parseDouble(others[4]) > Double.parseDouble(led[4]),
					String.join(" ", led) + " / " + String.join(" ", others));
		}
	}

	/**
	 * A source over the room at the point (of the seed) emitting the count at the start in groups of
	 * a template: the members of the default profile and 1 of a slow one (0.5 m/s), which leads.
	 */
	static OccGroupTypeObj ledGroups(int members, Point3d inRoom, int count, long seed)
	{
		OccProfile slow = profile(0.5);
		OccGroupTypeObj template = new OccGroupTypeObj();
		op((app, md) -> {
			Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> data = new LinkedHashMap<>();
			data.put(md.profiles.flatten(OccProfile.class).iterator().next(), new OccGroupTypeObj.GroupCreationDataObj(count(members), true, count(1)));
			data.put(slow, new OccGroupTypeObj.GroupCreationDataObj(count(1), true, count(1)));
			md.profiles.add(slow);
			AddObject.add(md, md.occGroupTypes, List.of(template), false);
			template.set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			template.set(OccGroupTypeObj.PROP_SPECIFY_PROFILES, true);
			template.set(OccGroupTypeObj.PROP_LEADER_PROFILE, slow);
			template.set(OccGroupTypeObj.PROP_PROFILE_DATA, data);
		});
		OccSourceObj source = source(inRoom, count, behavior(0));
		op((app, md) -> {
			source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new InfiniteUrn<>(template));
			source.setSeed(seed);
		});
		return template;
	}

	@Test
	void aSourcesGroupsSetOffWithTheirLeaders() throws Exception
	{
		// in the room a source emits 6 in groups of 3 and a slow leader
		roomAndCorridor(14);
		OccGroupTypeObj template = ledGroups(3, new Point3d(3, 3, 0), 6, 9);
		Path out = run(d_dir);

		// they are placed apart, and all are out by the time a slow leader walks out from the room's
		// far corner (15 m): no group stands waiting on its way
		Frame first = frames(out.resolve("run.pfd")).stream().filter(f -> !f.occs.isEmpty()).findFirst().orElseThrow();
		for (double[] a : first.occs.values())
			for (double[] b : first.occs.values())
				assertTrue(a == b || Math.hypot(a[0] - b[0], a[1] - b[1]) > 0.4, Arrays.toString(a) + " " + Arrays.toString(b));
		assertTrue(Arrays.stream(exitTimes(out)).allMatch(t -> t < 36), Arrays.toString(exitTimes(out)));
		// all keeping 1.5 m from all, in their groups too: one ahead of its leader stands neither in a doorway nor for a
		// leader held back
		op((app, md) -> {
			template.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 1.5));
		});
		double[] apart = exitTimes(run(Files.createDirectory(d_dir.resolve("apart"))));
		assertTrue(Arrays.stream(apart).allMatch(t -> t < 36), Arrays.toString(apart));
	}

	@Test
	void ledGroupsHoldingOneAnotherBackInARingWalkOut() throws Exception
	{
		// in a room 12 x 10 m 12 in groups of 2 and a slow leader keep 2 m from all: where members wait for their leaders,
		// leaders for their members and others keep their distance from them in a ring, the one of them that goes before
		// the others goes on
		floors(3);
		rect(0, 0, 12, 10, 0);
		door(0, 4, 0, 5.5, 0);
		OccGroupTypeObj template = ledGroups(2, new Point3d(9, 5, 0), 12, 3);
		op((app, md) -> {
			template.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, true);
			md.profiles.flatten(OccProfile.class).forEach(p -> socialDistanceFromAll(p, 2));
			md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(80, SI.SECOND));
		});
		double[] exits = exitTimes(run(d_dir));
		assertTrue(Arrays.stream(exits).allMatch(t -> t < 60), Arrays.toString(exits));
		// with a second exit east a leader stands near it for a member keeping behind another that stands for the leader:
		// the one of them that goes before the others goes on, ranked by its way while it stands, the ring closed while it
		// speeds up from rest (each took the first place in turn, stepping less than a millimetre, and the leader stood for good)
		obstacle(5, 3, 7, 7, 0);
		door(12, 4.5, 12, 6, 0);
		op((app, md) -> template.get(OccGroupTypeObj.PROP_LEADER_PROFILE).set(OccProfile.PROP_MAXVEL,
				new ConstantCurve<>(new UnitDouble(0.6, SI.METER.divide(SI.SECOND)))));
		op((app, md) -> md.filename = d_dir.resolve("east/run.pth").toString());
		RunJobsTest.start(RunInferno.UI_HOOK_RUN);
		click(dialog("Model Problems"), "Yes"); // the source overlaps the obstacle
		awaitRun();
		double[] east = exitTimes(d_dir.resolve("east/run"));
		assertTrue(Arrays.stream(east).allMatch(t -> t < 60), Arrays.toString(east));
	}

	static ConstantCurve<UnitDouble> count(int n)
	{
		return new ConstantCurve<>(new UnitDouble(n, Unit.ONE));
	}
}
