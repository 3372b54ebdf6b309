package inferno.sim.output;

import inferno.io.CSVWriter;
import inferno.sim.output.WriterIntl.IColHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the five header rows of a results CSV. Each column gives, top to bottom: what it holds
 * (e.g. "Occupant Count"), the quantity ("Occupants"), its unit ("s" or empty), the results id of
 * the object it belongs to and that object's name (both empty for the totals). The first column's
 * description is the file version ("TeciVersion=1"); the data rows leave that column empty.
 */
public class HeaderWriterFiveRow
{
	private final List<String[]> d_cols;

	/** capacity: the expected number of columns. */
	public HeaderWriterFiveRow(int capacity)
	{
		d_cols = new ArrayList<>(capacity);
	}

	public void addCol(IColHeader header)
	{
		d_cols.add(new String[] { header.desc().fileStr, header.quantity().fileStr, header.unit().fileStr, "", "" });
	}

	public void addCol(IColHeader header, long resultsId, String name)
	{
		d_cols.add(new String[] { header.desc().fileStr, header.quantity().fileStr, header.unit().fileStr, Long.toString(resultsId), name });
	}

	public void flushTo(CSVWriter out)
	{
		for (int row = 0; row < 5; row++)
		{
			for (String[] col : d_cols)
				out.add(col[row]);
			out.nextRow();
		}
	}
}
