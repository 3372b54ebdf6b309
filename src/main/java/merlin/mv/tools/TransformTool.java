package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.manip.ATransformManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;

/**
 * The tool of the Copy/Move, Rotate and Mirror settings: each click hands a point to them, and
 * the last point of a transform applies it to the selection.
 */
public class TransformTool extends MerlinTool<ATransformManip>
{
	public TransformTool(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX));
	}

	@Override
	public void activate()
	{
		super.activate();
		props().cancel();
	}

	@Override
	public boolean cancel()
	{
		props().cancel();
		return super.cancel();
	}

	private static class Func extends AToolFunction<TransformTool>
	{
		@Override
		public void mousePressed(TransformTool tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && tool.getP0().getPoint() != null)
				tool.props().addClick(e.getComponent(), tool.getP0().getPoint());
		}
	}
}
