package inferno.sim.output;

/**
 * Column headers of the output files. A header keeps the text that is written to the files, which
 * stays the same in every language, so the files can be read back by their headers.
 */
public class WriterIntl
{
	/** The text of one header cell; fileStr is what the file holds. */
	public static class ColHeaderString
	{
		public final String fileStr;

		public ColHeaderString(String fileStr)
		{
			this.fileStr = fileStr;
		}

		@Override
		public String toString()
		{
			return fileStr;
		}
	}

	/** A column: what it holds, the quantity and its unit (the last two may be empty). */
	public static interface IColHeader
	{
		ColHeaderString desc();

		ColHeaderString quantity();

		ColHeaderString unit();
	}

	/** Marks a header text. */
	public static ColHeaderString intl(String str)
	{
		return new ColHeaderString(str);
	}
}
