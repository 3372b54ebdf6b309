/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The warnings gathered by a job, with the layout of the table that shows them: column i shows
 * info type infoTypes[i] under the header infoDescriptions[i].
 */
public class WarningReport<W extends IWarning>
{
	private final Class<W> d_type;
	private final int[] d_infoTypes;
	private final String[] d_infoDescriptions;
	private final int d_sortColumn;
	private final List<W> d_warnings = new ArrayList<>();

	public WarningReport(Class<W> type, int[] infoTypes, String[] infoDescriptions, int sortColumn)
	{
		d_type = type;
		d_infoTypes = infoTypes;
		d_infoDescriptions = infoDescriptions;
		d_sortColumn = sortColumn;
	}

	public void addWarning(W warning)
	{
		d_warnings.add(d_type.cast(warning));
	}

	public List<W> getWarnings()
	{
		return Collections.unmodifiableList(d_warnings);
	}

	public int[] getInfoTypes()
	{
		return d_infoTypes;
	}

	public String[] getInfoDescriptions()
	{
		return d_infoDescriptions;
	}

	/** The column the rows are first sorted by. */
	public int getSortColumn()
	{
		return d_sortColumn;
	}
}
