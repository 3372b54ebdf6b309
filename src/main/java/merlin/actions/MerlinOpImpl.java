package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation given as a function of the application and its model.
 */
public class MerlinOpImpl implements MerlinOp
{
	private final BiConsumer<MerlinApp, MerlinData> d_work;

	public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> work)
	{
		d_work = work;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		d_work.accept(app, md);
	}
}
