/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.util.value;

import java.util.List;

/** A value that changes at given times of the simulation, starting from its initial value. */
public interface IVariant<T>
{
	/** The value at time zero. */
	T getInitialValue();

	/**
	 * Each time the value is set and the value from then on, in order of time.
	 * @param includeInitial whether the entry at time zero (the initial value) is included
	 */
	List<DiscreteVariant.Entry<T>> getDiscreteValues(boolean includeInitial);

	/** True when the value is val at every time. */
	boolean isAlways(T val);
}
