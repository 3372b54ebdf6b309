package merlin.data.scenario;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.InfernoUtil;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.TypedProp;

/**
 * Scenarios as runs: each scenario of a model runs once per Monte Carlo variation, each run in
 * an output folder of its own. Also the overrides of scenario properties over a selection.
 */
public class ScenarioUtil
{
	/**
	 * One run: a scenario and the index of its variation among variationCount.
	 */
	public record ScenarioVariationKey(Scenario scenario, int variationIndex, int variationCount)
	{
		@Override
		public String toString()
		{
			return formatScenarioAndVariation(scenario.getName(), variationIndex, variationCount);
		}
	}

	/**
	 * The properties all objects of a selection override in a scenario, and those only some of
	 * them override. Both sets may be changed (then given to applyScenarioOverrideState).
	 */
	public record MixedOverrideState(Set<IDisplayProp<?>> overrides, Set<IDisplayProp<?>> mixed) {}

	/**
	 * Visits a scenario (with its index and the number of scenarios, and whether it was the
	 * active one before); returns false to stop.
	 */
	@FunctionalInterface
	public interface IScenarioVisitor
	{
		boolean visit(Scenario scenario, int index, int count, boolean prevActive);
	}

	/**
	 * The default scenario first, then by name.
	 */
	public static final Comparator<Scenario> SCENARIO_SORTER = Comparator.<Scenario, Boolean>comparing(s -> !s.isDefault())
		.thenComparing(MerlinUtil.sortByName(Scenario::getName));

	/**
	 * Characters scenario names may not hold, since they name output folders.
	 */
	private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

//----------------------------------------
// Runs

	/**
	 * The number of Monte Carlo variations of the scenario.
	 */
	public static int getVariationCount(MerlinData md, Scenario scenario)
	{
		return md.scenarios.getScenarioValue(scenario, md.monteCarlo, MonteCarlo.VARIATION_COUNT)
			.map(ScenarioRoot.ScenarioValue::value).orElse(1);
	}

	/**
	 * Every run of the model: each scenario (in SCENARIO_SORTER order) with each of its
	 * variations.
	 */
	public static Stream<ScenarioVariationKey> streamVariations(MerlinData md)
	{
		return md.scenarios.flatten(Scenario.class).stream().sorted(SCENARIO_SORTER).flatMap(scenario -> {
			int count = getVariationCount(md, scenario);
			return IntStream.range(0, count).mapToObj(i -> new ScenarioVariationKey(scenario, i, count));
		});
	}

	/**
	 * The scenario's name, followed by the variation when there are several, e.g. "Fire
	 * (3/10)".
	 */
	public static String formatScenarioAndVariation(String scenarioName, int variationIndex, int variationCount)
	{
		return variationCount <= 1 ? scenarioName : String.format(Intl.intl("%1$s (%2$d/%3$d)"), scenarioName, variationIndex + 1, variationCount);
	}

	/**
	 * The output folder of a run of the model.
	 */
	public static SimOutputDir getOutputDir(MerlinData md, Scenario scenario, int variationIndex) throws IOException
	{
		return getOutputDir(md.filename, scenario.getName(), md.scenarios.flatten(Scenario.class).size(), variationIndex,
			getVariationCount(md, scenario));
	}

	/**
	 * The output folder of a run of the model file: the folder named after the model beside it,
	 * then a folder per scenario when there are several, then a folder per variation when there
	 * are several (whose shared files lie in the scenario's folder).
	 */
	public static SimOutputDir getOutputDir(String filename, String scenarioName, int scenarioCount, int variationIndex, int variationCount)
		throws IOException
	{
		File model = new File(filename).getCanonicalFile();
		String root = InfernoUtil.rootFn(model.getName());
		Path dir = model.toPath().resolveSibling(root);
		if (scenarioCount > 1) dir = dir.resolve(scenarioName);
		Path basename = Path.of(root);
		Path outputDir = dir;
		if (variationCount > 1)
		{
			String variation = String.format("%s_%d", root, variationIndex + 1);
			outputDir = dir.resolve(variation);
			basename = Path.of(variation);
		}
		return new SimOutputDir(scenarioName, variationIndex, variationCount, new SimOutputDir.Layout(outputDir, basename, Path.of(root)));
	}

	/**
	 * Makes each scenario active in turn and visits it, until the visitor returns false. With
	 * restore, the scenario active before is made active again at the end.
	 */
	public static void forEachScenarioActivated(MerlinData md, Collection<Scenario> scenarios, boolean restore, IScenarioVisitor visitor)
	{
		Scenario prev = md.ui(() -> md.scenarios.getActive());
		int index = 0;
		try
		{
			for (Scenario scenario : scenarios)
			{
				boolean prevActive = scenario == prev;
				activate(md, scenario);
				if (!visitor.visit(scenario, index++, scenarios.size(), prevActive)) break;
			}
		}
		finally
		{
			if (restore) activate(md, prev);
		}
	}

