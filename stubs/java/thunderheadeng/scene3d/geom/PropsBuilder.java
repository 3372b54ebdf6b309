/*
 * Stand-in for the renderer's display props, written from the project's calls: collects props
 * primitive by primitive, in primitive order, merging neighbours with equal props into runs.
 */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropsBuilder {
	private final List<IPrimProps> d_props = new ArrayList<>();
	/**
	 * End (exclusive primitive index) of each run.
	 */
	private final List<Integer> d_ends = new ArrayList<>();

	public void add(IPrimProps props) {
		add(props, 1);
	}

	public void add(IPrimProps props, int count) {
		if (count <= 0)
			return;
		int last = d_props.size() - 1;
		if (last >= 0 && d_props.get(last).equals(props)) {
			d_ends.set(last, d_ends.get(last) + count);
		} else {
			d_props.add(props);
			d_ends.add(size() + count);
		}
	}

	/**
	 * Adds the props of the first count primitives of props.
	 */
	public void add(IPropsSrc props, int count) {
		for (int offset = 0; offset < count;) {
			int run = props.getUniformCount(offset, count - offset);
			add(props.get(offset), run);
			offset += run;
		}
	}

	/**
	 * The number of primitives added so far.
	 */
	public int size() {
		return d_ends.isEmpty() ? 0 : d_ends.get(d_ends.size() - 1);
	}

	public IPropsSrc finalizeProps() {
		if (d_props.isEmpty())
			return uniform(IPrimProps.DEF);
		return new Runs(d_props.toArray(new IPrimProps[0]), d_ends.stream().mapToInt(Integer::intValue).toArray());
	}

	/**
	 * The same props for every primitive.
	 */
	public static IPropsSrc uniform(IPrimProps props) {
		return new Runs(new IPrimProps[] { props }, new int[] { Integer.MAX_VALUE });
	}

	/**
	 * The last run also covers every primitive after it.
	 */
	private static class Runs implements IPropsSrc, Serializable {
		private static final long serialVersionUID = 1L;

		private final IPrimProps[] d_props;
		private final int[] d_ends;

		Runs(IPrimProps[] props, int[] ends) {
			d_props = props;
			d_ends = ends;
		}

		private int run(int primIx) {
			int ix = Arrays.binarySearch(d_ends, primIx + 1);
			if (ix < 0)
				ix = -ix - 1;
			return Math.min(ix, d_props.length - 1);
		}

		@Override
		public IPrimProps get(int primIx) {
			return d_props[run(primIx)];
		}

		@Override
		public int getUniformCount(int offset, int max) {
			int run = run(offset);
			if (run == d_props.length - 1)
				return Math.max(1, max);
			return Math.max(1, Math.min(d_ends[run] - offset, max));
		}
	}
}
