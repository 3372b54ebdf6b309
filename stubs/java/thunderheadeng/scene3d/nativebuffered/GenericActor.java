/*
 * Stand-in for the renderer's line drawings, written from the project's calls: a set of lines
 * built between resetData() and finalizeData(). Nothing is drawn here; the actor keeps its lines
 * (for its bounds), not their width and color.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class GenericActor extends Object3D implements IRenderable {
	private static final long serialVersionUID = 1L;

	private final List<Point3d> d_points = new ArrayList<>();

	public void resetData() {
		d_points.clear();
	}

	public void setLineWidth(double width) {
	}

	public void setEdgeColor(Color color) {
	}

	public void addLine(Point3d p0, Point3d p1) {
		d_points.add(new Point3d(p0));
		d_points.add(new Point3d(p1));
	}

	public void finalizeData() {
	}

	@Override
	AABox getDrawnBounds() {
		return d_points.isEmpty() ? null : new AABox(d_points.toArray(new Point3d[0]));
	}
}
