/*
 * Replaces each selected imported geometry with a new obstruction of the same name, which displays
 * that geometry and links it to its search shape, in one undoable step. The obstructions are built
 * before the undo entry opens. The selection is then saved and cleared, the geometry removed and
 * the obstructions added to the obstructions group.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that turns the selected imported geometry into obstructions: each obstruction shows the
 * geometry and takes its shape (footprint) from it; the imported geometry is removed.
 */
public class ConvertToBlockage extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ConvertToBlockage(), Intl.intl("Convert to Obstruction,-,Turn the selected imported geometry into obstructions"));

	public ConvertToBlockage()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The geometry is collected into a list before the selection is cleared and the
			// objects are removed.
			List<ImportedGeom> geoms = new ArrayList<>(md.selection.flatten(ImportedGeom.class));
			List<EgressBlockage> blockages = new ArrayList<>();
			for (ImportedGeom geom : geoms)
			{
				EgressBlockage blkg = new EgressBlockage(geom.getName());
				blkg.set(EgressBlockage.DISPLAY_TYPE, EgressBlockage.DisplayType.CAD_GEOM);
				blkg.set(EgressBlockage.CAD_GEOM, geom.getDisplayGeom());
				blkg.set(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, true);
				blockages.add(blkg);
			}
			Undo.begin(Intl.intl("Convert to Obstruction"));
			// Saving the selection before clearing it lets undo restore it, and clearing before
			// removal keeps no removed object selected.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.clear();
			Delete.taskRemoveAll(md, geoms);
			AddObject.add(md, md.blockages, blockages, true);
			Undo.end(md);
		}
	}
}
