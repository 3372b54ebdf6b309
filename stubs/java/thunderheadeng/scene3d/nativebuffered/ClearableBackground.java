/*
 * Stand-in for the renderer's layering, written from the project's calls: a layer that clears the
 * color and/or depth drawn below it.
 */
package thunderheadeng.scene3d.nativebuffered;

public class ClearableBackground implements OverlayLayout.ILayer {
	private final boolean d_clearColor;
	private final boolean d_clearDepth;

	public ClearableBackground(boolean clearColor, boolean clearDepth) {
		d_clearColor = clearColor;
		d_clearDepth = clearDepth;
	}
}
