package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/** One step of a path over the mesh: from a triangle across an edge into the next (null: out of the model). */
public class PathChange {
	public final Tri from;
	public final Tri to;
	public final WingedEdge edge;

	public PathChange(Tri from, Tri to, WingedEdge edge) {
		this.from = from;
		this.to = to;
		this.edge = edge;
	}

	/** The direction of the step over the floor plan. */
	public double dx() {
		return (to != null ? to.centroid.x : edge.midpoint().x) - from.centroid.x;
	}

	public double dy() {
		return (to != null ? to.centroid.y : edge.midpoint().y) - from.centroid.y;
	}
}
