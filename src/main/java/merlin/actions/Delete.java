package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Edit, Delete: removes objects from the model, with undo. Their members go with them, as do the
 * objects that lie inside them and the groups they leave empty that exist only for their members.
 * Where other objects refer to a deleted object, the reference is removed when it can be (the
 * user is asked first); where it cannot, the deletion is refused.
 */
public class Delete extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete,DELETE,Delete the selected objects"));

	public Delete()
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
		uiDelete(app, md, md.selection.getSelected(IMerlinObj.class), false);
	}

	/** What a deletion removes, the references it drops, and what stands in its way. */
	private static class Plan
	{
		final Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		final List<Dependency<MerlinData, ?, Object, Object>> dropped = new ArrayList<>();
		final Map<IMerlinObj, Set<Object>> blocking = new LinkedIdentityHashMap<>();
		final List<String> errors = new ArrayList<>();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Plan plan(MerlinData md, Collection<? extends IMerlinObj> sel)
	{
		Plan p = new Plan();
		for (IMerlinObj obj : sel)
		{
			Exception err = EntryPointFactory.get(obj).getDeletionErr(md, obj);
			if (err != null)
				p.errors.add(MerlinUtil.getName(obj) + ": " + err.getMessage());
			else
				addTree(p.objs, obj);
		}
		if (p.objs.isEmpty())
			return p;
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, MerlinDepSnapshot.ALL_SCENARIOS, List.of());
		deps.start(md, md.getChildren());
		boolean grown = true;
		while (grown)
		{
			grown = false;
			for (IMerlinObj obj : List.copyOf(p.objs))
			{
				for (Dependency dep : deps.getDependents(obj))
				{
					if (dep.link == DLink.CONTAINED_BY && dep.source instanceof IMerlinObj src && !p.objs.contains(src))
					{
						addTree(p.objs, src);
						grown = true;
					}
				}
				if (parentOf(md, obj) instanceof IMerlinObj group && !p.objs.contains(group)
						&& EntryPointFactory.get(group).isAutoDeleteGroup(md, group) && p.objs.containsAll(group.getChildren()))
				{
					p.objs.add(group);
					grown = true;
				}
			}
		}
		for (IMerlinObj obj : p.objs)
		{
			for (Dependency dep : deps.getDependents(obj))
			{
				if (dep.link == DLink.CONTAINED_BY || p.objs.contains(dep.source))
					continue;
				if (dep.supportsNullReplacement())
					p.dropped.add(dep);
				else
					p.blocking.computeIfAbsent(obj, o -> new LinkedIdentityHashSet<>()).add(dep.source);
			}
		}
		return p;
	}

	private static void addTree(Set<IMerlinObj> objs, IMerlinObj obj)
	{
		if (objs.add(obj) && obj.isComposite())
			for (IMerlinObj child : obj.getChildren())
				addTree(objs, child);
	}

	private static Object parentOf(MerlinData md, IMerlinObj obj)
	{
		Object parent = md.hierarchy.getParent(obj);
		return (parent == null && obj instanceof AMerlinObj aobj) ? aobj.getParent() : parent;
	}

	/** Drops the references and takes the topmost deleted objects out of their parents, recording undo. */
	private static void perform(MerlinData md, Plan p)
	{
		for (Dependency<MerlinData, ?, Object, Object> dep : p.dropped)
			dep.replaceDependency(md, dep.target, null);
		boolean undoable = true;
		for (IMerlinObj obj : p.objs)
		{
			Object parent = parentOf(md, obj);
			if (parent == null || p.objs.contains(parent))
				continue;
			undoable &= EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
			EntryPoint<Object> ep = EntryPointFactory.get(parent);
			int index = ep.indexOf(md, parent, obj);
			Undo.insertEntry(md, new UndoFramework.CustomOp(
					() -> ep.addAll(md, parent, List.of(obj), index >= 0 ? OptionalInt.of(index) : OptionalInt.empty()),
					() -> ep.removeAll(md, parent, List.of(obj))));
			ep.removeAll(md, parent, List.of(obj));
		}
		if (!undoable)
			Undo.insertEntry_breakChain(md);
	}

	/** Deletes the objects after asking the user (and confirming, if asked), as one undo entry. */
	public static void uiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> objs, boolean confirm)
	{
		Pair<Deletion.DelStatus, Runnable> result = startUiDelete(app, md, objs, confirm);
		if (result.v1 != Deletion.DelStatus.DELETED)
			return;
		try (MerlinData.WriteLock lock = md.lockWrite(); var undo = Undo.begin(md, Intl.intl("Delete")))
		{
			result.v2.run();
		}
	}

	/**
	 * Works out the deletion and asks the user about it. The returned step makes the deletion
	 * (to be run under the write lock, in an undo entry); it is null when the deletion is
	 * refused or cancelled.
	 */
	public static Pair<Deletion.DelStatus, Runnable> startUiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> objs, boolean confirm)
	{
		Component owner = app.getActiveFrame();
		Plan p = plan(md, objs);
		Pair<Deletion.DelStatus, Runnable> cancelled = new Pair<>(Deletion.DelStatus.CANCELLED, null);
		if (!p.errors.isEmpty())
		{
			JOptionPane.showMessageDialog(owner, String.join("\n", p.errors), Intl.intl("Cannot Delete"), JOptionPane.ERROR_MESSAGE);
			return cancelled;
		}
		if (p.objs.isEmpty())
			return cancelled;
		if (!p.blocking.isEmpty())
		{
			JOptionPane.showMessageDialog(owner, Intl.intl("These objects are used by other objects and cannot be deleted:") + "\n" + describe(p.blocking),
					Intl.intl("Cannot Delete"), JOptionPane.ERROR_MESSAGE);
			return cancelled;
		}
		if (!p.dropped.isEmpty())
		{
			Set<Object> sources = p.dropped.stream().map(d -> d.source).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
			String msg = String.format(Intl.intl("These objects refer to the deleted objects; the references will be removed:%n%s%nDelete anyway?"),
					sources.stream().map(MerlinUtil::getName).collect(Collectors.joining(", ")));
			if (JOptionPane.showConfirmDialog(owner, msg, Intl.intl("Delete"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return cancelled;
		}
		else if (confirm && JOptionPane.showConfirmDialog(owner, String.format(Intl.intl("Delete %d object(s)?"), p.objs.size()), Intl.intl("Delete"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			return cancelled;
		}
		return new Pair<>(Deletion.DelStatus.DELETED, () -> perform(md, p));
	}

	private static String describe(Map<IMerlinObj, Set<Object>> blocking)
	{
		return blocking.entrySet().stream()
				.map(e -> String.format(Intl.intl("%s (used by %s)"), MerlinUtil.getName(e.getKey()),
						e.getValue().stream().map(MerlinUtil::getName).collect(Collectors.joining(", "))))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Deletes without asking (the caller holds the write lock and has the undo entry open).
	 * References are removed where they can be when removeReferences is set; an object that may
	 * not be deleted, or a reference that stays, stops the deletion with an exception.
	 */
	public static void headlessDelete(MerlinData md, Set<? extends IMerlinObj> objs, boolean removeReferences)
	{
		Plan p = plan(md, objs);
		if (!p.errors.isEmpty())
			throw new IllegalStateException(String.join("\n", p.errors));
		if (!p.blocking.isEmpty() || (!removeReferences && !p.dropped.isEmpty()))
			throw new IllegalStateException(Intl.intl("These objects are used by other objects and cannot be deleted:") + "\n" + describe(p.blocking));
		perform(md, p);
	}

	/** Removes the objects as part of a larger change (lock and undo entry held by the caller), dropping references to them. */
	public static void taskRemoveAll(MerlinData md, List<? extends IMerlinObj> objs)
	{
		perform(md, plan(md, objs));
	}
}
