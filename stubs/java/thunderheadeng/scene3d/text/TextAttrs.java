/*
 * Stand-in for the renderer's text, written from the project's calls: how a source's labels are
 * drawn. Nothing is drawn here, so the attributes are not kept.
 */
package thunderheadeng.scene3d.text;

public class TextAttrs {
	public TextAttrs(RenderFont font, boolean alwaysOnTop) {
	}
}
