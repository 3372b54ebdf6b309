/*
 * Replacement for the maker's library, written from the project's calls: the changes of a batch
 * that concern objects of one class.
 */
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventChannel<T>
{
	/** The change sent when an object changed in a way that no more specific change names. */
	public static final Object EVT_GENERAL = "EVT_GENERAL";

	private final Class<T> d_type;
	final Set<T> d_added = new LinkedIdentityHashSet<>();
	final Set<T> d_removed = new LinkedIdentityHashSet<>();
	final Map<T, Set<Object>> d_changes = new LinkedIdentityHashMap<>();

	EventChannel(Class<T> type)
	{
		d_type = type;
	}

	public Class<T> getObjectType()
	{
		return d_type;
	}

	public Set<T> getRemovedObjs()
	{
		return Collections.unmodifiableSet(d_removed);
	}

	public boolean hasAddedObjs()
	{
		return !d_added.isEmpty();
	}

	public boolean hasRemovedObjs()
	{
		return !d_removed.isEmpty();
	}

	/** Every change made to objects of this channel. */
	public Set<Object> getChanges()
	{
		Set<Object> result = new LinkedHashSet<>();
		d_changes.values().forEach(result::addAll);
		return result;
	}

	/** Objects changed with any of the given changes, or with any change when none is given. */
	public Set<T> getChangedObjs(Object... changes)
	{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Map.Entry<T, Set<Object>> e : d_changes.entrySet())
			if (changes.length == 0 || java.util.Arrays.stream(changes).anyMatch(e.getValue()::contains))
				result.add(e.getKey());
		return result;
	}

	public boolean hasChangedObjs(Object... changes)
	{
		return !getChangedObjs(changes).isEmpty();
	}

	public boolean containsChange(Object change)
	{
		for (Set<Object> changes : d_changes.values())
			if (changes.contains(change))
				return true;
		return false;
	}

	boolean isEmpty()
	{
		return d_added.isEmpty() && d_removed.isEmpty() && d_changes.isEmpty();
	}
}
