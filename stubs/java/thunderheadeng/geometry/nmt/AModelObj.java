/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.function.IntPredicate;

/**
 * Base of the model's faces, edges and vertices: the ids of the groups the object is part of.
 * A groups array may be shared between objects, so it is never changed in place.
 */
public abstract class AModelObj implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int[] groups = new int[0];

	public boolean partOfGroup(int id)
	{
		return NmtUtil.findGroup(groups, id);
	}

	/** True when some group passes test. */
	public boolean testGroups(IntPredicate test)
	{
		return NmtUtil.testGroups(groups, test);
	}

	public void addGroup(int id)
	{
		addGroups(new int[] { id });
	}

	public void addGroups(int[] ids)
	{
		groups = NmtUtil.union(groups, ids);
	}

	public void removeGroup(int id)
	{
		removeGroups(new int[] { id });
	}

	public void removeGroups(int[] ids)
	{
		int[] result = new int[groups.length];
		int n = 0;
		for (int g : groups) {
			if (!NmtUtil.findGroup(ids, g)) { result[n++] = g; }
		}
		if (n != groups.length) { groups = java.util.Arrays.copyOf(result, n); }
	}
}
