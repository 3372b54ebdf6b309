package inferno.io;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Writes comma-separated rows to a text stream, one cell at a time. The writer lives in the
 * writers that snapshots save, so it is serializable; the stream is not and is handed in again by
 * open after a snapshot is read.
 */
public class CSVWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private transient PrintStream d_out;
	private transient StringBuilder d_row;

	public void open(PrintStream out)
	{
		d_out = out;
		d_row = null;
	}

	/** Quotes a cell that holds a comma, a quote or a line break; quotes inside are doubled. */
	public static String escape(String str)
	{
		if (str == null)
			return "";
		if (str.indexOf(',') < 0 && str.indexOf('"') < 0 && str.indexOf('\n') < 0 && str.indexOf('\r') < 0)
			return str;
		return "\"" + str.replace("\"", "\"\"") + "\"";
	}

	private void cell(String text)
	{
		if (d_row == null)
			d_row = new StringBuilder();
		else
			d_row.append(',');
		d_row.append(text);
	}

	public void add(String str)
	{
		cell(escape(str));
	}

	public void add(int val)
	{
		cell(Integer.toString(val));
	}

	public void add(boolean val)
	{
		cell(Boolean.toString(val));
	}

	public void add(double val)
	{
		cell(Double.toString(val));
	}

	/** The value with the given number of decimals, e.g. 3.14159 with 2 gives 3.14. */
	public void add(double val, int decimals)
	{
		cell(String.format(Locale.ROOT, "%." + decimals + "f", val));
	}

	public void addEmpty()
	{
		cell("");
	}

	/** Ends the current row; a row with no cells is written as an empty line. */
	public void nextRow()
	{
		d_out.print(d_row != null ? d_row : "");
		d_out.print('\n');
		d_row = null;
	}

	public void flush()
	{
		d_out.flush();
	}

	/** Writes a row left unfinished and closes the stream. */
	public void close()
	{
		if (d_out == null)
			return;
		if (d_row != null)
			nextRow();
		d_out.close();
		d_out = null;
	}
}
