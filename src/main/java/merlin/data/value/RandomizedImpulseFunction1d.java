package merlin.data.value;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * An impulse whose number of occupants is drawn, with the source's seed, between a minimum and
 * a maximum.
 */
public class RandomizedImpulseFunction1d extends ImpulseFunction1d
{
	private static final long serialVersionUID = 1L;

	private final int d_maxCount;

	public RandomizedImpulseFunction1d(UnitDouble time, int minCount, int maxCount)
	{
		super(time, minCount);
		d_maxCount = maxCount;
	}

	@Override
	protected int getCount(long seed)
	{
		int min = super.getCount(seed);
		return min + new Random(seed).nextInt(Math.max(1, d_maxCount - min + 1));
	}

	@Override
	protected String formatCount()
	{
		return super.formatCount() + "-" + d_maxCount;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && ((RandomizedImpulseFunction1d)obj).d_maxCount == d_maxCount;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + d_maxCount;
	}
}
