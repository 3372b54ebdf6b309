/*
 * Measures the straight-line distance between two points picked in the model view. The first
 * left-button press that picks a point stores it in d_first. The second press writes the distance
 * into the label and clears d_first for a new measure. cancel and deactivate also clear it, so an
 * interrupted measure starts over.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * The Measure tool: two clicks in the view, and its label shows the distance between the points
 * in the model's length unit.
 */
public class MeasureTool extends MerlinTool<MerlinProps>
{
	private final JLabel d_label;
	/**
	 * Null until the first point of a measure is picked; it is null again after the second press.
	 */
	private Point3d d_first = null;

	public MeasureTool(ModelView mv, JLabel label)
	{
		super(mv, new Func());
		// Snaps only to faces, face edges and face vertices of IEgressOccupiable geometry.
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX));
		d_label = label;
		setProps(new MerlinProps());
	}

	@Override
	public void deactivate()
	{
		d_first = null;
		super.deactivate();
	}

	@Override
	public boolean cancel()
	{
		d_first = null;
		return super.cancel();
	}

	private static class Func extends AToolFunction<MeasureTool>
	{
		@Override
		public void mousePressed(MeasureTool tool, MouseEvent e)
		{
			Point3d p = tool.getP0().getPoint();
			if (e.getButton() != MouseEvent.BUTTON1 || p == null)
				return;
			if (tool.d_first == null)
			{
				tool.d_first = p;
				return;
			}
			// The distance is taken in Geometry.LENGTH_UNIT, then converted to the view's length
			// unit for display.
			UnitDouble dist = new UnitDouble(tool.d_first.distance(p), Geometry.LENGTH_UNIT);
			tool.d_label.setText(Intl.intl("Distance:") + " " + Global.format(dist.convert(tool.getModelView().getLengthUnits()[1]), 3));
			tool.d_first = null;
		}
	}
}
