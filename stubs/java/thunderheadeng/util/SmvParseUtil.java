/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/** Checks of the fire simulator's results index (.smv) files. */
public final class SmvParseUtil
{
	/** Keywords whose next line names a results file, relative to the .smv file's folder. */
	private static final Set<String> FILE_KEYWORDS = Set.of("SLCF", "SLCC", "SLCT", "BNDF", "BNDC", "BNDE", "PL3D", "ISOF", "PRT5", "SMOKF3D", "SMOKG3D");

	private SmvParseUtil() {}

	/**
	 * True when the file is a readable results index that describes at least one mesh (GRID) and
	 * every results file it names exists beside it.
	 */
	public static boolean isSmvValid(File smv)
	{
		if (smv == null || !smv.isFile() || !smv.canRead()) return false;
		File dir = smv.getAbsoluteFile().getParentFile();
		boolean hasGrid = false;
		try (BufferedReader in = Files.newBufferedReader(smv.toPath(), StandardCharsets.ISO_8859_1)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty() || Character.isWhitespace(line.charAt(0))) continue;
				String keyword = line.trim().split("\\s+")[0];
				if (keyword.equals("GRID")) hasGrid = true;
				if (FILE_KEYWORDS.contains(keyword)) {
					String name = in.readLine();
					if (name == null || name.isBlank() || !new File(dir, name.trim()).isFile()) return false;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return hasGrid;
	}
}
