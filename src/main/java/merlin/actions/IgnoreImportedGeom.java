/*
 * Toggles whether the imported geometry in the selection, searched through nested selections, is
 * left out of model generation, as one undoable step under the write lock.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that leaves the selected imported geometry out of model generation, or, when all of it
 * is left out already, takes it back in.
 */
public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("Ignore in Model Generation,-,Leave the selected imported geometry out of model generation (or take it back in)"));

	public IgnoreImportedGeom()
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
			Collection<ImportedGeom> geoms = md.selection.flatten(ImportedGeom.class);
			// Only when every geom is already ignored do they all go back to automatic; a mix,
			// such as two ignored out of three, sets all three to ignored.
			ImportType type = geoms.stream().allMatch(ImportedGeom::isIgnoredInModelGeneration) ? ImportType.AUTOMATIC : ImportType.IGNORED;
			Undo.begin(Intl.intl("Ignore in Model Generation"));
			// The import type of every geom is recorded before the loop changes any, so undo can
			// put back each one's own type.
			Undo.insertUndoEntry_propRestore(md, geoms, ImportedGeom.PROP_IMPORTED_TYPE);
			for (ImportedGeom geom : geoms)
				geom.setImportType(type);
			Undo.end(md);
		}
	}
}
