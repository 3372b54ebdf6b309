package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds a behavior that sends occupants to any exit: from the main menu to the
 * behaviors, from the context menu to the selected group of behaviors.
 */
public class NewBehavior extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private static final String s_label = Intl.intl("New Behavior,-,Add a behavior");
	public static final UIHook MENU_HOOK = new UIHook(new NewBehavior(true), s_label, EntryPointFactory.behaviorIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewBehavior(false), s_label);

	private final boolean d_mainMenu;

	public NewBehavior(boolean mainMenu)
	{
		d_mainMenu = mainMenu;
		if (!d_mainMenu)
		{
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	/** The selected group of behaviors (the root or a group below it), or null. */
	private static Composite<?> getSelectedGroup(MerlinData md)
	{
		if (!md.selection.isSingleExclusive(Composite.class))
			return null;
		Composite<?> group = (Composite<?>)md.selection.getSelected(Composite.class).iterator().next();
		boolean inBehaviors = (group == md.behaviors) || (!(group instanceof Behavior) && md.hierarchy.isDescendent(md.behaviors, group));
		return inBehaviors ? group : null;
	}

	@Override
	public void update(Events events)
	{
		setEnabled(getSelectedGroup(MerlinApp.getAppData()) != null);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Composite<?> group = d_mainMenu ? null : getSelectedGroup(md);
			if (group == null)
				group = md.behaviors;
			Behavior behavior = new Behavior(md.behaviorNameGen.nextName());
			behavior.add(new GotoExits());
			Undo.begin(Intl.intl("New Behavior"));
			AddObject.add(md, group, java.util.List.of(behavior), true);
			Undo.end(md);
		}
	}
}
