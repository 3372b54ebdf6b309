package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Receives the points the user picks in the model view while the view is choosing points for it
 * (ModelView.startChoosingPoints).
 */
public interface IPointPickListener
{
	/** What the picked points snap to. */
	Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool);

	/** A point was picked on the source's geometry. */
	void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

	/** Picking has ended (for example the user cancelled it). */
	void stopPicking();
}
