/*
 * Checks both directions between a distributed occupant property and fixed values: drawing each
 * occupant's value from a profile's curve, and wrapping one fixed value as a curve. The first test
 * calls toOccValue twice with the same seeds to show the draw repeats, and gathers draws over 200
 * seeds to show they vary.
 */
package merlin.data.egress.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.UniformCurve;

/** A profile's distributed property gives each occupant its own sample, within the distribution, the same for the same seeds. */
class ProfileSamplingTest
{
	@Test
	void eachOccupantDrawsItsOwnRepeatableSampleWithinBounds()
	{
		OccProfile profile = new OccProfile();
		profile.set(OccProfile.PROP_DIAMETER, new UniformCurve(new UnitDouble(0.40, SI.METER), new UnitDouble(0.50, SI.METER)));
		Set<Double> seen = new HashSet<>();
		// The second seed stays 7 throughout, so any variety among the draws comes from the first
		// seed alone.
		for (long occSeed = 0; occSeed < 200; occSeed++) {
			double d = profile.toOccValue(OccProfile.PROP_DIAMETER, occSeed, 7L).getValue(SI.METER);
			assertTrue(d >= 0.40 && d <= 0.50, "sample " + d);
			assertEquals(d, profile.toOccValue(OccProfile.PROP_DIAMETER, occSeed, 7L).getValue(SI.METER), 0.0);
			seen.add(d);
		}
		assertTrue(seen.size() > 100, "occupants should differ: " + seen.size());
	}

	@Test
	void singleSampleBecomesConstantProfileValue()
	{
		UnitDouble w = new UnitDouble(0.45, SI.METER);
		assertEquals(0.45, OccProfile.PROP_DIAMETER.toProfileValue(w).getValue(new java.util.Random(1)).getValue(SI.METER), 1e-12);
		assertEquals(OccProfile.PROP_DIAMETER.getKey(), OccProfile.PROP_DIAMETER.getSimKey());
	}
}
