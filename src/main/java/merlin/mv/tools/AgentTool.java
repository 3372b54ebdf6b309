/*
 * Places occupants. Moving the pointer moves the dropper's location, and a left click relocates to
 * the press point and adds the occupant. Any props change repaints the surface.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.builders.AgentDropper;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.units.UnitPoint3D;

/**
 * The tool placing occupants: the occupant to place follows the pointer, and a click adds it.
 */
public class AgentTool extends MerlinTool<AgentDropper>
{
	public AgentTool(ModelView mv)
	{
		super(mv, new Func());
	}

	@Override
	protected void propsChanged(AgentDropper props, Object arg)
	{
		repaintSurface();
	}

	private void locate(Point3d p)
	{
		// A null point leaves the location unchanged.
		if (p != null)
			props().setLocation(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
	}

	private static class Func extends AToolFunction<AgentTool>
	{
		@Override
		public void mouseMoved(AgentTool tool, MouseEvent e)
		{
			tool.locate(tool.getP1().getPoint());
		}

		@Override
		public void mousePressed(AgentTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// Locating from the press point first places the occupant where the click landed, even
			// with no earlier move.
			tool.locate(tool.getP0().getPoint());
			tool.props().createAndAddAgent(e.getComponent());
		}
	}
}
