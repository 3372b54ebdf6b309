/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** A vertex of a model. */
public class Vertex extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public Point3d loc;

	Vertex(Point3d loc, int[] groups)
	{
		this.loc = loc;
		this.groups = groups;
	}
}
