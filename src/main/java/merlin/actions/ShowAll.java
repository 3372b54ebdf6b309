/*
 * Shows every object in the model in one undoable step, passing the model's children to
 * Visibility.setVisibility under the write lock.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Command that makes every object of the model visible.
 */
public class ShowAll extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show All,-,Show all objects"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Show All"));
			// Only the model's direct children are passed; the call shape matches Show.
			Visibility.setVisibility(md, md.getChildren(), Collections.emptyList(), false);
			Undo.end(md);
		}
	}
}
