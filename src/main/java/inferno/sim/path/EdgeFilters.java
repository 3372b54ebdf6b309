package inferno.sim.path;

import java.util.function.Predicate;

/** Filters of path steps by the edge they cross. */
public class EdgeFilters {

	public static Predicate<PathChange> acceptAll() {
		return c -> true;
	}
}
