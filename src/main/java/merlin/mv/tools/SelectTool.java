/*
 * Selects what lies under the pointer on a left-button press. The change runs as one undoable op
 * under the data's write lock.
 */
package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.navtools.AToolFunction;

/**
 * The Select/Edit tool: a click selects what lies under the pointer (nothing clears the
 * selection); with Ctrl, it is added to or taken out of the selection.
 */
public class SelectTool extends MerlinTool<MerlinProps>
{
	public SelectTool(ModelView mv)
	{
		super(mv, new Func());
		setProps(new MerlinProps());
	}

	private static class Func extends AToolFunction<SelectTool>
	{
		@Override
		public void mousePressed(SelectTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// The best snap's object, or null when the pick found nothing.
			Object hit = tool.getP0().snaps.isEmpty() ? null : tool.getP0().snaps.get(0).isectObj;
			boolean toggle = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
			MerlinData md = tool.getModelView().getData();
			// The op records the current selection for undo before changing it, so undo restores
			// the earlier selection.
			UIHook.run(e.getComponent(), "SelectTool.select", new MerlinOpImpl((app, data) -> {
				try (MerlinData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(md, merlin.Intl.intl("Select"));
					Undo.insertUndoEntry_restoreSelection(md);
					// A plain click replaces the selection, and a click on empty space clears it.
					// With Ctrl the hit is toggled in or out, and Ctrl on empty space leaves the
					// selection unchanged.
					if (!toggle)
						md.selection.set(hit == null ? new Object[0] : new Object[] { hit });
					else if (hit != null && md.selection.isSelected(hit))
						md.selection.deselect(hit);
					else if (hit != null)
						md.selection.select(hit);
					Undo.end(md);
				}
			}), 4);
		}
	}
}
