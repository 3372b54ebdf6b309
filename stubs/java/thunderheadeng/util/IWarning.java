/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.util;

/**
 * A warning shown as a row of a warning report: each column shows one kind of information,
 * identified by an int info type that the warning class defines.
 */
public interface IWarning
{
	/** The text of the given info type. */
	String getInfo(int infoType);
}
