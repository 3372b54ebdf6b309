/*
 * Collects the starting parameters of every occupant into one map keyed by id. Each frame adds the
 * occupants not yet in the map, with the frame's time as their start time, and writes the whole
 * map again. The writer is not an array, so each write becomes the file. consolidate runs one last
 * frame at the current simulation time, which catches occupants that were added after the last
 * frame.
 */
package inferno.sim.output.json;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters each occupant started with, keyed by occupant id; occupants that appear later
 * are added at the frame they are first seen.
 */
public class OccParamsWriterJson extends AJsonInfoWriter
{
	private final LinkedHashMap<String, Object> d_params = new LinkedHashMap<>();

	public static boolean isWriterEnabled(KB kb)
	{
		return kb.getParams().write_occ_params_file;
	}

	public OccParamsWriterJson(KB kb)
	{
		super(kb, false);
	}

	@Override
	public void open(double t, Param params) throws IOException
	{
		getWriter().open(t, new File(params.out_occ_params_json));
	}

	@Override
	public void writeFrame(double t)
	{
		int n = d_params.size();
		for (OccAgent oa : getKb().getAllAgentsEver())
		{
			Occupant occ = oa.getOcc();
			// Occupants already recorded are skipped, so startTime stays the time of the first
			// frame that saw them.
			if (d_params.containsKey(String.valueOf(occ.getId())))
				continue;
			Map<String, Object> p = new LinkedHashMap<>();
			p.put("name", occ.name);
			p.put("profile", occ.parentProfile != null ? occ.parentProfile.getName() : "");
			p.put("behavior", occ.behavior != null ? occ.behavior.name : "");
			p.put("maxSpeed", formatDouble(occ.maxVel, 3));
			// For example, a body radius of 0.25 is written as a diameter of 0.5.
			p.put("diameter", formatDouble(2 * occ.bodyShape.getRadius(), 3));
			p.put("height", formatDouble(occ.bodyShape.getHeight(), 3));
			p.put("reactionTime", formatDouble(occ.reacTime, 3));
			p.put("startTime", formatDouble(t, 3));
			d_params.put(String.valueOf(occ.getId()), p);
		}
		// The map is rewritten only when this frame added someone.
		if (d_params.size() > n)
			getWriter().add(d_params);
	}

	@Override
	public void consolidate()
	{
		writeFrame(getKb().getCurrentSimTime());
	}
}
