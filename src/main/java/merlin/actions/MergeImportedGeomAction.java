/*
 * Joins several imported geometries into the first: each geometry is flattened into a part, the
 * parts go under one new node with an identity transform and no geometry of its own, and that node
 * becomes the first object's display geometry while the others are deleted. Building happens
 * before the write lock is taken; the changes then form one undo step. The command is enabled only
 * when the flattened selection holds two or more imported geometries.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that joins the selected imported geometry into one object (the first selected), keeping
 * each part's colors and materials.
 */
public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(), Intl.intl("Merge Imported Geometry,-,Join the selected imported geometry into one object"));

	public MergeImportedGeomAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.flatten(ImportedGeom.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		merge(md, new ArrayList<>(md.selection.flatten(ImportedGeom.class)));
	}

	/** Merges the others into the first, with undo; the others are removed. */
	static ImportedGeom merge(MerlinData md, List<ImportedGeom> geoms)
	{
		// The list must not be empty; the first entry survives and, with only one entry, is simply
		// rebuilt from its own geometry.
		ImportedGeom target = geoms.get(0);
		List<IGeomNode> parts = new ArrayList<>();
		PropsBuilder props = new PropsBuilder();
		for (ImportedGeom geom : geoms)
		{
			IGeomNode node = geom.getGeom().flatten();
			parts.add(node);
			// Each part's display props go in with its primitive count, in the same order as the
			// parts list.
			props.add(geom.getDisplayProps(), node.getNumPrims(7));
		}
		IGeomNode merged = GeomNodeUtil.newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.newElements(), parts).flatten();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Merge Imported Geometry"));
			Undo.insertUndoEntry_propRestore(md, target, ImportedGeom.PROP_GEOM);
			Undo.insertUndoEntry_propRestore(md, target, ImportedGeom.PROP_DISPLAY_PROPS);
			// Recorded before the selection changes below, so undo brings back the earlier
			// selection.
			Undo.insertUndoEntry_restoreSelection(md);
			target.setDisplayGeom(new DisplayGeom(merged, props.finalizeProps()));
			md.selection.set(target);
			Delete.taskRemoveAll(md, geoms.subList(1, geoms.size()));
			Undo.end(md);
		}
		return target;
	}
}
