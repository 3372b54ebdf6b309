/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * A handle that changes a geometry when dragged: begin, modify for each new location, end.
 * modify and end give the changed geometry.
 */
public interface IHandle
{
	/** The handle's own display geometry. */
	IGeomNode getGeom();

	/** How picks snap while dragging, or null for the default. */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** The constraint on the drag from handleLoc, or null for none. */
	ISnapConstraint getConstraint(Point3d handleLoc);

	void begin(Point3d handleLoc, ISnapConstraint constraint);

	Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

	Object end();
}
