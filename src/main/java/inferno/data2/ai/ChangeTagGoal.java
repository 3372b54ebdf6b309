/*
 * Adds or removes each of its tags on the occupant when the goal begins, and reports those tags as
 * its references.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** Puts the tags on the occupant, or takes them off. */
public class ChangeTagGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public static enum Op { TAG, UNTAG }

	public final Op op;
	public final Collection<Tag> tags;

	public ChangeTagGoal(Op op, Collection<Tag> tags) {
		this.op = op;
		this.tags = tags;
	}

	/**
	 * Wraps one tag in an immutable list for a TAG goal.
	 */
	public static ChangeTagGoal tag(Tag tag) {
		return new ChangeTagGoal(Op.TAG, List.of(tag));
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		// The time is read once, so every tag gets the same timestamp.
		double t = kb.getCurrentSimTime();
		for (Tag tag : tags) {
			if (op == Op.TAG)
				tag.tag(t, agent);
			else
				tag.untag(t, agent);
		}
	}

	@Override
	public void getTagRefs(Consumer<? super Tag> refs) {
		tags.forEach(refs);
	}

	@Override
	public boolean equals(Object obj) {
		// Tags compare by identity, in any order and with duplicates counted, and hashCode is
		// likewise independent of order.
		return obj instanceof ChangeTagGoal g && g.op == op && GoalUtil.setsEqual(g.tags, tags);
	}

	@Override
	public int hashCode() {
		return op.hashCode() ^ GoalUtil.setHashCode(tags);
	}
}
