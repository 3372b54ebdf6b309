/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** A source of geometry that can be given new geometry (as after a manipulation). */
public interface IMutableGeomSrc
{
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);
}
