package merlin.data.montecarlo;

import merlin.Intl;

/**
 * Which rooms a Monte Carlo variation may move an occupant to.
 */
public enum VariationRoomRule
{
	/** The room the occupant is in. */
	SAME(Intl.intl("Same Room")),
	/** Any room of the model. */
	ANY(Intl.intl("Any Room"));

	private final String d_name;

	VariationRoomRule(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}
}
