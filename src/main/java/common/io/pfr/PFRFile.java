package common.io.pfr;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The results index of a run (".pfr"): "key=value" lines giving the file version, the simulation
 * time reached and, for each output file written so far, the Param field that names it and the
 * file's name in the results folder.
 */
public class PFRFile
{
	static final String KEY_VERSION = "version";
	static final String KEY_TIME = "time";

	/** V00: files written before the outputs were UTF-8; V01: UTF-8 outputs. */
	public static enum Version
	{
		V00, V01
	}

	private static final Version CURRENT = Version.V01;

	/** Writes the index of the run's outputs, replacing an older one. */
	public static void write(KB kb) throws IOException
	{
		Param params = kb.getParams();
		try (PrintStream out = new PrintStream(new File(params.out_results), StandardCharsets.UTF_8))
		{
			out.println(KEY_VERSION + "=" + CURRENT);
			out.println(String.format(Locale.ROOT, "%s=%.3f", KEY_TIME, kb.getCurrentSimTime()));
			for (Field f : Param.class.getFields())
			{
				if (!f.isAnnotationPresent(Param.OutputFile.class) || f.getType() != String.class)
					continue;
				String path = (String)f.get(params);
				if (path != null && !path.equals(params.out_results) && new File(path).isFile())
					out.println(f.getName() + "=" + new File(path).getName());
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IOException(e);
		}
	}
}
