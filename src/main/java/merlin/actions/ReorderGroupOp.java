package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Undo step that puts the members of a group into a given order. Performing it returns the step
 * that brings back the order the group had.
 */
public class ReorderGroupOp implements UndoFramework.UndoOp
{
	private final Composite<?> d_group;
	private final List<IMerlinObj> d_oldOrder;
	private final List<IMerlinObj> d_newOrder;

	public ReorderGroupOp(Composite<?> group, List<? extends IMerlinObj> oldOrder, List<? extends IMerlinObj> newOrder)
	{
		d_group = group;
		d_oldOrder = new ArrayList<>(oldOrder);
		d_newOrder = new ArrayList<>(newOrder);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public UndoFramework.UndoOp perform()
	{
		((Composite)d_group).reorder(d_newOrder);
		return new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
	}

	@Override
	public boolean isMajor()
	{
		return true;
	}
}
