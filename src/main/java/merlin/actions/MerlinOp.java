package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation of the program on its model. UIHook runs it on the event dispatch thread, where
 * the model may be written.
 */
public interface MerlinOp
{
	void run(MerlinApp app, MerlinData md);
}
