package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;

/**
 * The tool drawing rooms (polygons and rectangles) and thick walls. A polygon or wall takes a
 * point per click and ends with a double click (or Enter); a rectangle takes two corners, by two
 * clicks or one drag. Ctrl switches between the two geometry builders given (adding rooms and
 * subtracting area).
 */
public class PlanarGeomTool extends MerlinTool<PlanarGeomBuilder>
{
	private final PlanarGeomBuilder.IGeomBuilder d_builder, d_altBuilder;

	public PlanarGeomTool(ModelView mv, PlanarGeomBuilder.IGeomBuilder builder, PlanarGeomBuilder.IGeomBuilder altBuilder)
	{
		super(mv, new Func());
		d_builder = builder;
		d_altBuilder = altBuilder;
	}

	@Override
	protected void toggleModifier()
	{
		props().setGeomBuilder(props().getGeomBuilder() == d_builder ? d_altBuilder : d_builder);
	}

	@Override
	protected void propsChanged(PlanarGeomBuilder props, Object arg)
	{
		repaintSurface();
	}

	@Override
	public boolean cancel()
	{
		props().cancel();
		return super.cancel();
	}

	@Override
	public void deactivate()
	{
		props().cancel();
		super.deactivate();
	}

	@Override
	public void keyPressed(java.awt.event.KeyEvent e)
	{
		if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && props().isComplete())
			props().finish(e.getComponent());
		else
			super.keyPressed(e);
	}

	/**
	 * Adds the picked point; a snap to another floor's geometry gives only the point in plan, on
	 * the active floor's working plane.
	 */
	private void addPoint(PickInfo pick, MouseEvent e)
	{
		Point3d p = pick.getPoint();
		if (p == null)
			return;
		MerlinData md = getModelView().getData();
		Floor floor = pick.snaps.isEmpty() ? null : md.hierarchy.getAncestor(pick.snaps.get(0).isectObj, Floor.class);
		props().addPoint(floor != null && floor != md.activeFloor() ? new Point3d(p.x, p.y, pick.planePoint.z) : p);
		if (props().getMode() == PlanarGeomBuilder.Mode.RECTANGLE && props().isComplete())
			props().finish(e.getComponent());
	}

	private static class Func extends AToolFunction<PlanarGeomTool>
	{
		@Override
		public void mousePressed(PlanarGeomTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			if (e.getClickCount() == 2 && tool.props().isComplete())
				tool.props().finish(e.getComponent());
			else if (tool.props().getPoints().isEmpty() || e.getClickCount() == 1)
				tool.addPoint(tool.getP0(), e);
		}

		@Override
		public void mouseReleased(PlanarGeomTool tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && tool.dragAboveTolerance(2)
					&& tool.props().getMode() == PlanarGeomBuilder.Mode.RECTANGLE)
				tool.addPoint(tool.getP1(), e);
		}
	}
}
