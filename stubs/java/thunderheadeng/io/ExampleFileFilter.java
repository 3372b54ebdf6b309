/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.io.File;
import java.io.FileFilter;

/** Accepts files with the given extension (without the dot, any case). */
public class ExampleFileFilter implements FileFilter
{
	private final String d_extension;

	public ExampleFileFilter(String extension)
	{
		d_extension = extension;
	}

	@Override
	public boolean accept(File file)
	{
		return FilenameManager.splitFilename(file.getName())[1].equalsIgnoreCase(d_extension);
	}
}
