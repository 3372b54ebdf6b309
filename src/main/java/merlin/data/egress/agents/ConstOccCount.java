/*
 * Gives every room the same occupant count whatever its area; equality, hashing and the shown text
 * all follow that one count.
 */
package merlin.data.egress.agents;

import thunderheadeng.units.UnitDouble;

/**
 * A fixed number of occupants.
 */
public class ConstOccCount implements IOccCount
{
	static final long serialVersionUID = 1L;

	public final int count;

	public ConstOccCount(int count)
	{
		this.count = count;
	}

	@Override
	public int getCount(UnitDouble roomArea)
	{
		// The room area is ignored, so a room of any size gets this count.
		return count;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ConstOccCount && ((ConstOccCount) obj).count == count);
	}

	@Override
	public int hashCode()
	{
		return 0x51c3 ^ count;
	}

	@Override
	public String toString()
	{
		return Integer.toString(count);
	}
}
