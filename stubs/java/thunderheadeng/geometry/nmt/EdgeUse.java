/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** An edge as used by a face loop, in the loop's direction. */
public class EdgeUse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	private final boolean d_forward;

	EdgeUse(Edge edge, boolean forward)
	{
		this.edge = edge;
		d_forward = forward;
	}

	/** The vertex the use starts at. */
	public Vertex v1()
	{
		return d_forward ? edge.v1 : edge.v2;
	}

	boolean forward()
	{
		return d_forward;
	}

	/** The edge's curve in the use's direction. */
	public IParametric3D curve()
	{
		return d_forward ? edge.curve : new LineSeg3D(edge.curve.get(1.0), edge.curve.get(0.0));
	}
}
