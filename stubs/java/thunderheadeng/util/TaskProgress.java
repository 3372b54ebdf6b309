/*
 * Replacement for the maker's library, written from the project's calls: the progress of a long
 * task as a fraction done and a message, which a progress dialog reads and may cancel.
 */
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

public class TaskProgress implements ITaskProgress
{
	private volatile boolean d_cancelled;
	private volatile String d_message = "";
	private volatile double d_fraction;
	private int d_curr, d_max;

	@Override
	public void check()
	{
		if (d_cancelled)
			throw new CancellationException();
	}

	@Override
	public synchronized void incrementAndCheck()
	{
		if (d_curr < d_max)
			d_curr++;
		d_fraction = d_max > 0 ? (double)d_curr / d_max : 0;
		check();
	}

	@Override
	public void reset()
	{
		reset(0, 0);
	}

	@Override
	public synchronized void reset(int curr, int max)
	{
		d_curr = curr;
		d_max = max;
		d_fraction = max > 0 ? (double)curr / max : 0;
	}

	public void setMax(int max)
	{
		reset(0, max);
	}

	@Override
	public void setMessage(String message)
	{
		d_message = message;
	}

	@Override
	public SplitProgress split(int parts)
	{
		return new SplitProgress(this, d_fraction, 1.0, parts);
	}

	/** Asks the task to stop; its next check throws. */
	public void cancel()
	{
		d_cancelled = true;
	}

	public String getMessage()
	{
		return d_message;
	}

	/** The fraction of the task done, from 0 to 1. */
	public double getFraction()
	{
		return d_fraction;
	}

	void setFraction(double fraction)
	{
		d_fraction = Math.max(d_fraction, Math.min(1, fraction));
	}
}
