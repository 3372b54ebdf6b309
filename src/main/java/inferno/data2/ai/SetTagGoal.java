/*
 * An immediate goal: at the current simulation time it untags the occupant from each tag that is
 * not predefined and not in the set, then tags it with each tag in the set.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Set;
import java.util.function.Consumer;

/** Makes the given tags the occupant's only tags (of those a behavior can set). */
public class SetTagGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final Set<Tag> tags;

	public SetTagGoal(Set<Tag> tags) {
		this.tags = tags;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		double t = kb.getCurrentSimTime();
		// Predefined tags are skipped, so only tags a behavior can set are removed.
		for (Tag tag : kb.getTags())
			if (!tag.isPredefined() && !tags.contains(tag))
				tag.untag(t, agent);
		for (Tag tag : tags)
			tag.tag(t, agent);
	}

	@Override
	public void getTagRefs(Consumer<? super Tag> refs) {
		tags.forEach(refs);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SetTagGoal g && GoalUtil.setsEqual(g.tags, tags);
	}

	@Override
	public int hashCode() {
		return GoalUtil.setHashCode(tags) ^ 0x5e7;
	}
}
