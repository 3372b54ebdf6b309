/*
 * Builds a small evacuation by hand and runs the engine on it: two nodes as rooms, a door node and
 * an exit node with queue data, a fanned triangle mesh, and occupants walking at 1 m/s toward the
 * exit. build assembles the KB in order (nodes, door queues, mesh, occupants), then calls kb.init.
 * run drives one engine to its end and returns the simulated end time. The tests check exit times,
 * completed counts, the output files written and door flow limiting.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.PredefTag;
import inferno.data2.Tri;
import inferno.data2.ai.ExitGoal;
import inferno.sim.profiling.TimeAccum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.stat.ConstantCurve;

/** Runs two rooms (A: 0..10 m, B: 10..20 m) joined by door D at x=10, with exit E at x=20 (both 2 m wide, y 4..6). */
class EngineTest {

	@TempDir
	Path d_dir;

	/** Builds the knowledge base the way the model conversion does, with occupants of 1 m/s at the points. */
	private KB build(IDoorFlowrate doorFlow, List<Point3d> occs) {
		Param p = new Param("two", "", "test", d_dir.toString());
		p.inertia = false;
		KB kb = new KB(p);
		ANode a = new ANode("A", "A"), b = new ANode("B", "B"), d = new ANode("D", "D"), e = new ANode("E", "E");
		for (ANode n : List.of(a, b, d, e))
			kb.addNode(n);
		// Door D joins A to B, 2 m wide, with the rate the test supplies; two tests pass null
		// here.
		d.createDoorQueueData(kb, p, a, b, doorFlow, 2.0, null);
		// Exit E has B on one side and no node on the other, with no flow limit.
		e.createDoorQueueData(kb, p, b, null, IDoorFlowrate.UNLIMITED, 2.0, null);
		List<Point3d> pts = new ArrayList<>();
		for (double[] q : new double[][] { { 0, 0 }, { 10, 0 }, { 10, 4 }, { 10, 6 }, { 10, 10 }, { 0, 10 }, { 20, 0 }, { 20, 4 }, { 20, 6 },
				{ 20, 10 }, { 15, 5 }, { 5, 5 } })
			pts.add(new Point3d(q[0], q[1], 0));
		MeshBuilder mb = new MeshBuilder(pts);
		// Room A fans six triangles around point 11 (5,5) over the rim 0..5, i.e.
		// (0,0),(10,0),(10,4),(10,6),(10,10),(0,10); the modulo closes the fan from 5 back to 0.
		for (int i = 0; i < 6; i++)
			mb.addTri(a, Tri.Terrain.OPEN, 11, i, (i + 1) % 6, null);
		// Room B fans around point 10 (15,5); its rim returns along x=10 through 4, 3, 2, so it
		// shares edges 1-2, 2-3 and 3-4 with A.
		int[] rimB = { 1, 6, 7, 8, 9, 4, 3, 2 };
		for (int i = 0; i < rimB.length; i++)
			mb.addTri(b, Tri.Terrain.OPEN, 10, rimB[i], rimB[(i + 1) % rimB.length], null);
		// Edge 2-3 is (10,4)-(10,6), the door; edge 7-8 is (20,4)-(20,6), the exit.
		mb.addDoorEdge(d, 2, 3);
		mb.addExitDoorEdge(e, 7, 8);
		// The shared edges 1-2 and 3-4 on x=10, either side of the door, become walls, so
		// occupants pass from A to B only through D.
		for (int[] w : new int[][] { { 1, 2 }, { 3, 4 } })
			mb.addBoundaryEdge(w[0], w[1]);
		Mesh mesh = mb.finish(p, new ArrayList<>(), () -> SI.METER);
		kb.setMesh(mesh);
		OccProfileSim prof = new OccProfileSim();
		prof.setProperty(OccProfileSim.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(1.0, SI.METER.divide(SI.SECOND))));
		BehaviorSim exit = new BehaviorSim("exit", null, List.of(new ExitGoal(null)));
		OccAdder adder = new OccAdder(mesh);
		int i = 0;
		// "o" + i is evaluated before i++, so occupant names and ids run o0/0, o1/1, ... in list
		// order, which exitTime's ids rely on.
		for (Point3d loc : occs)
			prof.applyToOcc(adder.add("o" + i, i++, 0, prof, exit, loc, kb), null, 0, OccProfileSim.PROP_MAXVEL, kb);
		// The adder is finished and the KB initialised only after every occupant is added.
		adder.finish(kb);
		kb.init(EmptyTaskProgress.INSTANCE);
		return kb;
	}

	private static double run(KB kb) throws Exception {
		Engine engine = new Engine(kb, kb.getParams(), new TimeAccum());
		engine.run(null);
		engine.waitUntilFinished(20);
		// A run that timed out or was cancelled would make the returned sim time meaningless, so
		// both are ruled out first.
		assertTrue(engine.isFinished() && !engine.wasCanceled());
		return kb.getCurrentSimTime();
	}

	private static double exitTime(KB kb, int id) {
		// The time the EXITED tag was last applied to the agent is taken as its exit time.
		return kb.getPredefTag(PredefTag.EXITED).getInfo(kb.getAgent(id)).tLastTagged;
	}

	@Test
	void occupantsWalkToTheExitAndAreCounted() throws Exception {
		KB kb = build(null, List.of(new Point3d(2, 5, 0), new Point3d(4, 5, 0), new Point3d(6, 5, 0)));
		double end = run(kb);
		// 18, 16 and 14 m from the exit at 1 m/s
		for (int id = 0; id < 3; id++)
			assertEquals(18 - 2 * id, exitTime(kb, id), 0.2);
		// The run ends when the farthest occupant, id 0 at 18 m, leaves.
		assertEquals(exitTime(kb, 0), end, 0.1);
		assertEquals(3, kb.getCompletedOccs().size());
		List<String> rooms = Files.readAllLines(new File(kb.getParams().out_room_usage).toPath());
		// The final room-usage row must be an empty first field, any decimal time, then exactly
		// 0,3,0,0.
		assertTrue(rooms.get(rooms.size() - 1).matches(",[0-9.]+,0,3,0,0"), rooms.get(rooms.size() - 1));
		assertTrue(new File(kb.getParams().out_summary).length() > 0);
	}

	@Test
	void runThatEndsOnAnOutputTimeWritesThatRowOnce() throws Exception {
		// With no occupants the run ends at 0 s, so the 0 s output time is both its first and its
		// last.
		KB kb = build(null, List.of());
		run(kb);
		for (String out : List.of(kb.getParams().out_room_usage, kb.getParams().out_door_usage))
			assertEquals(1, Files.readAllLines(Path.of(out)).stream().filter(l -> l.startsWith(",0.00,")).count(), out);
		assertEquals(8 + 13, Files.size(Path.of(kb.getParams().out_occ_time_history))); // its header and one frame (0 s, no occupants)
		assertTrue(Files.readString(Path.of(kb.getParams().out_performance)).contains("Time steps:          0"));
	}

	@Test
	void doorLetsThroughNoMoreThanItsFlowRate() throws Exception {
		List<Point3d> occs = new ArrayList<>();
		// Integer division puts ids 0..4 at x=2 and ids 5..9 at x=3, with y = 1, 3, 5, 7, 9: two
		// columns of five in room A.
		for (int i = 0; i < 10; i++)
			occs.add(new Point3d(2 + i / 5, 1 + 2 * (i % 5), 0));
		KB kb = build(new IDoorFlowrate.Fixed(1.0), occs);
		run(kb);
		// Index 2 is D, as the nodes were added in the order A, B, D, E.
		ANode door = kb.getNodes().get(2);
		assertEquals(10, door.getTotalUsage());
		// 10 occupants at 1 per second: 9 s between the first crossing and the last
		assertEquals(9.0, door.getTimeLastPersonExited() - door.getTimeFirstPersonEntered(), 1.5);
	}
}
