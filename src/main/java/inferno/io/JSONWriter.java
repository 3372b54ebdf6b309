package inferno.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a JSON output file. A plain writer writes each object it is given as the whole file. A
 * writer "as array" first collects the frames it is given (as JSON text, kept with the writer so
 * snapshots carry them); readTempJsonData gives them back, and the object added after that is
 * written as the file.
 */
public class JSONWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final boolean d_asArray;
	private File d_file;
	private ArrayList<String> d_frames;

	public JSONWriter(boolean asArray)
	{
		d_asArray = asArray;
	}

	/** Names the output file. A writer read back from a snapshot keeps the frames it had collected. */
	public void open(double t, File file) throws IOException
	{
		d_file = file;
		if (d_asArray && d_frames == null)
			d_frames = new ArrayList<>();
	}

	private static Gson gson(boolean pretty)
	{
		GsonBuilder b = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues();
		return pretty ? b.setPrettyPrinting().create() : b.create();
	}

	public void add(Map<?, ?> obj)
	{
		if (d_frames != null)
		{
			d_frames.add(gson(false).toJson(obj));
			return;
		}
		try (PrintStream out = new PrintStream(d_file, StandardCharsets.UTF_8))
		{
			out.println(gson(true).toJson(obj));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** The frames collected, numbers read back as Double; what is added next is the file. */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> readTempJsonData()
	{
		ArrayList<Map<String, Object>> frames = new ArrayList<>();
		Gson gson = gson(false);
		if (d_frames != null)
			for (String frame : d_frames)
				frames.add(gson.fromJson(frame, LinkedHashMap.class));
		d_frames = null;
		return frames;
	}

	/** The file is written whole by each add, so there is nothing left open. */
	public void close() throws IOException
	{
	}
}
