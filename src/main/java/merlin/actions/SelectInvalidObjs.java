/*
 * Narrows the selection to objects, the selected ones and their descendants, that carry an error
 * of one level. Two instances exist, one for critical errors and one for moderate ones. Each is
 * enabled whenever any object is selected. run filters the flattened selection against the error
 * list held by the application and replaces the selection with the result.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Commands that select, among the selected objects and their descendants, those with errors of a
 * level: critical errors, or moderate ones (warnings).
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL), Intl.intl("Select Objects with Errors,-,Select the objects that have critical errors"));
	public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE), Intl.intl("Select Objects with Warnings,-,Select the objects that have warnings"));

	/**
	 * Errors are matched by equality with this level, so the critical command skips objects that
	 * have only warnings, and the moderate command skips objects that have only critical errors.
	 */
	private final SimError.Level d_level;

	public SelectInvalidObjs(SimError.Level level)
	{
		d_level = level;
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		// Enabled by any selected object, not just ones with errors; the check for errors happens
		// only in run.
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Errors come from app.getErrors() rather than from the model; an object qualifies once
		// any one of its errors has this level.
		Collection<IMerlinObj> invalid = MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), IMerlinObj.class,
				obj -> app.getErrors().getErrors(obj).stream().anyMatch(e -> e.level == d_level));
		ClearSelection.setSelection(md, Intl.intl("Select Invalid Objects"), invalid);
	}
}
