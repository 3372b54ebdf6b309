/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * An urn of balls, each drawn with the same chance (and put back): a value given n times has
 * weight n.
 */
public class Urn<T> implements IUrn<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<T> d_balls;

	@SafeVarargs
	public Urn(T... balls)
	{
		this(Arrays.asList(balls));
	}

	public Urn(Collection<? extends T> balls)
	{
		d_balls = new ArrayList<>(balls);
	}

	/** A ball drawn at random, null from an empty urn. */
	@Override
	public T getValue(Random rnd)
	{
		return d_balls.isEmpty() ? null : d_balls.get(rnd.nextInt(d_balls.size()));
	}

	@Override
	public Map<T, Double> getWeights()
	{
		Map<T, Double> weights = new LinkedHashMap<>();
		for (T ball : d_balls)
			weights.merge(ball, 1.0, Double::sum);
		return weights;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Urn && getWeights().equals(((Urn<?>)obj).getWeights());
	}

	@Override
	public int hashCode()
	{
		return getWeights().hashCode();
	}

	@Override
	public String toString()
	{
		return format2(String::valueOf);
	}
}
