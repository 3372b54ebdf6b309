/*
 * Replacement for the maker's library, written from the project's calls: a property that knows
 * the type of its value and carries markers, which tell what its changes mean.
 */
package thunderheadeng.util;

import java.util.Set;
import java.util.stream.Stream;

public class TypedProp<T> extends IPropertySet.Prop<T>
{
	/** The class of the values (the raw class, taken as Class<T>, for generic value types). */
	public final Class<T> type;
	private final Set<Object> d_markers;

	public TypedProp(Object key, Class<? super T> type, Set<Object> markers)
	{
		this(key, type, null, markers);
	}

	@SuppressWarnings("unchecked")
	protected TypedProp(Object key, Class<? super T> type, T defVal, Set<Object> markers)
	{
		super(key, defVal);
		this.type = (Class<T>)type;
		d_markers = Set.copyOf(markers);
	}

	public Stream<Object> streamMarkers()
	{
		return d_markers.stream();
	}
}
