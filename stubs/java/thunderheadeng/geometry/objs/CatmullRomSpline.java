/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

/** Catmull-Rom spline settings. */
public final class CatmullRomSpline
{
	private CatmullRomSpline() { }

	/** The parameterization: the knot spacing exponent alpha. */
	public enum Type
	{
		UNIFORM(0.0), CENTRIPETAL(0.5), CHORDAL(1.0);

		public final double alpha;

		Type(double alpha) { this.alpha = alpha; }
	}
}
