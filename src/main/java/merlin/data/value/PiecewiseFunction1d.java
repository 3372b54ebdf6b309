package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import inferno.sim.Func1d;
import inferno.sim.occsource.IOccSourceFlowrate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A function given by points, linear between them and constant beyond the first and the last.
 */
public class PiecewiseFunction1d implements IFunction1d
{
	private static final long serialVersionUID = 1L;

	/** A point of the function. */
	public static class Entry implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble x;
		public final UnitDouble y;

		public Entry(UnitDouble x, UnitDouble y)
		{
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Entry e && x.equals(e.x) && y.equals(e.y);
		}

		@Override
		public int hashCode()
		{
			return x.hashCode() * 31 + y.hashCode();
		}
	}

	private final Entry[] d_entries;

	/**
	 * The points, in increasing x.
	 */
	public PiecewiseFunction1d(Entry... entries)
	{
		d_entries = entries.clone();
	}

	/**
	 * The function of the points (x1, y1, x2, y2...) in the given units.
	 */
	public static PiecewiseFunction1d newFunction(Unit xUnit, Unit yUnit, double... xy)
	{
		Entry[] entries = new Entry[xy.length / 2];
		for (int m = 0; m < entries.length; ++m)
		{
			entries[m] = new Entry(new UnitDouble(xy[2 * m], xUnit), new UnitDouble(xy[2 * m + 1], yUnit));
		}
		return new PiecewiseFunction1d(entries);
	}

	/**
	 * The same function as a simulator function; its plain values carry no unit.
	 */
	public static PiecewiseFunction1d newFunction(Func1d func)
	{
		double[] x = func.getX(), y = func.getY();
		double[] xy = new double[2 * x.length];
		for (int m = 0; m < x.length; ++m)
		{
			xy[2 * m] = x[m];
			xy[2 * m + 1] = y[m];
		}
		return newFunction(Unit.ONE, Unit.ONE, xy);
	}

	@Override
	public Func1d toInfernoFunction(Unit xUnit, Unit yUnit)
	{
		double[] x = new double[d_entries.length], y = new double[d_entries.length];
		for (int m = 0; m < d_entries.length; ++m)
		{
			x[m] = IFunction1d.valueIn(d_entries[m].x, xUnit);
			y[m] = IFunction1d.valueIn(d_entries[m].y, yUnit);
		}
		return new Func1d(x, y);
	}

	/**
	 * The flow rate (persons per second) over time (seconds); it lasts while the function is
	 * above 0 after its last point.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed)
	{
		return new Flowrate(toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)), lastX(), d_entries[d_entries.length - 1].y.getValueNoUnit() > 0);
	}

	private double lastX()
	{
		return IFunction1d.valueIn(d_entries[d_entries.length - 1].x, SI.SECOND);
	}

	/**
	 * The integral of the rate from 0 to maxTime (trapezoids between the points).
	 */
	@Override
	public int getMaxNumOccs(long seed, UnitDouble maxTime)
	{
		Func1d rate = toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND));
		double tEnd = maxTime.getValue(SI.SECOND);
		List<Double> ts = new ArrayList<>();
		ts.add(0.0);
		for (Entry e : d_entries)
		{
			double t = IFunction1d.valueIn(e.x, SI.SECOND);
			if (t > 0 && t < tEnd) ts.add(t);
		}
		ts.add(tEnd);
		double total = 0;
		for (int m = 1; m < ts.size(); ++m)
		{
			double t0 = ts.get(m - 1), t1 = ts.get(m);
			total += (rate.eval(t0) + rate.eval(t1)) * 0.5 * (t1 - t0);
		}
		return (int)Math.floor(total + 1e-9);
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return Arrays.stream(d_entries)
			.map(e -> "(" + Global.format(e.x, displayUnit.apply(e.x.getUnit())) + ", " + Global.format(e.y, displayUnit.apply(e.y.getUnit())) + ")")
			.collect(Collectors.joining(" "));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof PiecewiseFunction1d f && Arrays.equals(d_entries, f.d_entries);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_entries);
	}

	@Override
	public String toString()
	{
		return format(u -> u);
	}

	/**
	 * An occupant source's emission following a rate function of time.
	 */
	private record Flowrate(Func1d rate, double tLast, boolean lastingRate) implements IOccSourceFlowrate
	{
		@Override
		public double getRate(double t)
		{
			return Math.max(0, rate.eval(t));
		}

		@Override
		public boolean isFinished(double t, int emitted)
		{
			return t >= tLast && !lastingRate;
		}
	}
}
