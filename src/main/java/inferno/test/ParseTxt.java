package inferno.test;

import common.data.WaitMode;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.Func1d;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Reads the simulator's text input file (written by merlin.actions.WriteMesh) into a KB. The file
 * is UTF-8 lines of tab-separated fields; "#" starts a comment line. Records, by their first
 * field (lengths in m, times in s, speeds in m/s; ids are the file's own numbers):
 * <pre>
 * version  1
 * param    KEY  VALUE                      a Param field as Param.set reads it (booleans 0/1)
 * node     ID  RESULTS_ID  NAME  ANNOTATED_NAME
 * door     ID  ROOM1_ID|-1  ROOM2_ID|-1  WIDTH  FLOWRATE(Infinity: none)  [CURVE wait time]
 * stair    ID  SLOPE                       rise over run
 * capacity ID  COUNT
 * speed    ID  FACTOR|CONSTANT  VALUE      the node's speed modifier
 * vertex   X  Y  Z                         numbered from 0 in file order
 * tri      NODE_ID  OPEN|STAIR|RAMP  V1  V2  V3
 * edge     door|exit|boundary  NODE_ID|-1  V1  V2
 * func     ID  X1  Y1  X2  Y2 ...          a piecewise linear function
 * profile  ID  NAME
 * behavior ID  NAME  R  G  B
 * goal     BEHAVIOR_ID  exit [NODE_ID...] | room NODE_ID... | wait AVOID|HOLD CURVE | waitend AVOID|HOLD
 *                       | point X Y Z RADIUS | remove
 * occ      NAME  PROFILE_ID  BEHAVIOR_ID  PROFILE_SEED  ORIENT_SEED  X  Y  Z  ORIENT_X  ORIENT_Y
 *          MAX_SPEED  ACCEL_TIME  SLOW_FACTOR  REACTION_TIME  RADIUS  GEOM_RADIUS  HEIGHT  HISTORY(0/1)
 *          FUNDAMENTAL  STAIR_UP  STAIR_DOWN  RAMP_UP  RAMP_DOWN (func ids, -1: none)  R  G  B (-1: none)
 * CURVE:   const V | uniform MIN MAX | normal MIN MAX AVG STDDEV | lognormal MIN MAX AVG STDDEV
 * </pre>
 * The output files are named after the input file and written beside it.
 */
public class ParseTxt
{
	private static final int VERSION = 1;

	private final InputStream d_in;
	private final File d_dir;
	private final String d_name;
	private final Tweaks.ITweak d_tweaks;

	private KB d_kb;
	private int d_lastLineN;
	private String d_lastLine;

	private final Map<Integer, ANode> d_nodes = new HashMap<>();
	private final Map<Integer, Func1d> d_funcs = new HashMap<>();
	private final Map<Integer, OccProfileSim> d_profiles = new HashMap<>();
	private final Map<Integer, BehaviorSim> d_behaviors = new HashMap<>();
	private final Map<BehaviorSim, List<IGoal>> d_goals = new HashMap<>();

	/** name: the input file's name; the outputs are named after it and written in dir. */
	public ParseTxt(InputStream in, File dir, String name, Tweaks.ITweak tweaks)
	{
		d_in = in;
		d_dir = dir;
		d_name = new File(name).getName();
		d_tweaks = tweaks;
	}

	public KB getKB()
	{
		return d_kb;
	}

	public int getLastLineN()
	{
		return d_lastLineN;
	}

	public String getLastLine()
	{
		return d_lastLine;
	}

	private static class Rec
	{
		final int lineN;
		final String line;
		final String[] f;

		Rec(int lineN, String line)
		{
			this.lineN = lineN;
			this.line = line;
			f = line.split("\t");
		}
	}

	public void run() throws IOException
	{
		List<Rec> recs = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(d_in, StandardCharsets.UTF_8));
		int n = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			n++;
			if (!line.isBlank() && !line.startsWith("#"))
				recs.add(new Rec(n, line));
		}

		Param params = new Param(d_name, "", "<default>", d_dir.getAbsolutePath());
		for (Rec r : recs)
			if (at(r, "version") && Integer.parseInt(r.f[1]) > VERSION)
				throw new IOException("Unsupported input file version " + r.f[1]);
			else if (at(r, "param"))
				params.set(r.f[1], r.f.length > 2 ? r.f[2] : "", d_dir.getAbsolutePath());
		if (d_tweaks != null)
			d_tweaks.apply(params);
		d_kb = new KB(params);

		List<Point3d> points = new ArrayList<>();
		for (Rec r : recs)
		{
			if (at(r, "node"))
			{
				ANode node = new ANode(r.f[3], r.f[4]);
				node.setResultsID(Long.parseLong(r.f[2]));
				d_nodes.put(Integer.valueOf(r.f[1]), node);
				d_kb.addNode(node);
			}
			else if (at(r, "door"))
			{
				double flow = d(r, 5);
				node(r, 1).createDoorQueueData(d_kb, params, optNode(r, 2), optNode(r, 3),
						Double.isInfinite(flow) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(flow), d(r, 4),
						r.f.length > 6 ? curve(r, 6) : null);
			}
			else if (at(r, "stair"))
				node(r, 1).createStairData(d_kb, d(r, 2), 1.0);
			else if (at(r, "capacity"))
				node(r, 1).setCapacity(new ANode.Count(Integer.parseInt(r.f[2])));
			else if (at(r, "speed"))
				node(r, 1).setSpeedModifier(new SpeedModifier(SpeedModifier.Type.valueOf(r.f[2]), d(r, 3)));
			else if (at(r, "vertex"))
				points.add(new Point3d(d(r, 1), d(r, 2), d(r, 3)));
		}

		MeshBuilder mb = new MeshBuilder(points);
		for (Rec r : recs)
		{
			if (at(r, "tri"))
				mb.addTri(optNode(r, 1), Tri.Terrain.valueOf(r.f[2]), i(r, 3), i(r, 4), i(r, 5), null);
			else if (at(r, "edge"))
			{
				switch (r.f[1])
				{
					case "door": mb.addDoorEdge(node(r, 2), i(r, 3), i(r, 4)); break;
					case "exit": mb.addExitDoorEdge(node(r, 2), i(r, 3), i(r, 4)); break;
					case "boundary": mb.addBoundaryEdge(i(r, 3), i(r, 4)); break;
					default: throw new IOException("Unknown edge kind: " + r.f[1]);
				}
			}
		}
		Mesh mesh = mb.finish(params, new ArrayList<>(), () -> SI.METER);
		d_kb.setMesh(mesh);
		d_kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

		for (Rec r : recs)
		{
			if (at(r, "func"))
			{
				int np = (r.f.length - 2) / 2;
				double[] x = new double[np], y = new double[np];
				for (int k = 0; k < np; k++)
				{
					x[k] = d(r, 2 + 2 * k);
					y[k] = d(r, 3 + 2 * k);
				}
				d_funcs.put(i(r, 1), new Func1d(x, y));
			}
			else if (at(r, "profile"))
			{
				OccProfileSim prof = new OccProfileSim();
				prof.setProperty(OccProfileSim.PROP_NAME, r.f[2]);
				d_profiles.put(i(r, 1), prof);
			}
			else if (at(r, "behavior"))
			{
				BehaviorSim b = new BehaviorSim(r.f[2], new Color(i(r, 3), i(r, 4), i(r, 5)), null);
				d_behaviors.put(i(r, 1), b);
				d_goals.put(b, new ArrayList<>());
			}
			else if (at(r, "goal"))
				d_goals.get(get(d_behaviors, r, 1)).add(goal(r, mesh));
		}
		for (Map.Entry<BehaviorSim, List<IGoal>> e : d_goals.entrySet())
			e.getKey().initGoals(e.getValue());

		OccAdder adder = new OccAdder(mesh);
		for (Rec r : recs)
		{
			if (!at(r, "occ"))
				continue;
			Occupant occ = adder.add(r.f[1], Long.parseLong(r.f[4]), Long.parseLong(r.f[5]), opt(d_profiles, r, 2), opt(d_behaviors, r, 3),
					new Point3d(d(r, 6), d(r, 7), d(r, 8)), d_kb);
			if (occ == null)
				throw new IOException("The occupant is not on the floor: " + r.f[1]);
			occ.orient = new Vector3d(d(r, 9), d(r, 10), 0);
			occ.maxVel = d(r, 11);
			occ.accelTime = d(r, 12);
			occ.slowFactor = d(r, 13);
			occ.reacTime = (float)d(r, 14);
			occ.bodyShape = new Occupant.Shape(d(r, 15), d(r, 16), d(r, 17), null);
			occ.outputTimeHistory = i(r, 18);
			occ.fundamental = d_funcs.get(i(r, 19));
			occ.stairSpeedUp = d_funcs.get(i(r, 20));
			occ.stairSpeedDown = d_funcs.get(i(r, 21));
			occ.rampSpeedUp = d_funcs.get(i(r, 22));
			occ.rampSpeedDown = d_funcs.get(i(r, 23));
			if (d(r, 24) >= 0)
				occ.color = new Point3f((float)d(r, 24), (float)d(r, 25), (float)d(r, 26));
		}
		adder.finish(d_kb);
	}

	private boolean at(Rec r, String type)
	{
		d_lastLineN = r.lineN;
		d_lastLine = r.line;
		return r.f[0].equals(type);
	}

	private static double d(Rec r, int ix)
	{
		return Double.parseDouble(r.f[ix]);
	}

	private static int i(Rec r, int ix)
	{
		return Integer.parseInt(r.f[ix]);
	}

	private static <T> T get(Map<Integer, T> map, Rec r, int ix) throws IOException
	{
		T t = map.get(i(r, ix));
		if (t == null)
			throw new IOException("Unknown id " + r.f[ix]);
		return t;
	}

	/** The object of the id, null for -1. */
	private static <T> T opt(Map<Integer, T> map, Rec r, int ix) throws IOException
	{
		return i(r, ix) < 0 ? null : get(map, r, ix);
	}

	private ANode node(Rec r, int ix) throws IOException
	{
		return get(d_nodes, r, ix);
	}

	private ANode optNode(Rec r, int ix) throws IOException
	{
		return opt(d_nodes, r, ix);
	}

	private static ICurve<UnitDouble> curve(Rec r, int ix) throws IOException
	{
		switch (r.f[ix])
		{
			case "const": return new ConstantCurve<>(sec(r, ix + 1));
			case "uniform": return new UniformCurve(sec(r, ix + 1), sec(r, ix + 2));
			case "normal": return new StdNormCurve(sec(r, ix + 1), sec(r, ix + 2), sec(r, ix + 3), sec(r, ix + 4));
			case "lognormal": return new LogNormCurve(sec(r, ix + 1), sec(r, ix + 2), sec(r, ix + 3), sec(r, ix + 4));
			default: throw new IOException("Unknown curve: " + r.f[ix]);
		}
	}

	private static UnitDouble sec(Rec r, int ix)
	{
		return new UnitDouble(d(r, ix), SI.SECOND);
	}

	private IGoal goal(Rec r, Mesh mesh) throws IOException
	{
		List<ANode> nodes = new ArrayList<>();
		switch (r.f[2])
		{
			case "exit":
			case "room":
				for (int k = 3; k < r.f.length; k++)
					nodes.add(node(r, k));
				return r.f[2].equals("room") ? new RoomGoal(nodes) : new ExitGoal(nodes.isEmpty() ? null : nodes);
			case "wait": return new WaitGoal(WaitMode.valueOf(r.f[3]), curve(r, 4));
			case "waitend": return new WaitUntilEndGoal(WaitMode.valueOf(r.f[3]));
			case "point": return new PointGoal(mesh.projectToMesh(new Point3d(d(r, 3), d(r, 4), d(r, 5))), d(r, 6));
			case "remove": return RemoveSelfGoal.INSTANCE;
			default: throw new IOException("Unknown goal: " + Arrays.toString(r.f));
		}
	}
}
