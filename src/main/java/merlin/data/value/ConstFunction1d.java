/*
 * Answers every IFunction1d query from one stored UnitDouble. As a simulator function it is a
 * single point at x = 0. As a flow rate it emits at that value from time 0 with no end.
 */
package merlin.data.value;

import java.util.function.Function;

import inferno.sim.Func1d;
import inferno.sim.occsource.IOccSourceFlowrate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A function with the same value everywhere.
 */
public class ConstFunction1d implements IFunction1d
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_value;

	public ConstFunction1d(UnitDouble value)
	{
		d_value = value;
	}

	public UnitDouble getValue()
	{
		return d_value;
	}

	@Override
	public Func1d toInfernoFunction(Unit xUnit, Unit yUnit)
	{
		// xUnit is not needed, because the only point sits at 0. IFunction1d.valueIn treats a
		// unitless value as already being in yUnit.
		return new Func1d(new double[]{0.0}, new double[]{IFunction1d.valueIn(d_value, yUnit)});
	}

	/**
	 * A constant rate (persons per second) from the start that never ends.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed)
	{
		double rate = IFunction1d.valueIn(d_value, Unit.ONE.divide(SI.SECOND));
		return new IOccSourceFlowrate.Constant(rate, 0.0, Double.POSITIVE_INFINITY, Integer.MAX_VALUE);
	}

	@Override
	public int getMaxNumOccs(long seed, UnitDouble maxTime)
	{
		// Multiplies persons per second by seconds and floors the result. The 1e-9 keeps a product
		// that rounding leaves just under a whole number, such as 4.9999999999 for 5, from
		// flooring one short.
		return (int)Math.floor(IFunction1d.valueIn(d_value, Unit.ONE.divide(SI.SECOND)) * maxTime.getValue(SI.SECOND) + 1e-9);
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return Global.format(d_value, displayUnit.apply(d_value.getUnit()));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ConstFunction1d f && d_value.equals(f.d_value);
	}

	@Override
	public int hashCode()
	{
		return d_value.hashCode();
	}

	@Override
	public String toString()
	{
		return format(u -> u);
	}
}
