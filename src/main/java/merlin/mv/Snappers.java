package merlin.mv;

import javax.vecmath.Point3d;

/**
 * The snaps the model view offers besides the model's own geometry.
 */
public class Snappers
{
	/**
	 * The grid of the working plane (a horizontal plane at the active floor's height): points snap
	 * to its nearest intersection.
	 */
	public static class GridSnapper
	{
		private final double d_spacing;
		private final double d_z;

		public GridSnapper(double spacing, double z)
		{
			d_spacing = spacing;
			d_z = z;
		}

		/** The grid point nearest to p (within the working plane). */
		public Point3d snap(Point3d p)
		{
			return new Point3d(Math.rint(p.x / d_spacing) * d_spacing, Math.rint(p.y / d_spacing) * d_spacing, d_z);
		}
	}
}
