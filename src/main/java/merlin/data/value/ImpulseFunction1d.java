/*
 * Represents a count of occupants released at one time. As a flow rate the source emits at
 * infinite rate from that time, up to getCount(seed). getMaxNumOccs counts them only when the time
 * is not after maxTime. Subclasses change the count and its text through getCount and formatCount.
 */
package merlin.data.value;

import java.util.function.Function;

import inferno.sim.Func1d;
import inferno.sim.occsource.IOccSourceFlowrate;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A flow that is a number of occupants all at one time.
 */
public class ImpulseFunction1d implements IFunction1d
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_time;
	private final int d_count;

	public ImpulseFunction1d(UnitDouble time, int count)
	{
		d_time = time;
		d_count = count;
	}

	/**
	 * Here the seed is ignored, but the flow-rate queries go through this method so a subclass can
	 * draw the count from it.
	 */
	protected int getCount(long seed)
	{
		return d_count;
	}

	/**
	 * The count, as a step at the time.
	 */
	@Override
	public Func1d toInfernoFunction(Unit xUnit, Unit yUnit)
	{
		return new Func1d(new double[]{IFunction1d.valueIn(d_time, xUnit)}, new double[]{d_count});
	}

	/**
	 * Emits the count as soon as it can from the time on.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed)
	{
		return new IOccSourceFlowrate.Constant(Double.POSITIVE_INFINITY, d_time.getValue(SI.SECOND), Double.POSITIVE_INFINITY, getCount(seed));
	}

	@Override
	public int getMaxNumOccs(long seed, UnitDouble maxTime)
	{
		return d_time.getValue(SI.SECOND) <= maxTime.getValue(SI.SECOND) ? getCount(seed) : 0;
	}

	protected String formatCount()
	{
		return Integer.toString(d_count);
	}

	@Override
	public String format(Function<Unit, Unit> displayUnit)
	{
		return String.format(Intl.intl("%s pers at %s"), formatCount(), Global.format(d_time, displayUnit.apply(d_time.getUnit())));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares exact classes, so an impulse never equals an instance of a subclass with the
		// same time and count.
		return obj != null && obj.getClass() == getClass() && ((ImpulseFunction1d)obj).d_time.equals(d_time) && ((ImpulseFunction1d)obj).d_count == d_count;
	}

	@Override
	public int hashCode()
	{
		return d_time.hashCode() * 31 + d_count;
	}
}
