/*
 * Stand-in for the renderer's display settings, written from the project's calls: how a view asks
 * geometry sources to draw themselves.
 */
package thunderheadeng.scene3d.geom;

public interface IDisplayProps {
	/**
	 * Largest distance allowed between a curve and the straight segments that draw it.
	 */
	double getCurveError();

	boolean isWireframe(Object obj);
}
