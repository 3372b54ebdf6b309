/*
 * Drops the texture coordinates of every selected imported geometry in one undo step. The geometry
 * property of all of them is recorded first. Then each geometry's UV elements are replaced with
 * Elements.NO_UV, and the result goes through GeomUtil.finalizeTexCoords with the object's display
 * properties before being set back. The command is enabled only while the selection holds imported
 * geometry.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that drops the texture coordinates of the selected imported geometry; textured
 * materials are then mapped onto it by the default planar mapping.
 */
public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new RemoveImportedUVAction(), Intl.intl("Remove Texture Coordinates,-,Drop the texture coordinates of the selected imported geometry"));

	public RemoveImportedUVAction()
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
			Undo.begin(Intl.intl("Remove Texture Coordinates"));
			// Recorded before any geometry changes, so undo brings back each object's original
			// geometry.
			Undo.insertUndoEntry_propRestore(md, geoms, ImportedGeom.PROP_GEOM);
			for (ImportedGeom geom : geoms)
				geom.setGeom(GeomUtil.finalizeTexCoords(geom.getGeom().applyUVElements((set, channel, old) -> Elements.NO_UV), geom.getDisplayProps()));
			Undo.end(md);
		}
	}
}
