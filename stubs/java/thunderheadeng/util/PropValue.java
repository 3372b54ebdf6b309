/*
 * Replacement for the maker's library, written from the project's calls: the value of a property
 * on one or more objects. It is present (a uniform value, which may be null), non-uniform (the
 * objects disagree) or unsupported (an object lacks the property).
 */
package thunderheadeng.util;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;

public final class PropValue<T>
{
	private enum State { PRESENT, NON_UNIFORM, UNSUPPORTED }

	private static final PropValue<?> UNSUPPORTED = new PropValue<>(State.UNSUPPORTED, null);
	private static final PropValue<?> NON_UNIFORM = new PropValue<>(State.NON_UNIFORM, null);

	private final State d_state;
	private final T d_val;

	private PropValue(State state, T val)
	{
		d_state = state;
		d_val = val;
	}

	public static <T> PropValue<T> of(T val)
	{
		return new PropValue<>(State.PRESENT, val);
	}

	@SuppressWarnings("unchecked")
	public static <T> PropValue<T> unsupported()
	{
		return (PropValue<T>)UNSUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public static <T> PropValue<T> nonUniform()
	{
		return (PropValue<T>)NON_UNIFORM;
	}

	public T get()
	{
		if (d_state != State.PRESENT)
			throw new NoSuchElementException("No uniform value: " + d_state);
		return d_val;
	}

	public T orElse(T other)
	{
		return d_state == State.PRESENT ? d_val : other;
	}

	public T orElseGet(java.util.function.Supplier<? extends T> other)
	{
		return d_state == State.PRESENT ? d_val : other.get();
	}

	@SuppressWarnings("unchecked")
	public <R> PropValue<R> map(Function<? super T, ? extends R> fn)
	{
		return d_state == State.PRESENT ? of(fn.apply(d_val)) : (PropValue<R>)this;
	}

	/** The value, empty when absent or null. */
	public Optional<T> asOption()
	{
		return d_state == State.PRESENT ? Optional.ofNullable(d_val) : Optional.empty();
	}

	public boolean isPresent()
	{
		return d_state == State.PRESENT;
	}

	public boolean isPresentAndNonNull()
	{
		return d_state == State.PRESENT && d_val != null;
	}

	public boolean isEmpty()
	{
		return d_state != State.PRESENT;
	}

	public boolean isEmptyOrNull()
	{
		return d_state != State.PRESENT || d_val == null;
	}

	public boolean isSupported()
	{
		return d_state != State.UNSUPPORTED;
	}

	public boolean isUnsupported()
	{
		return d_state == State.UNSUPPORTED;
	}

	public boolean isUniform()
	{
		return d_state == State.PRESENT;
	}

	public boolean isNonUniform()
	{
		return d_state == State.NON_UNIFORM;
	}

	@Override
	public String toString()
	{
		return d_state == State.PRESENT ? String.valueOf(d_val) : d_state.toString();
	}
}
