/*
 * Hands points picked in the model view to a listener, which also decides how the tool snaps. A
 * left-button press reports the first suitable hit to the listener. Cancel ends point choosing in
 * both the view and the listener.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * The tool the model view uses while it chooses points for a listener: a click on geometry hands
 * the point to the listener.
 */
public class PickPointTool extends MerlinTool<MerlinProps>
{
	private final IPointPickListener d_listener;

	public PickPointTool(ModelView mv, IPointPickListener listener)
	{
		super(mv, new Func());
		d_listener = listener;
		// The listener supplies the snap mode (v1) and the filter (v2).
		var snap = listener.getSnapInfo(this);
		setSnapInfo(snap.v1, snap.v2);
		setProps(new MerlinProps());
	}

	@Override
	public boolean cancel()
	{
		// Both the view and the listener are told to stop, so neither is left waiting for points.
		getModelView().stopChoosingPoints();
		d_listener.stopPicking();
		return super.cancel();
	}

	private static class Func extends AToolFunction<PickPointTool>
	{
		@Override
		public void mousePressed(PickPointTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// Snaps are tried best first, and only the first one whose object is an IMerlinGeomSrc
			// is reported. A press with no such hit reports nothing.
			for (IsectInfo hit : tool.getP0().snaps)
			{
				if (hit.isectObj instanceof IMerlinGeomSrc src)
				{
					tool.d_listener.pointPicked(src, new UnitPoint3D(hit.isectPoint, Geometry.LENGTH_UNIT));
					return;
				}
			}
		}
	}
}
