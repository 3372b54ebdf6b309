package merlin.data;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The tree of the model: each object's parent and children, kept by identity. Objects enter it
 * when they are attached to a model (top-level roots have the model as parent).
 */
public class MerlinHierarchy
{
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();
	private final Map<Object, Set<Object>> d_children = new IdentityHashMap<>();

	/**
	 * Records parent as the parent of child, moving child from any previous parent.
	 */
	public void add(Object parent, Object child)
	{
		remove(child);
		d_parents.put(child, parent);
		d_children.computeIfAbsent(parent, p -> new LinkedIdentityHashSet<>()).add(child);
	}

	public void addAllToHierarchy(Object parent, Collection<?> children)
	{
		for (Object child : children) add(parent, child);
	}

	/**
	 * Detaches child from its parent; its own children stay attached to it.
	 */
	public void remove(Object child)
	{
		Object parent = d_parents.remove(child);
		if (parent == null) return;
		Set<Object> siblings = d_children.get(parent);
		if (siblings == null) return;
		siblings.remove(child);
		if (siblings.isEmpty()) d_children.remove(parent);
	}

	/**
	 * The parent of obj, or null if obj is a root or unknown.
	 */
	public Object getParent(Object obj)
	{
		return d_parents.get(obj);
	}

	public Collection<Object> getChildren(Object obj)
	{
		Set<Object> children = d_children.get(obj);
		return children == null ? Collections.emptySet() : Collections.unmodifiableSet(children);
	}

	/**
	 * The path from the topmost known ancestor down to obj, both included.
	 */
	public Object[] getPath(Object obj)
	{
		return getPath(obj, null, false);
	}

	/**
	 * The path from below stopParent (or from stopParent itself when includeStop) down to obj.
	 * The path stops at the topmost known ancestor if stopParent is not an ancestor of obj.
	 */
	public Object[] getPath(Object obj, Object stopParent, boolean includeStop)
	{
		Deque<Object> path = new ArrayDeque<>();
		for (Object o = obj; o != null; o = d_parents.get(o))
		{
			if (o == stopParent && o != obj)
			{
				if (includeStop) path.addFirst(o);
				break;
			}
			path.addFirst(o);
		}
		return path.toArray();
	}

	/**
	 * The nearest proper ancestor of obj that is of the given type, or null.
	 */
	public <T> T getAncestor(Object obj, Class<T> type)
	{
		for (Object o = d_parents.get(obj); o != null; o = d_parents.get(o))
		{
			if (type.isInstance(o)) return type.cast(o);
		}
		return null;
	}

	/**
	 * Whether obj lies below ancestor in the tree (obj itself does not count).
	 */
	public boolean isDescendent(Object ancestor, Object obj)
	{
		for (Object o = d_parents.get(obj); o != null; o = d_parents.get(o))
		{
			if (o == ancestor) return true;
		}
		return false;
	}
}
