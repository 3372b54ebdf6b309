package inferno.sim.output;

import java.util.ArrayList;
import java.util.List;

/**
 * A text table for the summary: rows of cells, printed tab-separated with each cell padded to
 * the width of its column, so the columns line up both in a text viewer and in a spreadsheet.
 */
public class TsvOutput
{
	private final List<String[]> d_rows = new ArrayList<>();

	public void addRow(String[] row)
	{
		d_rows.add(row);
	}

	@Override
	public String toString()
	{
		List<Integer> widths = new ArrayList<>();
		for (String[] row : d_rows)
			for (int i = 0; i < row.length; i++)
			{
				int w = row[i] != null ? row[i].length() : 0;
				if (i == widths.size())
					widths.add(w);
				else if (w > widths.get(i))
					widths.set(i, w);
			}
		StringBuilder sb = new StringBuilder();
		for (String[] row : d_rows)
		{
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.length; i++)
			{
				if (i > 0)
					line.append('\t');
				String cell = row[i] != null ? row[i] : "";
				line.append(cell);
				if (i < row.length - 1)
					line.append(" ".repeat(widths.get(i) - cell.length()));
			}
			sb.append(line).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
