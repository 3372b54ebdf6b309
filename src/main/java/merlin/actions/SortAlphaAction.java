package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that sorts the members of the selected groups by name, groups first.
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("Sort Alphabetically,-,Sort the members of the selected groups by name"));

	public SortAlphaAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		// Floors are kept in order of elevation, so they are not sorted by name.
		setEnabled(!md.selection.isEmpty() && md.selection.isExclusive(Composite.class) && !md.selection.contains(FloorComposite.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Sort Alphabetically"));
			for (Object sel : md.selection.getSelected(Composite.class))
			{
				Composite<?> group = (Composite<?>)sel;
				List<IMerlinObj> oldOrder = new ArrayList<>(group.getMembers());
				List<IMerlinObj> newOrder = new ArrayList<>(oldOrder);
				// Groups stay ahead of the other members; within each kind, natural name order.
				newOrder.sort((a, b) -> a.isComposite() != b.isComposite() ? (a.isComposite() ? -1 : 1)
						: MerlinUtil.sortByName(MerlinUtil::getName).compare(a, b));
				if (!newOrder.equals(oldOrder))
					Undo.insertEntry(md, new ReorderGroupOp(group, oldOrder, newOrder).perform());
			}
			Undo.end(md);
		}
	}
}
