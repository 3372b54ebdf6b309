package merlin.actions;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Rename: gives the selected object a new name, with undo. A name that the object's type does not
 * allow, or that another object of a type with unique names already has, is refused.
 */
public class RenameAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("Rena&me...,F2,Rename the selected object"));

	public RenameAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		Set<IMerlinObj> sel = MerlinApp.getAppData().selection.getSelected(IMerlinObj.class);
		setEnabled(sel.size() == 1 && sel.iterator().next().isSetNameSupported());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMerlinObj> sel = md.selection.getSelected(IMerlinObj.class);
		if (sel.size() != 1)
			return;
		IMerlinObj obj = sel.iterator().next();
		String name = (String)JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Name:"), Intl.intl("Rename"),
				JOptionPane.PLAIN_MESSAGE, null, null, obj.getName());
		if (name == null)
			return;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			rename(md, app.getActiveFrame(), List.of(obj), name.trim());
		}
	}

	/**
	 * Gives the objects the name; returns whether all of them have it afterwards. The refusals
	 * are told to the user when an owner component is given.
	 */
	public static boolean rename(MerlinData md, Component owner, Collection<? extends IMerlinObj> objs, String name)
	{
		boolean all = true;
		try (var undo = Undo.begin(md, Intl.intl("Rename")))
		{
			for (IMerlinObj obj : objs)
			{
				if (name.equals(obj.getName()))
					continue;
				EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
				Predicate<String> valid = ep.getNameValidator(md, obj);
				EntryPoint.INameGroup group = ep.getUniqueNameGroup(md, obj);
				if (!obj.isSetNameSupported() || name.isEmpty() || (valid != null && !valid.test(name))
						|| (group != null && group.get(md).stream().anyMatch(o -> o != obj && o instanceof INamed n && name.equals(n.getName()))))
				{
					all = false;
					continue;
				}
				String old = obj.getName();
				Undo.insertEntry(md, new UndoFramework.CustomOp(() -> obj.setName(old), () -> obj.setName(name)));
				obj.setName(name);
			}
		}
		if (!all && owner != null)
			JOptionPane.showMessageDialog(owner, String.format(Intl.intl("The name \"%s\" is not allowed or already in use."), name),
					Intl.intl("Rename"), JOptionPane.WARNING_MESSAGE);
		return all;
	}
}