	private static void activate(MerlinData md, Scenario scenario)
	{
		md.ui(() -> {
			if (md.scenarios.getActive() == scenario) return;
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				md.scenarios.setActive(scenario);
			}
		});
	}

//----------------------------------------
// Names

	/**
	 * Accepts names that are not blank and can name a folder.
	 */
	public static Predicate<String> getValidScenarioNamePredicate()
	{
		return name -> name != null && !name.isBlank() && name.chars().noneMatch(c -> INVALID_NAME_CHARS.indexOf(c) >= 0 || c < ' ');
	}

//----------------------------------------
// Scenario properties and overrides

	/**
	 * The property as a property scenarios may override, if it is one.
	 */
	public static Optional<IDisplayProp<?>> asScenarioProp(Object prop)
	{
		if (prop instanceof IDisplayProp<?> dprop && dprop.asProp().streamMarkers().anyMatch(m -> m == MerlinData.SCENARIO_MARKER))
			return Optional.of(dprop);
		return Optional.empty();
	}

	/**
	 * Whether scenarios may override properties of the object.
	 */
	public static boolean getScenariosSupported(IMerlinObj obj)
	{
		return obj instanceof AMerlinObj aobj && aobj.getScenariosSupported();
	}

	/**
	 * The scenario properties every object has.
	 */
	public static Set<IDisplayProp<?>> getSupportedScenarioProps(Collection<? extends IMerlinObj> objs, PropertyDefs.ScenarioProps filter)
	{
		Set<IDisplayProp<?>> result = null;
		for (IMerlinObj obj : objs)
		{
			Set<IDisplayProp<?>> props = new LinkedHashSet<>(obj.getAllLocalProperties().getScenarioProps(filter));
			if (result == null) result = props;
			else result.retainAll(props);
		}
		return result == null ? new LinkedHashSet<>() : result;
	}

	/**
	 * Which properties the scenario overrides on all of the objects, and on only some.
	 */
	public static MixedOverrideState getScenarioOverrideState(Scenario scenario, Collection<? extends IMerlinObj> objs)
	{
		Map<IDisplayProp<?>, Integer> counts = new HashMap<>();
		for (IMerlinObj obj : objs)
		{
			scenario.streamCustomProps(obj).forEach(prop -> counts.merge(prop, 1, Integer::sum));
		}
		Set<IDisplayProp<?>> overrides = new LinkedHashSet<>(), mixed = new LinkedHashSet<>();
		counts.forEach((prop, count) -> (count == objs.size() ? overrides : mixed).add(prop));
		return new MixedOverrideState(overrides, mixed);
	}

	/**
	 * Makes the scenario override, on each object, the properties of the state it has, keeping
	 * its own overrides of the mixed properties.
	 */
	public static void applyScenarioOverrideState(MerlinData md, Scenario scenario, Collection<? extends IMerlinObj> objs, MixedOverrideState state)
	{
		if (scenario.isDefault()) return;
		try (var pause = md.getEvents().openPause(false))
		{
			for (IMerlinObj obj : objs)
			{
				Set<IDisplayProp<?>> supported = obj.getAllLocalProperties().getScenarioProps(PropertyDefs.ScenarioProps.DISPLAY);
				Set<IDisplayProp<?>> props = new LinkedHashSet<>();
				scenario.streamCustomProps(obj).filter(state.mixed()::contains).forEach(props::add);
				state.overrides().stream().filter(supported::contains).forEach(props::add);
				md.scenarios.setOverrides(md, obj, Map.of(scenario, List.copyOf(props)));
			}
		}
	}

	/**
	 * Whether one of the properties is overridden on some objects and not on others.
	 */
	public static boolean isMixedOverrides(MixedOverrideState state, Collection<Object> props)
	{
		return props.stream().map(ScenarioUtil::asScenarioProp).flatMap(Optional::stream).anyMatch(state.mixed()::contains);
	}

	/**
	 * Whether the active scenario (not the default) overrides one of the properties on the
	 * objects, so their labels show it.
	 */
	public static boolean isLabelActiveOverride(MerlinData md, Collection<? extends IMerlinObj> objs, Collection<Object> props)
	{
		Scenario active = md.scenarios.getActive();
		if (active == null || active.isDefault()) return false;
		for (IMerlinObj obj : objs)
		{
			for (Object prop : props)
			{
				Object key = prop instanceof IDisplayProp<?> dprop ? dprop.asProp() : prop;
				if (key instanceof TypedProp<?> && active.isOverridden(obj, key)) return true;
			}
		}
		return false;
	}
}
