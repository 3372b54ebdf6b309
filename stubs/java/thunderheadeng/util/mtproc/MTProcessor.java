/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.mtproc;

/** Shared definitions of the multi-threaded processors. */
public final class MTProcessor
{
	/** How items are handed to the threads. */
	public enum Schedule
	{
		/** Each thread takes the next unprocessed item when it is free. */
		DYNAMIC
	}

	private MTProcessor() {}
}
