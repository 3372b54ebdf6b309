package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * The flow rate limit of a connector: a fixed maximum (possibly unlimited) or one computed from
 * the density at the door during the simulation.
 */
public interface IEgressFlowrate extends Serializable
{
	/** No limit: a fixed maximum of infinite persons per second. */
	public static final IEgressFlowrate UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, 13));
	/** The limit follows the density at the door. */
	public static final IEgressFlowrate FROM_DENSITY = new FromDensity();

	/** A fixed maximum flow rate (persons per time). */
	public static final class Limited implements IEgressFlowrate
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble maxVal;

		public Limited(UnitDouble maxVal)
		{
			this.maxVal = maxVal;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof Limited && Objects.equals(((Limited) obj).maxVal, maxVal));
		}

		@Override
		public int hashCode()
		{
			return 0x3a71 ^ Objects.hashCode(maxVal);
		}

		@Override
		public String toString()
		{
			return maxVal.toString();
		}
	}

	/** The flow rate is computed from the local density (SFPE specific flow). */
	public static final class FromDensity implements IEgressFlowrate
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof FromDensity;
		}

		@Override
		public int hashCode()
		{
			return 0x5d12;
		}

		@Override
		public String toString()
		{
			return "FROM_DENSITY";
		}
	}
}
