/*
 * Stand-in for the renderer's text, written from the project's calls: one label, placed by a
 * transform and justified about an offset point, with padding (left, top, right, bottom) and
 * optional background and border colors. Nothing is drawn here, so the label is not kept.
 */
package thunderheadeng.scene3d.text;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class RenderString {
	public enum Justification {
		LEFT,
	}

	public RenderString(String text, Color color, Matrix4d xform, Justification justification, Point3d offset,
			int[] padding, Color background, Color border) {
	}
}
