package merlin.data.montecarlo;

import merlin.Intl;

/**
 * How a Monte Carlo variation picks new profiles for the occupants whose profiles it randomizes.
 */
public enum VariationProfileRule
{
	/** The profiles the occupants already have are shuffled among them. */
	SHUFFLE_EXISTING(Intl.intl("Shuffle Existing")),
	/** Each occupant draws a profile from the profile distribution. */
	FROM_DISTRIBUTION(Intl.intl("From Distribution"));

	private final String d_name;

	VariationProfileRule(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}
}
