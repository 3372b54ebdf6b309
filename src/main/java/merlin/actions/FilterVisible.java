package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that shows the selected objects and hides everything else.
 */
public class FilterVisible extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.intl("Show Only Selected,-,Hide every object except the selected ones"));

	public FilterVisible()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Show Only Selected"));
			// Everything is hidden first, so the selection (and its children) ends up visible.
			Visibility.setVisibility(md, md.selection.getSelected(IMerlinObj.class), md.getChildren(), true);
			Undo.end(md);
		}
	}
}
