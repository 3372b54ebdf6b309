/*
 * Replacement for the maker's library, written from the project's calls: a small property set
 * that can be made from a map and emptied.
 */
package thunderheadeng.util;

import java.util.Map;

public class LWPropertySet extends PropertySet
{
	private static final long serialVersionUID = 1L;

	public LWPropertySet()
	{
	}

	public LWPropertySet(Map<Object, Object> map)
	{
		super(map);
	}

	public void clear()
	{
		getMap().clear();
	}

	public boolean isEmpty()
	{
		return getMap().isEmpty();
	}

	public int size()
	{
		return getMap().size();
	}
}
