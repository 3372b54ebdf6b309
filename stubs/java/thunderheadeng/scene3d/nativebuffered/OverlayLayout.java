/*
 * Stand-in for the renderer's layering, written from the project's calls: the layers a view draws,
 * one over the other, in the order added. Nothing is drawn here, so the layers are not kept.
 */
package thunderheadeng.scene3d.nativebuffered;

public class OverlayLayout {
	/**
	 * One layer of a view.
	 */
	public interface ILayer {
	}

	public void add(ILayer layer) {
	}
}
