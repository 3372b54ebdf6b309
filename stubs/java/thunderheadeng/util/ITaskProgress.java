/*
 * Replacement for the maker's library, written from the project's calls: the progress of a long
 * task, which the task reports and checks for cancellation (check throws the unchecked
 * java.util.concurrent.CancellationException once the task is cancelled).
 */
package thunderheadeng.util;

public interface ITaskProgress
{
	void check();

	/** Advances by one step, then checks. */
	void incrementAndCheck();

	/** Starts over with no steps. */
	void reset();

	/** Starts over at step curr of max. */
	void reset(int curr, int max);

	void setMessage(String message);

	/** A progress that divides what remains of this one into the given number of parts. */
	SplitProgress split(int parts);
}
