package merlin.data.value;

import java.io.Serializable;
import java.util.function.Function;

import inferno.sim.Func1d;
import inferno.sim.occsource.IOccSourceFlowrate;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A function of one variable with units, e.g. a speed fraction as a function of density, or an
 * occupant source's flow rate as a function of time.
 */
public interface IFunction1d extends Serializable
{
	/**
	 * The function for the simulator, in the given units of x and y.
	 */
	Func1d toInfernoFunction(Unit xUnit, Unit yUnit);

	/**
	 * Read as a flow rate (persons per time over time): the emission of an occupant source whose
	 * random draws use the seed.
	 */
	IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed);

	/**
	 * Read as a flow rate: the number of occupants emitted until maxTime.
	 */
	int getMaxNumOccs(long seed, UnitDouble maxTime);

	/**
	 * The function as text, in the display units the function maps stored units to.
	 */
	String format(Function<Unit, Unit> displayUnit);

	/**
	 * The value in the unit, where a value without unit (copied from a simulator function) is
	 * taken as already in it.
	 */
	static double valueIn(UnitDouble val, Unit unit)
	{
		return val.getUnit().equals(Unit.ONE) ? val.getValue(Unit.ONE) : val.getValue(unit);
	}
}
