package merlin.actions;

import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Command that empties the selection; also sets the selection, with undo, for the other select
 * commands.
 */
public class ClearSelection extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl.intl("Clear Selection,ESCAPE,Deselect all objects"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if (!md.selection.isEmpty())
			setSelection(md, Intl.intl("Clear Selection"), List.of());
	}

	/** Makes the objects the selection as one undoable change. */
	static void setSelection(MerlinData md, String undoName, Collection<?> objs)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(objs);
			Undo.end(md);
		}
	}
}
