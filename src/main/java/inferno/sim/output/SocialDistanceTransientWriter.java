package inferno.sim.output;

import inferno.data2.Mesh;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;

/** Social distance between occupants, for the social distancing outputs. */
public class SocialDistanceTransientWriter
{
	/**
	 * The distance between the two occupants when one can walk straight to the other, else
	 * infinity; also infinity beyond maxDist, which is not searched further.
	 */
	public static double getSocialDistance(Mesh mesh, OccAgent a, OccAgent b, double maxDist)
	{
		double d = a.getPos().distance(b.getPos());
		if (d > maxDist || mesh.isPathObstructed(a.getLoc(), b.getLoc(), 0, EdgeFilters.acceptAll()))
			return Double.POSITIVE_INFINITY;
		return d;
	}
}
