package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyUtil;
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
				// The shape is faces only (the obstruction takes no other): polygons wound about
				// their normals, the loops of faces turned down reversed.
				List<IGeom> faces = new ArrayList<>();
				boolean turned = false;
				for (Face face : blkg.getSearchModel().getFaces())
				{
					boolean down = face.plane.z < -1e-12;
					turned |= down;
					Point3d[][] loops = new Point3d[face.edgeLoops.size()][];
					for (int l = 0; l < loops.length; l++)
					{
						List<Point3d> loop = new ArrayList<>();
						for (EdgeUse eu : face.edgeLoops.get(l).edges)
							loop.add(new Point3d(eu.v1().loc));
						if (down)
							Collections.reverse(loop);
						loops[l] = loop.toArray(new Point3d[0]);
					}
					faces.add((IGeom)PolyUtil.newPoly(loops));
				}
				if (!turned)
					continue;
				Undo.insertUndoEntry_restore(md, blkg);
				blkg.setSearchGeom(GeomNodeUtil.newNode(GeomUtil.group(faces)));
			}
			Undo.end(md);
		}
	}
}
