package inferno.sim;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** The body shapes the results draw for occupants; an instance holds the running simulation a server shows to its clients. */
public class OccTracker implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A body shape the results draw for an occupant. */
	public static interface ITrackerShape extends Serializable {
	}

	/** A 3D model file, offset from the occupant's position. */
	public static class RealisticShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final String path;
		public final Point3d offset;
		public final boolean occupant;

		public RealisticShape(String path, Point3d offset, boolean occupant) {
			this.path = path;
			this.offset = offset;
			this.occupant = occupant;
		}
	}

	public static class CylShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final double radius;
		public final double height;

		public CylShape(double radius, double height) {
			this.radius = radius;
			this.height = height;
		}
	}

	/** A vehicle's outline extruded to its height. */
	public static class PolyShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final double height;
		public final Point3d[] points;

		public PolyShape(double height, Point3d[] points) {
			this.height = height;
			this.points = points;
		}
	}

	private final KB d_kb;

	public OccTracker(KB kb) {
		d_kb = kb;
	}
}
