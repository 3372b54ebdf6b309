package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/**
 * Names occupants with a base and a zero-padded counter, e.g. base "" and width 5 give "00001",
 * "00002"...
 */
public class SeqOccNameGen implements IOccNameGen
{
	private static final long serialVersionUID = 1L;

	private final String d_baseName;
	private final int d_minNumWidth;
	private int d_index = 0;

	public SeqOccNameGen(String baseName, int minNumWidth)
	{
		d_baseName = baseName;
		d_minNumWidth = minNumWidth;
	}

	@Override
	public String nextName(boolean peek)
	{
		int index = d_index + 1;
		if (!peek) d_index = index;
		return String.format("%s%0" + d_minNumWidth + "d", d_baseName, index);
	}

	@Override
	public void reset()
	{
		d_index = 0;
	}
}
