/*
 * Stand-in for the renderer's text, written from the project's calls: one label, placed by a
 * transform and justified about an offset point, with padding (left, top, right, bottom) and
 * optional background and border colors.
 */
package thunderheadeng.scene3d.text;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class RenderString {
	public enum Justification {
		LEFT,
	}

	public final String text;
	public final Color color;
	public final Matrix4d xform;
	public final Justification justification;
	public final Point3d offset;
	public final int[] padding;
	public final Color background;
	public final Color border;

	public RenderString(String text, Color color, Matrix4d xform, Justification justification, Point3d offset,
			int[] padding, Color background, Color border) {
		this.text = text;
		this.color = color;
		this.xform = xform;
		this.justification = justification;
		this.offset = offset;
		this.padding = padding;
		this.background = background;
		this.border = border;
	}
}
