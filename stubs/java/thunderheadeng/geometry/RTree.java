/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Spatial index of objects by their bounds. This replacement keeps the entries in insertion
 * order and tests each one on a search, which gives the same results as a tree; the node sizes
 * are accepted and condensing has nothing to do.
 */
public class RTree<T>
{
	private final List<T> d_objs = new ArrayList<>();
	private final Map<T, AABox> d_bounds = new IdentityHashMap<>();

	public RTree(int minChildren, int maxChildren) { }

	/** Adds obj with the given bounds (replacing its old bounds if it is already here). */
	public void insert(AABox bounds, T obj)
	{
		if (d_bounds.put(obj, bounds) == null) { d_objs.add(obj); }
	}

	public boolean remove(T obj)
	{
		if (d_bounds.remove(obj) == null) { return false; }
		for (int i = 0; i < d_objs.size(); ++i) {
			if (d_objs.get(i) == obj) { d_objs.remove(i); break; }
		}
		return true;
	}

	public AABox getBounds(T obj)
	{
		return d_bounds.get(obj);
	}

	/** The bounds of all the entries (empty when there are none). */
	public AABox getBoundingBox()
	{
		AABox result = new AABox();
		for (AABox b : d_bounds.values()) { result.add(b); }
		return result;
	}

	/** Marks every object whose bounds pass the test. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		for (T obj : new ArrayList<>(d_objs)) {
			if (test.test(d_bounds.get(obj))) { result.mark(obj, Containment.INTERSECTS); }
		}
	}

	public void clear()
	{
		d_objs.clear();
		d_bounds.clear();
	}

	public void pauseCondensing() { }

	public void resumeCondensing() { }
}
