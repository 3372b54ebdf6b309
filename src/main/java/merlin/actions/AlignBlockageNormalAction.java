package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that turns the faces of the selected flat obstructions up, so that their shapes cut the
 * floors they lie on (a face turned down points away from the floor).
 */
public class AlignBlockageNormalAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AlignBlockageNormalAction(), Intl.intl("Align Obstruction Normals,-,Turn the faces of the selected flat obstructions up"));

	public AlignBlockageNormalAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	/** Obstructions with a shape of their own that has no height. */
	private static Collection<EgressBlockage> getFlat(MerlinData md)
	{
		return md.selection.flatten(EgressBlockage.class, b -> b.isSearchGeomSettable() && b.getSearchModel().getBoundingBox().getHeight() < 1e-6);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!getFlat(MerlinApp.getAppData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Align Obstruction Normals"));
			for (EgressBlockage blkg : getFlat(md))
			{
				Model model = blkg.getSearchModel().clone();
				if (!RoomUtil.ensureProperFaceOrient(model))
					continue;
				Undo.insertUndoEntry_restore(md, blkg);
				blkg.setSearchGeom(GeomNodeUtil.newNode(new EgressModelGeom(model)));
			}
			Undo.end(md);
		}
	}
}
