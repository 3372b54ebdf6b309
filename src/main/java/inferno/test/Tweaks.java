package inferno.test;

import inferno.sim.Param;

/**
 * Changes made to a test problem's parameters after they are read and before the simulation is
 * built, so one input file can be run in several ways. A tweak's text ends the test's name.
 */
public class Tweaks
{
	public static interface ITweak
	{
		void apply(Param params);
	}

	/** Leaves the problem as it is. */
	public static final ITweak NONE = new ITweak()
	{
		@Override
		public void apply(Param params)
		{
		}

		@Override
		public String toString()
		{
			return "base";
		}
	};

	/** Sets one parameter, as the input file would (booleans as 0 or 1). */
	public static ITweak param(String key, String value)
	{
		return new ITweak()
		{
			@Override
			public void apply(Param params)
			{
				params.set(key, value);
			}

			@Override
			public String toString()
			{
				return key + "=" + value;
			}
		};
	}
}
