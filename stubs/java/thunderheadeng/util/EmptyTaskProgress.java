/*
 * Replacement for the maker's library, written from the project's calls: a progress that nothing
 * reads and that is never cancelled.
 */
package thunderheadeng.util;

public class EmptyTaskProgress implements ITaskProgress
{
	public static final EmptyTaskProgress INSTANCE = new EmptyTaskProgress();

	@Override
	public void check()
	{
	}

	@Override
	public void incrementAndCheck()
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void reset(int curr, int max)
	{
	}

	@Override
	public void setMessage(String message)
	{
	}

	@Override
	public SplitProgress split(int parts)
	{
		return new TaskProgress().split(parts);
	}
}
