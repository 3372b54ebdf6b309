/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import thunderheadeng.Intl;

/** A warning with what happened and the action taken about it. */
public class Warning implements IWarning
{
	private static final int INFO_WARNING = 0;
	private static final int INFO_ACTION = 1;

	private final String d_warning;
	private final String d_actionTaken;

	public Warning(String warning, String actionTaken)
	{
		d_warning = warning;
		d_actionTaken = actionTaken;
	}

	/** The info types of a warning report's columns. */
	public static int[] getWarningInfoTypes()
	{
		return new int[]{INFO_WARNING, INFO_ACTION};
	}

	/** The column headers, matching getWarningInfoTypes. */
	public static String[] getWarningInfoDescriptions()
	{
		return new String[]{Intl.intl("Warning"), Intl.intl("Action Taken")};
	}

	@Override
	public String getInfo(int infoType)
	{
		return infoType == INFO_WARNING ? d_warning : infoType == INFO_ACTION ? d_actionTaken : "";
	}
}
