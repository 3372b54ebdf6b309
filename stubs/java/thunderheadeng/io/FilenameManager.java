/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

/** File name helpers. */
public final class FilenameManager
{
	private FilenameManager() {}

	/**
	 * The name without its extension and the extension without its dot: "dir/a.b.txt" gives
	 * {"dir/a.b", "txt"}; a name without extension gives {name, ""}.
	 */
	public static String[] splitFilename(String filename)
	{
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		if (dot <= sep + 1) return new String[]{filename, ""};
		return new String[]{filename.substring(0, dot), filename.substring(dot + 1)};
	}

	/**
	 * The path of file relative to the folder dir, e.g. "../data/a.smv". When onlyBelow is set
	 * and the file is not inside dir, or when no relative path exists (another drive), the
	 * absolute path is returned.
	 */
	public static String getRelativeFilename(File dir, File file, boolean onlyBelow)
	{
		Path base = dir.getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		if (onlyBelow && !target.startsWith(base)) return target.toString();
		try {
			return base.relativize(target).toString();
		} catch (IllegalArgumentException e) {
			return target.toString();
		}
	}
}
