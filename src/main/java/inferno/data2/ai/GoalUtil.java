package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/** Helpers shared by the goals. */
public class GoalUtil {

	/** A hash of the elements that does not depend on their order (identity based). */
	public static int setHashCode(Collection<?> c) {
		int h = 0;
		for (Object o : c)
			h += System.identityHashCode(o);
		return h;
	}

	/** Whether both hold the same elements (by identity), whatever their order. */
	public static boolean setsEqual(Collection<?> a, Collection<?> b) {
		if (a.size() != b.size())
			return false;
		Map<Object, Integer> counts = new IdentityHashMap<>();
		for (Object o : a)
			counts.merge(o, 1, Integer::sum);
		for (Object o : b) {
			Integer n = counts.get(o);
			if (n == null)
				return false;
			if (n == 1)
				counts.remove(o);
			else
				counts.put(o, n - 1);
		}
		return counts.isEmpty();
	}

	/**
	 * Progress of a moving occupant: it makes none while it is slow, and it makes progress again
	 * once it moves at speed.
	 */
	public static IProgressNote getSeekProgress(KB kb, OccAgent agent, IProgressNote prev) {
		if (agent.isSlow(kb) && !agent.isWaiting(kb))
			return IProgressNote.NOT_PROGRESSING;
		return IProgressNote.PROGRESSING;
	}
}
