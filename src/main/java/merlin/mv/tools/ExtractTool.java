/*
 * A left click on a face of imported geometry sets the extractor's pick point and the picked
 * geometry. The snap filter set in the constructor limits hits to ImportedGeom faces, which is why
 * the hit object can be cast to ImportedGeom.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * The Extract tool: a click on imported geometry sets the point rooms are extracted from.
 */
public class ExtractTool extends MerlinTool<FloorExtractor3D>
{
	public ExtractTool(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE));
	}

	private static class Func extends AToolFunction<ExtractTool>
	{
		@Override
		public void mousePressed(ExtractTool tool, MouseEvent e)
		{
			// Other buttons, and clicks that snap to nothing, are ignored and leave the pick point
			// as it was.
			if (e.getButton() != MouseEvent.BUTTON1 || tool.getP0().snaps.isEmpty())
				return;
			IsectInfo hit = tool.getP0().snaps.get(0);
			tool.props().setPickPoint(new UnitPoint3D(hit.isectPoint, Geometry.LENGTH_UNIT), (ImportedGeom) hit.isectObj);
		}
	}
}
