package merlin.util;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The references among the objects of a model: which objects (behaviors, profiles, materials,
 * rooms...) the others refer to, through their properties and the overrides of the chosen
 * scenarios.
 */
public class MerlinDepSnapshot extends DepSnapshot<MerlinData>
{
	/**
	 * Counts the overrides of every scenario.
	 */
	public static final Predicate<Scenario> ALL_SCENARIOS = scenario -> true;

	/**
	 * Counts only the active scenario, whose values the objects show.
	 */
	public static final Predicate<Scenario> ACTIVE_SCENARIO = scenario -> scenario.getDomain() != null
		&& scenario.getDomain().scenarios.getActive() == scenario;

	private final Predicate<? super Scenario> d_scenarios;

	/**
	 * A snapshot recording the references to objects that pass the test.
	 */
	public MerlinDepSnapshot(MerlinData md, Predicate<? super Scenario> scenarios, Predicate<Object> targetTest)
	{
		super(md, targetTest);
		d_scenarios = scenarios;
	}

	/**
	 * A snapshot recording the references to the given objects (to all objects when none is
	 * given).
	 */
	public MerlinDepSnapshot(MerlinData md, Predicate<? super Scenario> scenarios, Collection<?> targets)
	{
		this(md, scenarios, targetsTest(targets));
	}

	private static Predicate<Object> targetsTest(Collection<?> targets)
	{
		if (targets.isEmpty()) return target -> true;
		Set<Object> set = new LinkedIdentityHashSet<>(targets);
		return set::contains;
	}

	/**
	 * Skips the overrides of the scenarios not counted.
	 */
	@Override
	protected void visit(Object obj)
	{
		if (obj instanceof Scenario scenario && !d_scenarios.test(scenario)) return;
		super.visit(obj);
	}

	@Override
	protected Collection<?> getChildren(Object obj)
	{
		return obj instanceof IMerlinObj mobj && mobj.isComposite() ? mobj.getChildren() : List.of();
	}
}
