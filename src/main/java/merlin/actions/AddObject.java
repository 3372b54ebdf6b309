package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * Adds objects to a group of the model, recording for undo the steps that take them out again.
 */
public class AddObject
{
	public static void add(MerlinData md, Composite<?> parent, int index, IMerlinObj obj)
	{
		add(md, parent, index, List.of(obj));
	}

	public static void add(MerlinData md, Composite<?> parent, int index, IMerlinObj[] objs)
	{
		add(md, parent, index, Arrays.asList(objs));
	}

	/** Inserts the objects, in order, at the index of the group's children. */
	public static void add(MerlinData md, Composite<?> parent, int index, Collection<? extends IMerlinObj> objs)
	{
		try (var undo = Undo.begin(md, Intl.intl("Add")))
		{
			for (IMerlinObj obj : objs)
				Undo.insertEntry(md, new Undo.RemoveOp(parent, obj));
			parent.insert(objs, Math.min(index, parent.getChildren().size()));
		}
	}

	/** Appends the objects to the group and, when select is set, makes them the selection. */
	public static void add(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> objs, boolean select)
	{
		try (var undo = Undo.begin(md, Intl.intl("Add")))
		{
			add(md, parent, parent.getChildren().size(), objs);
			if (select)
			{
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(objs);
			}
		}
	}
}
