/*
 * Stand-in for the renderer's layering, written from the project's calls: a layer that clears the
 * color and/or depth drawn below it. Nothing is drawn here, so it keeps nothing.
 */
package thunderheadeng.scene3d.nativebuffered;

public class ClearableBackground implements OverlayLayout.ILayer {
	public ClearableBackground(boolean clearColor, boolean clearDepth) {
	}
}
