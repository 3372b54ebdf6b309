/*
 * Menu action that simplifies the meshes of imported geometry. Depending on the context flag, it
 * works on every imported geometry in the scene or only on the selected ones. Each instance keeps
 * its enabled state current, listening either to selection events through SelectionObserver or to
 * all model events. run asks for parameters, simplifies while holding the write lock and shows the
 * results. When anything changed, it replaces the geometry in one undo step and selects the
 * changed objects.
 */
package merlin.actions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.gui.dialogs.SimplifyGeometryDialog;
import thunderheadeng.gui.dialogs.SimplifyGeometryResultsDialog;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class SimplifyGeomAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK_SIMPLIFY_GEOM = new UIHook(new SimplifyGeomAction(false),
			Intl.intl("Simplify Imported Geometry...,-,Simplifies the mesh for all imported geometry,Simplifies the mesh for all imported geometry"));
	public static final UIHook UI_HOOK_SIMPLIFY_GEOM_CONTEXT = new UIHook(new SimplifyGeomAction(true),
			Intl.intl("Simplify Selected Imported Geometry...,-,Simplifies the mesh for selected imported geometry,Simplifies the mesh for selected imported geometry"));

	/**
	 * Static, so settings accepted in the dialog are shared by both hooks and offered as the
	 * defaults next time; a cancelled dialog leaves them unchanged.
	 */
	private static SharedGeomSimplifier.Params d_opts = SharedGeomSimplifier.Params.getDefault();
	private final boolean d_context;

	public SimplifyGeomAction(boolean context)
	{
		d_context = context;
		MerlinData md = MerlinApp.getAppData();
		if (d_context)
		{
			SelectionObserver.add(this, ImportedGeom.class);
		}
		else
		{
			md.getEvents().addObserver(this);
		}
		// Sets the enabled state once at construction instead of waiting for the first event.
		updateEnabled(md);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		if (d_context)
		{
			updateEnabled(md);
		}
		else
		{
			// The scene-wide action rechecks only when an event touches ImportedGeom. The context
			// action is called by SelectionObserver only for selection-type events, so it always
			// rechecks.
			if (events.isAffected(ImportedGeom.class))
			{
				updateEnabled(md);
			}
		}
	}

	private void updateEnabled(MerlinData md)
	{
		setEnabled(!getAffectedObjs(md).isEmpty());
	}

	/**
	 * The context action takes the imported geometry found in the selection; the scene-wide action
	 * takes it from all deep members of the scene geometry.
	 */
	private Collection<IMerlinObj> getAffectedObjs(MerlinData md)
	{
		Predicate<IMerlinObj> isGeom = (obj) -> obj instanceof ImportedGeom;
		if (d_context)
		{
			return md.selection.flatten(IMerlinObj.class, isGeom);
		}
		else
		{
			return theUtil.filter(md.sceneGeom.getDeepMembers(), IMerlinObj.class, isGeom);
		}
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md)
	{
		// Prompt for simplification settings
		SimplifyGeometryDialog dlg = new SimplifyGeometryDialog(app.getMainFrame(), d_opts);
		if (dlg.doModal() != 1) return;
		d_opts = dlg.getParams();

		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// Run simplification on scene objects
			Collection<IMerlinObj> geomObjects = getAffectedObjs(md);
			// Objects that are not ImportedGeom map to null and are filtered out, and each input
			// is paired with an identity transform.
			Collection<SharedGeomSimplifier.InputGeom> geomNodes = geomObjects.stream()
					.map((obj) ->
					{
						if (obj instanceof ImportedGeom geom)
						{
							return new SharedGeomSimplifier.InputGeom(geom, geom.getGeom(), geom.getDisplayProps(), IdentityXform.INSTANCE);
						}
						return null;
					})
					.filter(Objects::nonNull).toList();
			SharedGeomSimplifier.SimplifyGeometryResults results = SharedGeomSimplifier.simplifyAll(geomNodes, d_opts);

			SimplifyGeometryResultsDialog.showSimplifyResults(app.getMainFrame(), results);

			// If we simplified anything, replace the simplified geometries
			if (!results.wasSimplified()) return;

			// The results dialog has already been shown, and the undo session opens only when
			// something was simplified, so a run that changes nothing leaves no undo entry.
			try (UndoFramework.UndoSession undo = Undo.begin(md, Intl.intl("Simplify Imported Geometry")))
			{
				Set<IMerlinObj> toSelect = new IdentityHashSet<>();
				for (Map.Entry<SharedGeomSimplifier.InputGeom, SharedGeomSimplifier.OutputGeom> entry : results.simplifiedGeoms().entrySet())
				{
					Object obj = entry.getKey().obj();
					if (obj instanceof ImportedGeom geom)
					{
						// Records the geometry and display props before setDisplayGeom replaces
						// them, so a single undo restores both.
						undo.insertUndoEntry_propRestore(geom, List.of(ImportedGeom.PROP_GEOM, ImportedGeom.PROP_DISPLAY_PROPS));
						geom.setDisplayGeom(new DisplayGeom(entry.getValue().node(), entry.getValue().props()));
						toSelect.add(geom);
					}
				}

				// Restore only the geometries we modified as the selection
				Undo.insertUndoEntry_restoreSelection(md);
				// The old selection is recorded for undo and then replaced by exactly the
				// geometries that were modified.
				md.selection.set(toSelect);
			}
		}
	}
}
