package inferno.sim;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A function of one variable given by points and linear between them (constant beyond the first
 * and last point): the simulator's form of the model's speed, density and slope functions.
 */
public class Func1d implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double[] d_x;
	private final double[] d_y;

	/** @param x increasing abscissae; @param y the values at them (same length, at least one) */
	public Func1d(double[] x, double[] y) {
		d_x = x.clone();
		d_y = y.clone();
	}

	/** The abscissae of the points (a copy). */
	public double[] getX() {
		return d_x.clone();
	}

	/** The values at the points (a copy). */
	public double[] getY() {
		return d_y.clone();
	}

	public double eval(double x) {
		int n = d_x.length;
		if (x <= d_x[0])
			return d_y[0];
		if (x >= d_x[n - 1])
			return d_y[n - 1];
		int i = Arrays.binarySearch(d_x, x);
		if (i >= 0)
			return d_y[i];
		i = -i - 1;
		double t = (x - d_x[i - 1]) / (d_x[i] - d_x[i - 1]);
		return d_y[i - 1] + t * (d_y[i] - d_y[i - 1]);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Func1d f && Arrays.equals(d_x, f.d_x) && Arrays.equals(d_y, f.d_y);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(d_x) * 31 + Arrays.hashCode(d_y);
	}
}
