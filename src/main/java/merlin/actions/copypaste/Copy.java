package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that copies the selected objects to the program's object clipboard: copies taken now,
 * with the groups they came from, for Paste.
 */
public class Copy extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy,ctrl C,Copy the selected objects"));

	/** A copied object and the group its original was in. */
	record Entry(IMerlinObj copy, Object parent) {}

	/** The clipboard; replaced as a whole by each copy. */
	static volatile List<Entry> s_clipboard = List.of();

	public Copy()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!getCopyable(MerlinApp.getAppData()).isEmpty());
	}

	/** The selected objects, leaving out the model's top groups and objects inside other selected ones. */
	static List<IMerlinObj> getCopyable(MerlinData md)
	{
		Collection<IMerlinObj> selected = md.selection.getSelected(IMerlinObj.class);
		Collection<? extends IMerlinObj> roots = md.getChildren();
		List<IMerlinObj> objs = new ArrayList<>();
		for (IMerlinObj obj : selected)
		{
			if (roots.contains(obj) || md.hierarchy.getParent(obj) == null)
				continue;
			if (selected.stream().noneMatch(other -> md.hierarchy.isDescendent(other, obj)))
				objs.add(obj);
		}
		return objs;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		List<Entry> entries = new ArrayList<>();
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			for (IMerlinObj obj : getCopyable(md))
				entries.add(new Entry((IMerlinObj)obj.clone(), md.hierarchy.getParent(obj)));
		}
		s_clipboard = List.copyOf(entries);
		Paste.s_instance.update(null);
	}
}
