package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.gui.NewGroupDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds a named group under a group the user picks: from the main menu any group of
 * the model, from the context menu the selected group.
 */
public class NewGroup extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false), Intl.intl("New Group...,-,Add a group node to the model"));
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true), Intl.intl("New Group...,-,Add a group node under the selected group"));

	private final boolean d_context;

	public NewGroup(boolean context)
	{
		d_context = context;
		if (d_context)
		{
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		setEnabled(md.selection.isSingleExclusive(Composite.class)
				&& ((Composite<?>)md.selection.getSelected(Composite.class).iterator().next()).canAddGroup());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (d_context)
		{
			Composite<?> parent = (Composite<?>)md.selection.getSelected(Composite.class).iterator().next();
			addNewGroup(app, md, List.of(parent), parent);
			return;
		}
		// Every group that can hold groups, with the floors standing in for their container.
		List<Composite<?>> roots = new ArrayList<>();
		for (IMerlinObj root : md.getChildren())
		{
			if (root instanceof FloorComposite floors)
				for (Composite<?> floor : floors.getMembers())
					roots.add(floor);
			else if (root instanceof Composite<?> group && group.canAddGroup())
				roots.add(group);
		}
		addNewGroup(app, md, roots, null);
	}

	/**
	 * Asks for the parent (among the roots and their groups, the initial one preselected) and the
	 * name, then adds the group and selects it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addNewGroup(MerlinApp app, MerlinData md, List<? extends Composite> roots, Composite initial)
	{
		String defName = initial != null ? initial.getNewGroupName() : Intl.intl("Group Node");
		NewGroupDlg<Composite> dlg = new NewGroupDlg<Composite>(app.getActiveFrame(), md, roots, initial, Composite.class,
				group -> group.canAddGroup(), defName);
		if (dlg.doModal() == 1 && dlg.getParentGroup() != null)
			addGroup(md, dlg.getParentGroup(), dlg.getNewGroupName());
	}

	/** Adds a group of the name under the parent, with undo, and selects it. */
	static Composite<?> addGroup(MerlinData md, Composite<?> parent, String name)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Composite<?> group = parent.newGroup(name);
			Undo.begin(Intl.intl("New Group"));
			AddObject.add(md, parent, List.of(group), true);
			Undo.end(md);
			return group;
		}
	}
}
