/*
 * Produces names made of a base name followed by a zero-padded counter, using a format string
 * rebuilt whenever the base name changes. nextName increments before formatting, so after
 * construction or reset() the first name uses index 1. readObject restores the base name and width
 * from the format string when the deserialized base name is null. asNameGenerator hands the
 * current state to a NameGenerator seeded with existing names.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

public class SequentialNameGen implements INameGenerator
{
	static final long serialVersionUID = 1L;
	
	private String d_baseName;
	private final int	d_minNumWidth;
	// just a helper for implementation
	private String d_formatStr;
	private int d_index = 0;

	public SequentialNameGen(String baseName, int minNumWidth)
	{
		d_minNumWidth = minNumWidth;
		setBaseName(baseName);
	}	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		if (d_baseName == null)
		{
			// For "Room%03d", the text between "%0" and the trailing "d" gives width 3 and the
			// prefix gives base "Room".
			int bnumix = d_formatStr.lastIndexOf("%0");
			assert bnumix != -1;
			int numWidth = Integer.parseInt(d_formatStr.substring(bnumix + 2, d_formatStr.length() - 1));
			String baseName = d_formatStr.substring(0, bnumix);

			try	{
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_baseName", baseName);
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_minNumWidth", Integer.valueOf(numWidth));
			}
			catch (Throwable t)	{ assert false; t.printStackTrace(); }
		}
	}

	@Override
	public <T> NameGenerator asNameGenerator(Collection<T> objs, Function<T,String> getName) {
		// Continues from the current index and registers the given objects' names.
		NameGenerator result = new NameGenerator(d_baseName, d_baseName, getCurrentName(), d_minNumWidth, d_index, false);
		result.registerNames(theUtil.map(objs, getName));
		return result;
	}

	public String getBaseName()	{
		return d_baseName;
	}

	public void setBaseName(String baseName) {
		if (baseName.equals(d_baseName))
			return;

		d_baseName = baseName;
		// Percent signs are doubled so the base stays literal; base "Room" with width 3 gives
		// "Room%03d", so the first name is "Room001".
		d_formatStr = baseName.replace("%", "%%") + "%0" + d_minNumWidth + "d";
	}

	public int getMinNumWidth()	{
		return d_minNumWidth;
	}

	@Override
	public String nextName() {
		d_index++;
		return getCurrentName();
	}

	@Override
	public String getCurrentName() {
		return String.format(d_formatStr, Integer.valueOf(d_index));
	}

	@Override
	public void reset()	{
		d_index = 0;
	}
}
