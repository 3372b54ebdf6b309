package inferno.sim;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/** The outline of a vehicle occupant (a wheelchair, a bed…) about its pivot, with what the results draw on it. */
public class VehicleBody implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public final Point3d origin;
	public final Point3d[] points;
	public final double height;
	public final boolean lateralMovementVis;
	public final List<Point3d> attachedAgentPositions;
	public final Set<String> animTags;
	public final Point3d avatarOffset;
	public final String modelFile;
	public final double radius;

	public VehicleBody(String name, Point3d origin, Point3d[] points, double height, boolean lateralMovementVis,
			List<Point3d> attachedAgentPositions, Set<String> animTags, Point3d avatarOffset, String modelFile) {
		this.name = name;
		this.origin = origin;
		this.points = points;
		this.height = height;
		this.lateralMovementVis = lateralMovementVis;
		this.attachedAgentPositions = attachedAgentPositions;
		this.animTags = animTags;
		this.avatarOffset = avatarOffset;
		this.modelFile = modelFile;
		this.radius = computeRadius(new Point3d(), points);
	}

	/** The largest distance over the floor plan from the pivot to a point of the outline. */
	public static double computeRadius(Point3d pivot, Point3d[] points) {
		double r = 0;
		for (Point3d p : points)
			r = Math.max(r, Math.hypot(p.x - pivot.x, p.y - pivot.y));
		return r;
	}
}
