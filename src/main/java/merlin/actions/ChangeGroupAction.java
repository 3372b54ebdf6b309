/*
 * Moves the selected objects under another group within the same top-level branch of the model, as
 * one undo step. Both the enabled state and the dialog's choices come from getTargetGroups, which
 * runs again on each selection event and again when the command runs, so the list shown matches
 * the selection at that moment. moveToGroup then does the moves under one write lock and one undo
 * entry.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that moves the selected objects into another group of the same part of the model tree.
 */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change Group...,-,Move the selected objects into another group"));

	public ChangeGroupAction()
	{
		// Registering for selection events makes update run whenever the selection changes; the
		// call below sets the starting state.
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		// The command is disabled when nothing is selected or no group qualifies, for example when
		// the selection spans two top-level groups.
		setEnabled(!md.selection.isEmpty() && !getTargetGroups(md, md.selection.getSelected(IMerlinObj.class)).isEmpty());
	}

	/**
	 * The groups, in tree order, of the selected objects' common root that take every selected
	 * object and are neither selected nor inside a selected object.
	 */
	static List<Composite<?>> getTargetGroups(MerlinData md, Set<IMerlinObj> objs)
	{
		Composite<?> root = null;
		for (IMerlinObj obj : objs)
		{
			Composite<?> objRoot = getRoot(md, obj);
			// An object with no top-level ancestor, or with a different one from the objects
			// before it, empties the result, so a move is offered only within one branch.
			if (objRoot == null || (root != null && root != objRoot))
				return List.of();
			root = objRoot;
		}
		List<Composite<?>> groups = new ArrayList<>();
		// Root can still be null here only when objs is empty.
		if (root == null)
			return groups;
		List<Composite<?>> nodes = new ArrayList<>();
		nodes.add(root);
		// The root itself is a candidate, followed by every group beneath it; the cast requires
		// each deep node to be a Composite.
		for (Object node : root.getDeepNodes())
			nodes.add((Composite<?>)node);
		for (Composite<?> group : nodes)
		{
			// A group qualifies only if it is not selected itself, its filter accepts every
			// object, and the hierarchy check clears it for every object.
			boolean ok = !objs.contains(group);
			for (IMerlinObj obj : objs)
				ok &= group.getFilter().test(obj) && !md.hierarchy.isDescendent(obj, group);
			// The contains check keeps each group only once.
			if (ok && !groups.contains(group))
				groups.add(group);
		}
		return groups;
	}

	/** The top-level group of the model that holds the object. */
	private static Composite<?> getRoot(MerlinData md, IMerlinObj obj)
	{
		Collection<? extends IMerlinObj> roots = md.getChildren();
		for (Object o : md.hierarchy.getPath(obj))
		{
			// The path includes the object itself, so skipping it means a selected top-level group
			// finds no root, which disables the command.
			if (o != obj && roots.contains(o))
				return (Composite<?>)o;
		}
		return null;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMerlinObj> objs = md.selection.getSelected(IMerlinObj.class);
		List<Composite<?>> groups = getTargetGroups(md, objs);
		if (groups.isEmpty())
			return;
		JComboBox<String> combo = new JComboBox<>();
		for (Composite<?> group : groups)
			combo.addItem(MerlinUtil.getName(md, group, true));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), combo, Intl.intl("Change Group"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancelling, closing the dialog or leaving no item chosen leaves the model untouched.
		if (option != JOptionPane.OK_OPTION || combo.getSelectedIndex() < 0)
			return;
		// The combo items were added in the same order as groups, so the chosen index maps
		// straight back to its group.
		moveToGroup(md, objs, groups.get(combo.getSelectedIndex()));
	}

	/** Moves the objects into the group, with undo. */
	static void moveToGroup(MerlinData md, Collection<? extends IMerlinObj> objs, Composite<?> group)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Change Group"));
			for (IMerlinObj obj : objs)
			{
				// Objects already directly in the group are skipped, so nothing is moved for them.
				if (md.hierarchy.getParent(obj) != group)
					FloorSortActions.move(md, obj, group);
			}
			Undo.end(md);
		}
	}
}
