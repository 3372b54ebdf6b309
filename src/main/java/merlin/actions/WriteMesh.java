/*
 * Turns the active scenario into the simulator's text input file. run asks for a target file,
 * builds the simulation parameters and knowledge base through InfernoUtil, and hands them to
 * writeInputFile, which opens the file and has write emit it. Every record is one tab-separated
 * line made by line(). Nodes, curves, profiles and behaviors get integer ids in the order they are
 * first met, kept in identity maps and written with id(), where null becomes -1. Each object is
 * defined before any line that refers to it.
 */
package merlin.actions;

import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.Func1d;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Writes the simulator's text input file: the parameters, the navigation mesh with its rooms and
 * doors, the behaviors with their goals and the occupants of the simulation built from the model,
 * in the format inferno.test.ParseTxt reads (described there). Queues, elevators, triggers,
 * targets, sources, groups and timed events are beyond that format and not written; a goal of a
 * kind it does not hold is named in a comment instead.
 */
public class WriteMesh extends AMerlinOp
{
	private static final Logger LOGGER = Logger.getLogger(WriteMesh.class.getName());

	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(),
			Intl.intl("Export Simulator Input File...,-,Write the simulator's text input file for the active scenario"));

	/** Fields derived from the file's name and folder when it is read. */
	private static final Set<String> DERIVED_PARAMS = Set.of("input", "dir", "in_simulations");

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The suggested name comes from the model's own file path; when that path has no folder,
		// the dialog opens in the folder saved in the preferences.
		Path def = md.getNewFilePath(".txt");
		guiJFXFileChooser chooser = new guiJFXFileChooser(def.getFileName().toString(),
				def.getParent() != null ? def.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("Text Files"), "*.txt") });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		// The chosen folder is stored so the next save dialog opens there.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		try
		{
			File dir = f.getAbsoluteFile().getParentFile();
			String rootFn = InfernoUtil.rootFn(f.getName());
			Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, rootFn, null, 1, false);
			// No progress is shown for this export, so the progress messages go to
			// EmptyTaskProgress.
			InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(md, p, new ArrayList<SimError>(), EmptyTaskProgress.INSTANCE);
			writeInputFile(md, dir, rootFn, kbInfo, p, true, EmptyTaskProgress.INSTANCE);
		}
		catch (IOException e)
		{
			// Only write failures are caught here; any other exception goes back to the caller.
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}

	/** The color as [r, g, b] (0-255). */
	@SuppressWarnings("unchecked")
	public static JSONArray convertColorToJSON(Color c)
	{
		// The components go in red, green, blue order as ints from 0 to 255.
		JSONArray a = new JSONArray();
		a.add(c.getRed());
		a.add(c.getGreen());
		a.add(c.getBlue());
		return a;
	}

	/**
	 * Writes dir/baseName.txt for the simulation in kbInfo. Every variation writes its own file;
	 * writeShared (the first variation) also writes the model's geometry file that the variations
	 * share, which the 3D results viewer shows with the results.
	 */
	public static void writeInputFile(MerlinData md, File dir, String baseName, InfernoUtil.KBInfo kbInfo, Param params, boolean writeShared,
			ITaskProgress progress) throws IOException
	{
		progress.setMessage(Intl.intl("Writing input file"));
		// try-with-resources closes the file even when write throws; the text is written as UTF-8.
		try (PrintWriter out = new PrintWriter(FileUtil.getInputFn(dir, baseName), StandardCharsets.UTF_8))
		{
			write(out, kbInfo.kb, params);
		}
		// Without a model there is no geometry to export, so only the input file is written; the
		// geometry goes to the path in params.imported_geom.
		if (writeShared && md != null)
			ExportObj.writeObj(md, new File(params.imported_geom));
	}

	private static void write(PrintWriter out, KB kb, Param params) throws IOException
	{
		out.println("# Simulator input file: see inferno.test.ParseTxt for the format.");
		// The version line comes first and the parameters follow, before any geometry.
		line(out, "version", 1);
		writeParams(out, params);

		// Ids run 0, 1, 2… in kb.getNodes() order, so three nodes get 0, 1 and 2. The identity map
		// gives two distinct but equal nodes their own ids.
		Map<ANode, Integer> nodes = new IdentityHashMap<>();
		for (ANode n : kb.getNodes())
		{
			int id = nodes.size();
			nodes.put(n, id);
			line(out, "node", id, n.getResultsID(), n.name, n.annotatedName);
		}
		// This is a second pass because a door refers to its two rooms by id, and those rooms may
		// come later in the list; all nodes must be numbered first.
		for (ANode n : kb.getNodes())
		{
			int id = nodes.get(n);
			if (n.doorQueue != null)
			{
				List<Object> f = new ArrayList<>(List.of(id, id(nodes, n.doorQueue.getR1()), id(nodes, n.doorQueue.getR2()),
						n.doorQueue.getEffWidth(), n.doorQueue.getFlowrate()));
				// The wait-time field is added only when the door queue has a wait time.
				if (n.doorQueue.getWaitTime() != null)
					f.add(curve(n.doorQueue.getWaitTime()));
				line(out, "door", f.toArray());
			}
			// A NaN slope marks a node that is not a stair.
			if (!Double.isNaN(n.getStairSlope()))
				line(out, "stair", id, n.getStairSlope());
			// Integer.MAX_VALUE stands for no limit, so only real limits are written; doors never
			// get a capacity line.
			if (!n.isDoor() && n.getCapacity() != Integer.MAX_VALUE)
				line(out, "capacity", id, n.getCapacity());
			if (!SpeedModifier.IDENTITY.equals(n.getSpeedModifier()))
				line(out, "speed", id, n.getSpeedModifier().type, n.getSpeedModifier().value);
		}

		Mesh mesh = kb.getMesh();
		// A vertex's position in this list equals its id, so tri and edge lines can refer to
		// vertices by id. A vertex shared by several triangles is simply set again with the same
		// point.
		List<Point3d> verts = new ArrayList<>();
		for (Tri t : mesh.getTris())
			for (Mesh.Vertex v : t.verts)
			{
				while (verts.size() <= v.id)
					verts.add(null);
				verts.set(v.id, v.p);
			}
		for (Point3d p : verts)
			line(out, "vertex", p.x, p.y, p.z);
		// Each tri line holds its node's id, the terrain, and its three vertex ids.
		for (Tri t : mesh.getTris())
			line(out, "tri", id(nodes, t.getNode()), t.terrain, t.verts[0].id, t.verts[1].id, t.verts[2].id);
		for (WingedEdge e : mesh.getEdges())
		{
			// A door edge is marked exit or door and carries the door node's id. A boundary edge
			// is written only when it has a second triangle. All other edges are left out.
			if (e.door != null)
				line(out, "edge", e.exit ? "exit" : "door", id(nodes, e.door), e.v1().id, e.v2().id);
			else if (e.boundary && e.t2 != null)
				line(out, "edge", "boundary", -1, e.v1().id, e.v2().id);
		}

		// Curves, profiles and behaviors are written the first time an occupant uses them. Each
		// one appears once, and always before the occ lines that refer to it.
		Map<Func1d, Integer> funcs = new IdentityHashMap<>();
		Map<OccProfileSim, Integer> profiles = new IdentityHashMap<>();
		Map<BehaviorSim, Integer> behaviors = new IdentityHashMap<>();
		for (Occupant occ : kb.getOccs())
		{
			for (Func1d fn : new Func1d[] { occ.fundamental, occ.stairSpeedUp, occ.stairSpeedDown, occ.rampSpeedUp, occ.rampSpeedDown })
				if (fn != null && !funcs.containsKey(fn))
				{
					// The new id is the map's size before insertion. The points follow
					// interleaved, so a two-point curve gives "func id x0 y0 x1 y1".
					List<Object> f = new ArrayList<>(List.of(funcs.size()));
					for (int k = 0; k < fn.getX().length; k++)
					{
						f.add(fn.getX()[k]);
						f.add(fn.getY()[k]);
					}
					line(out, "func", f.toArray());
					// The put comes after the line, so funcs.size() still equals the id just
					// written.
					funcs.put(fn, funcs.size());
				}
			if (occ.parentProfile != null && !profiles.containsKey(occ.parentProfile))
			{
				line(out, "profile", profiles.size(), occ.parentProfile.getName());
				profiles.put(occ.parentProfile, profiles.size());
			}
			if (occ.behavior != null && !behaviors.containsKey(occ.behavior))
			{
				BehaviorSim b = occ.behavior;
				// A behavior without a color is written as gray.
				Color c = b.color != null ? b.color : Color.GRAY;
				int id = behaviors.size();
				line(out, "behavior", id, b.name, c.getRed(), c.getGreen(), c.getBlue());
				behaviors.put(b, id);
				// The goals follow their behavior at once, each tagged with the behavior's id.
				for (IGoal g : b.getGoals())
					writeGoal(out, id, g, nodes);
			}
		}
		// By this point every curve, profile and behavior id exists. A missing profile, behavior
		// or curve is written as -1, and so is each color component of an occupant without a
		// color.
		for (Occupant occ : kb.getOccs())
		{
			line(out, "occ", occ.name, id(profiles, occ.parentProfile), id(behaviors, occ.behavior), occ.rseed, occ.orientSeed,
					occ.loc.x, occ.loc.y, occ.loc.z, occ.orient.x, occ.orient.y, occ.maxVel, occ.accelTime, occ.slowFactor, occ.reacTime,
					occ.bodyShape.getRadius(), occ.bodyShape.getGeomRadius(), occ.bodyShape.getHeight(), occ.outputTimeHistory,
					id(funcs, occ.fundamental), id(funcs, occ.stairSpeedUp), id(funcs, occ.stairSpeedDown), id(funcs, occ.rampSpeedUp),
					id(funcs, occ.rampSpeedDown), occ.color != null ? occ.color.x : -1, occ.color != null ? occ.color.y : -1,
					occ.color != null ? occ.color.z : -1);
		}
		// PrintWriter does not throw on write errors. checkError flushes and reports them, so a
		// failed write still ends as an IOException.
		if (out.checkError())
			throw new IOException("Could not write the input file.");
	}

	private static void writeGoal(PrintWriter out, int behavior, IGoal g, Map<ANode, Integer> nodes)
	{
		// Every goal line starts with its behavior's id.
		List<Object> f = new ArrayList<>(List.of(behavior));
		if (g instanceof ExitGoal exit)
		{
			f.add("exit");
			// An exit goal with no exit list is written with no node ids.
			if (exit.exits != null)
				for (ANode n : exit.exits)
					f.add(id(nodes, n));
		}
		else if (g instanceof RoomGoal room)
		{
			f.add("room");
			for (ANode n : room.rooms)
				f.add(id(nodes, n));
		}
		else if (g instanceof WaitGoal wait && curve(wait.time) != null)
		{
			f.addAll(List.of("wait", wait.mode, curve(wait.time)));
		}
		else if (g instanceof WaitUntilEndGoal wait)
			f.addAll(List.of("waitend", wait.mode));
		else if (g instanceof PointGoal point)
			f.addAll(List.of("point", point.point.p.x, point.point.p.y, point.point.p.z, point.radius));
		else if (g instanceof RemoveSelfGoal)
			f.add("remove");
		else
		{
			// A goal kind the format does not hold gets a comment line and a log warning instead
			// of a goal line.
			out.println("# not written: goal " + g.getClass().getSimpleName() + " of behavior " + behavior);
			LOGGER.warning("The text input file does not hold the goal " + g.getClass().getSimpleName());
			return;
		}
		line(out, "goal", f.toArray());
	}

	/** A curve's fields (times in s), or null for a kind the format does not hold. */
	private static String curve(IDistributedVal<?> c)
	{
		// The fields are joined with tabs, so after line() adds its own tab they read as separate
		// fields.
		if (c instanceof ConstantCurve<?> cc)
			return "const\t" + cc.getValue().getValue(SI.SECOND);
		if (c instanceof UniformCurve u)
			return "uniform\t" + u.getMin().getValue(SI.SECOND) + "\t" + u.getMax().getValue(SI.SECOND);
		if (c instanceof StdNormCurve n)
			return "normal\t" + n.getMin().getValue(SI.SECOND) + "\t" + n.getMax().getValue(SI.SECOND) + "\t" + n.getAvg().getValue(SI.SECOND) + "\t"
					+ n.getStdDev().getValue(SI.SECOND);
		if (c instanceof LogNormCurve n)
			return "lognormal\t" + n.getMin().getValue(SI.SECOND) + "\t" + n.getMax().getValue(SI.SECOND) + "\t" + n.getAvg().getValue(SI.SECOND) + "\t"
					+ n.getStdDev().getValue(SI.SECOND);
		return null;
	}

	/** Every parameter but the output files and those derived from the file's place. */
	private static void writeParams(PrintWriter out, Param params) throws IOException
	{
		// Every public field of Param is found by reflection and written by name.
		for (Field f : Param.class.getFields())
		{
			int mods = f.getModifiers();
			// Static and transient fields are skipped, as are output files and the fields the
			// reader derives from the file's name and folder.
			if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || f.isAnnotationPresent(Param.OutputFile.class) || DERIVED_PARAMS.contains(f.getName()))
				continue;
			Object val;
			try
			{
				val = f.get(params);
			}
			catch (IllegalAccessException e)
			{
				// A reflection failure is passed on as a write error.
				throw new IOException(e);
			}
			if (val == null)
				continue;
			// Booleans become 1 or 0 and enums their names. File-path strings are reduced to the
			// bare file name, without the folder. Values of any other non-number, non-string type
			// are skipped.
			if (val instanceof Boolean b)
				val = b ? 1 : 0;
			else if (val instanceof Enum<?> e)
				val = e.name();
			else if (val instanceof String s && f.isAnnotationPresent(Param.IOFile.class))
				val = new File(s).getName();
			else if (!(val instanceof Number || val instanceof String))
				continue;
			line(out, "param", f.getName(), val);
		}
	}

	private static <T> int id(Map<T, Integer> ids, T obj)
	{
		return obj != null ? ids.get(obj) : -1;
	}

	private static void line(PrintWriter out, String type, Object... fields)
	{
		StringBuilder sb = new StringBuilder(type);
		// Line breaks inside a field become spaces, so each record stays on one line.
		for (Object f : fields)
			sb.append('\t').append(String.valueOf(f).replace('\n', ' ').replace('\r', ' '));
		out.println(sb);
	}
}
