package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/** Filters for searches of nearby occupants. */
public class OccLocator {

	/** The filter, except that it never accepts the given occupant. */
	public static Predicate<OccAgent> exclude(OccAgent agent, Predicate<? super OccAgent> filter) {
		return a -> a != agent && filter.test(a);
	}
}
