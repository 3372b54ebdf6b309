package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/** Filters of path steps by what they lead into. */
public class TriFilters {

	/** Rejects steps through closed doors and onto blocked triangles. */
	public static Predicate<PathChange> rejectClosed() {
		return c -> {
			WingedEdge e = c.edge;
			if (e.door != null && e.door.doorQueue != null && !e.door.doorQueue.isOpen())
				return false;
			return c.to == null || !c.to.isBlocked();
		};
	}
}
