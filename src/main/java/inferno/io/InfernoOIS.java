package inferno.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a saved simulation (a snapshot) whose output files are to be written to the given folder:
 * the output paths stored in it are moved there, so a run copied to another folder or machine
 * writes beside its snapshot.
 */
public class InfernoOIS extends ObjectInputStream
{
	private final File d_outDir;

	public InfernoOIS(InputStream in, File outDir) throws IOException
	{
		super(in);
		d_outDir = outDir;
	}

	/**
	 * The path in the output folder of the stream when it is an InfernoOIS with a folder, else the
	 * path as stored. Only the file name is kept: "C:\runs\a\model_rooms.csv" read into /home/b
	 * gives /home/b/model_rooms.csv.
	 */
	public static String adjustOutputPath(ObjectInputStream ois, String path)
	{
		if (path == null || !(ois instanceof InfernoOIS) || ((InfernoOIS)ois).d_outDir == null)
			return path;
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		return new File(((InfernoOIS)ois).d_outDir, name).getPath();
	}
}
