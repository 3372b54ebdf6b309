/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.IParametric3D;

/** A straight edge of a model from v1 to v2, with the faces it bounds (none for a free edge). */
public class Edge extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public Vertex v1, v2;
	public IParametric3D curve;
	public List<Face> faces = new ArrayList<>();

	Edge(Vertex v1, Vertex v2, int[] groups)
	{
		this.v1 = v1;
		this.v2 = v2;
		this.groups = groups;
		curve = new thunderheadeng.geometry.LineSeg3D(v1.loc, v2.loc);
	}
}
