/*
 * Replacement for the maker's library, written from the project's calls: takes a semaphore's
 * permit if it is free, and gives it back when closed.
 */
package thunderheadeng.util;

import java.util.concurrent.Semaphore;

public class SemaphoreLock implements AutoCloseable
{
	private final Semaphore d_lock;
	private boolean d_held;

	public SemaphoreLock(Semaphore lock)
	{
		d_lock = lock;
		d_held = lock.tryAcquire();
	}

	/** Whether the permit was taken. */
	public boolean isValid()
	{
		return d_held;
	}

	@Override
	public void close()
	{
		if (d_held)
			d_lock.release();
		d_held = false;
	}

	/**
	 * Runs the task holding the semaphore's permit, or just runs it when there is no semaphore.
	 * While the permit is taken (its holder, on the same event thread, is filling the control the
	 * task would commit), the task is skipped, as a SemaphoreLock that is not valid skips it.
	 */
	public static void whileHeld(Semaphore lock, Runnable task)
	{
		if (lock == null)
		{
			task.run();
			return;
		}
		if (!lock.tryAcquire())
			return;
		try
		{
			task.run();
		}
		finally
		{
			lock.release();
		}
	}
}
