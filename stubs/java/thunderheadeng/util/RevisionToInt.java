/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

/**
 * Splits a revision string "yyyy.n.build" (e.g. "2026.2.0715") into its year and release number.
 */
public class RevisionToInt
{
	/** The year of the release. */
	public final int yyyy;
	/** The release number within the year. */
	public final int n;

	public RevisionToInt(String revision)
	{
		String[] parts = revision.trim().split("\\.");
		yyyy = Integer.parseInt(parts[0]);
		n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	}
}
