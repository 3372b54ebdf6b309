/*
 * Stand-in for the renderer's display props, written from the project's calls: the props of each
 * primitive of a geometry, by primitive index, stored as runs of equal props.
 */
package thunderheadeng.scene3d.geom;

public interface IPropsSrc {
	IPrimProps get(int primIx);

	/**
	 * How many primitives from offset on, at most max, share the props of offset (at least 1).
	 */
	int getUniformCount(int offset, int max);
}
