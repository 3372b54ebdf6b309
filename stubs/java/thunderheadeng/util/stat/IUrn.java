/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A discrete distribution: values drawn at random in proportion to their weights.
 */
public interface IUrn<T> extends IDistributedVal<T>
{
	/** Each value with its weight, in the order the values were given. */
	Map<T, Double> getWeights();

	/** The values that can be drawn (positive weight), each once. */
	default Stream<T> stream()
	{
		return getWeights().entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey);
	}

	/** Runs the action on each value that can be drawn. */
	default void forEach(Consumer<? super T> action)
	{
		stream().forEach(action);
	}

	/** True when at most one value can be drawn. */
	default boolean isConstant()
	{
		return stream().count() <= 1;
	}

	/** Adds each value that can be drawn to the collection. */
	default void getUnique(Collection<? super T> result)
	{
		stream().forEach(result::add);
	}

	/** A new collection of the given class holding each value that can be drawn. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	default <C extends Collection> C getUnique(Class<C> type)
	{
		try {
			C result = type.getDeclaredConstructor().newInstance();
			getUnique((Collection<? super T>)result);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type + " has no public no-argument constructor", e);
		}
	}

	/** The value alone when constant, else each value with its share, e.g. "A (75%), B (25%)". */
	default String format2(Function<? super T, String> format)
	{
		Map<T, Double> weights = getWeights();
		if (isConstant()) return stream().findFirst().map(format).orElse("");
		double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
		return stream().map(v -> String.format("%s (%.0f%%)", format.apply(v), 100.0 * weights.get(v) / total))
		               .collect(Collectors.joining(", "));
	}
}
