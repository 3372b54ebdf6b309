package common.io.pfr;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import thunderheadeng.util.TeciProps;

/** Reads a results index (see PFRFile). */
public class PFRReader
{
	public static TeciProps read(File pfrFile) throws IOException
	{
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(pfrFile.toPath(), StandardCharsets.UTF_8))
		{
			props.load(in);
		}
		TeciProps result = new TeciProps();
		for (String key : props.stringPropertyNames())
			result.put(key, props.getProperty(key));
		return result;
	}

	/** The version of the index; an index without one is the oldest. */
	public static PFRFile.Version getVersion(TeciProps pfr)
	{
		Object ver = pfr.get(PFRFile.KEY_VERSION);
		return ver != null ? PFRFile.Version.valueOf(ver.toString().trim()) : PFRFile.Version.V00;
	}
}
