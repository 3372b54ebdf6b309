/*
 * Stand-in for the renderer's text, written from the project's calls: how a source's labels are
 * drawn.
 */
package thunderheadeng.scene3d.text;

public class TextAttrs {
	public final RenderFont font;
	public final boolean alwaysOnTop;

	public TextAttrs(RenderFont font, boolean alwaysOnTop) {
		this.font = font;
		this.alwaysOnTop = alwaysOnTop;
	}
}
