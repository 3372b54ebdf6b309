/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** File input/output helpers. */
public final class IOUtil
{
	private IOUtil() {}

	/**
	 * The file a path names: an absolute path as it is, a relative one resolved against base.
	 * @param baseMayBeFile when set, a base that is not an existing folder is taken as a file,
	 *        and the path is resolved against the folder that holds it
	 * @return null when the path is null
	 */
	public static File resolvePath(String path, File base, boolean baseMayBeFile)
	{
		if (path == null) return null;
		File f = new File(path);
		if (f.isAbsolute() || base == null) return f;
		File dir = baseMayBeFile && !base.isDirectory() ? base.getAbsoluteFile().getParentFile() : base;
		return new File(dir, path);
	}

	/** A writer of UTF-8 text to the named file. */
	public static PrintWriter newPrintWriterUTF8(String filename) throws FileNotFoundException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
	}
}
