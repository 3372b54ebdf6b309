/*
 * Replacement for the maker's library, written from the project's calls: a part of a task's
 * progress, divided into parts of its own. The steps reported to it fill its current part;
 * incrementParent moves on to the next part. Closing it completes its range.
 */
package thunderheadeng.util;

import java.util.function.BiFunction;

public class SplitProgress implements ITaskProgress, AutoCloseable
{
	private final TaskProgress d_root;
	private final double d_lo, d_hi;
	private final int d_parts;
	private int d_part;
	private int d_curr, d_max;
	private BiFunction<Integer, Integer, String> d_parentMessage;

	SplitProgress(TaskProgress root, double lo, double hi, int parts)
	{
		d_root = root;
		d_lo = lo;
		d_hi = hi;
		d_parts = Math.max(parts, 1);
	}

	private double partLo()
	{
		return d_lo + (d_hi - d_lo) * Math.min(d_part, d_parts) / d_parts;
	}

	private double partHi()
	{
		return d_lo + (d_hi - d_lo) * Math.min(d_part + 1, d_parts) / d_parts;
	}

	@Override
	public void check()
	{
		d_root.check();
	}

	@Override
	public void incrementAndCheck()
	{
		if (d_curr < d_max)
			d_curr++;
		d_root.setFraction(partLo() + (partHi() - partLo()) * (d_max > 0 ? (double)d_curr / d_max : 0));
		check();
	}

	@Override
	public void reset()
	{
		reset(0, 0);
	}

	@Override
	public void reset(int curr, int max)
	{
		d_curr = curr;
		d_max = max;
	}

	@Override
	public void setMessage(String message)
	{
		d_root.setMessage(message);
	}

	/** Moves on to the next part, and shows the parent message for it. */
	public void incrementParent()
	{
		d_part = Math.min(d_part + 1, d_parts);
		reset();
		d_root.setFraction(partLo());
		if (d_parentMessage != null)
			d_root.setMessage(d_parentMessage.apply(d_part, d_parts));
	}

	/** The message of the parts, made from the current part and the number of parts. */
	public void setParentMessage(BiFunction<Integer, Integer, String> message)
	{
		d_parentMessage = message;
		d_root.setMessage(message.apply(d_part, d_parts));
	}

	/** Divides the current part into the given number of parts. */
	@Override
	public SplitProgress split(int parts)
	{
		return new SplitProgress(d_root, partLo(), partHi(), parts);
	}

	@Override
	public void close()
	{
		d_root.setFraction(d_hi);
	}
}
