/*
 * Stand-in for the renderer's text, written from the project's calls: the font labels are drawn
 * with. Nothing is drawn here, so the font is not kept.
 */
package thunderheadeng.scene3d.text;

public class RenderFont {
	/**
	 * MODE_2D draws text facing the screen at a fixed size in pixels.
	 */
	public enum Mode {
		MODE_2D,
	}

	public RenderFont(int size, Mode mode) {
	}
}
