package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/** A behavior in the simulation: the goals an occupant carries out in order. */
public class BehaviorSim implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public final Color color;
	private List<IGoal> d_goals;

	public BehaviorSim(String name, Color color, List<IGoal> goals) {
		this.name = name;
		this.color = color;
		d_goals = goals;
	}

	/** Sets the goals (behaviors are made first, so that goals can refer to them). */
	public void initGoals(List<IGoal> goals) {
		d_goals = goals;
	}

	public List<IGoal> getGoals() {
		return d_goals != null ? d_goals : Collections.emptyList();
	}

	/** The goals of the given type of this behavior and of every behavior it may change to. */
	public <T> Collection<T> deepFlatten(Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		List<BehaviorSim> todo = new ArrayList<>(List.of(this));
		Set<BehaviorSim> seen = new IdentityHashSet<>();
		while (!todo.isEmpty()) {
			BehaviorSim b = todo.remove(todo.size() - 1);
			if (!seen.add(b))
				continue;
			for (IGoal g : b.getGoals()) {
				if (type.isInstance(g))
					result.add(type.cast(g));
				if (g instanceof ChangeBehaviorGoal c)
					todo.addAll(c.behaviors.getWeights().keySet());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
