/*
 * Writes one JSON file per occupant whose history is kept. Each frame passes the filtered active
 * occupants to addAgents, which opens a file the first time an occupant is seen and then writes
 * that occupant's frame through getWriter, which returns the writer of the occupant being written.
 * Every writer collects its frames as an array. At the end, consolidate reads each writer's frames
 * back and writes them as {id: {time: frame}}.
 */
package inferno.sim.output.json;

import inferno.data2.Tag;
import inferno.io.JSONWriter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The detailed history of each occupant whose time history is written, one file per occupant:
 * {id: {time: frame}}.
 */
public class OccDataWriterMultipleJson extends AOccDataWriterJson
{
	/**
	 * One writer per occupant id, kept in the order the occupants were first written, so each file
	 * is opened only once.
	 */
	private final Map<Integer, JSONWriter> d_writers = new LinkedHashMap<>();
	/**
	 * Passed to calcPossibleTags at every frame and never cleared here, so tags gathered at
	 * earlier frames stay in the list given to later ones.
	 */
	private final Set<Tag> d_tags = new LinkedIdentityHashSet<>();
	private JSONWriter d_current;

	public OccDataWriterMultipleJson(KB kb)
	{
		super(kb, true);
	}

	/** The files of the occupants whose history is written. */
	public static List<String> getAllFileNames(KB kb)
	{
		List<String> names = new ArrayList<>();
		for (OccAgent oa : filterAgents(kb.getAllAgentsEver()))
			names.add(getFileName(kb.getParams(), oa.getId()));
		return names;
	}

	private static String getFileName(Param params, int id)
	{
		return params.out_occ_individual_json.replace("{id}", String.valueOf(id));
	}

	/** The writer of the occupant being written. */
	@Override
	public JSONWriter getWriter()
	{
		// Null until addAgents reaches its first occupant.
		return d_current;
	}

	/**
	 * Nothing is opened here, because the files are opened per occupant in addAgents once each id
	 * is seen.
	 */
	@Override
	public void open(double t, Param params) throws IOException
	{
	}

	@Override
	public void writeFrame(double t)
	{
		writeFrame(t, true);
	}

	@Override
	public void writeFrame(double t, boolean flush)
	{
		// The flush flag is not used.
		addAgents(t, filterAgents(getKb().getActiveAgents()));
	}

	@Override
	public void addAgents(double t, Collection<OccAgent> occsToWrite)
	{
		calcPossibleTags(getKb(), occsToWrite, d_tags);
		List<Tag> tags = new ArrayList<>(d_tags);
		for (OccAgent oa : occsToWrite)
		{
			// The lambda cannot throw a checked exception, so a failed open is rethrown as
			// UncheckedIOException.
			d_current = d_writers.computeIfAbsent(oa.getId(), id -> {
				JSONWriter w = new JSONWriter(true);
				try { w.open(t, new File(getFileName(getKb().getParams(), id))); }
				catch (IOException e) { throw new UncheckedIOException(e); }
				return w;
			});
			// d_current is set before this call so that getWriter returns this occupant's writer
			// while the frame is written.
			writeFrame(t, oa, tags);
		}
	}

	@Override
	public void consolidate()
	{
		for (Map.Entry<Integer, JSONWriter> entry : d_writers.entrySet())
		{
			LinkedHashMap<String, Object> history = new LinkedHashMap<>();
			for (Map<String, Object> frame : entry.getValue().readTempJsonData())
				history.put(String.valueOf(frame.remove(Keys.TIME.get())), frame);
			entry.getValue().add(Map.of(String.valueOf(entry.getKey()), history));
		}
	}
}
