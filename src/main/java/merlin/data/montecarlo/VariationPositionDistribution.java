package merlin.data.montecarlo;

import merlin.Intl;

/**
 * How a Monte Carlo variation chooses the new positions of the occupants it moves.
 */
public enum VariationPositionDistribution
{
	/** Uniformly random valid positions in the allowed rooms. */
	RANDOM(Intl.intl("Random"));

	private final String d_name;

	VariationPositionDistribution(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}
}
