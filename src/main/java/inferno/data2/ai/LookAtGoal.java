/*
 * An immediate goal that sets the target supplier as the occupant's look-at target, where it stays
 * until another goal replaces or clears it, as LookAheadGoal does.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;

/** From now on the occupant faces the occupant the supplier gives, until it looks ahead again. */
public class LookAtGoal extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final ITargetPtSupplier target;

	public LookAtGoal(ITargetPtSupplier target) {
		this.target = target;
	}

	@Override
	protected void apply(KB kb, OccAgent agent) {
		agent.setLookAt(target);
	}

	@Override
	public void getTagRefs(Consumer<? super Tag> refs) {
		// Only a tagged-occupant supplier refers to tags, so a goal with any other supplier
		// reports none.
		if (target instanceof ITargetPtSupplier.BasicTaggedOccSupplier s)
			s.tags.forEach(refs);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LookAtGoal g && g.target.equals(target);
	}

	@Override
	public int hashCode() {
		return target.hashCode() ^ 0x10a7;
	}
}
