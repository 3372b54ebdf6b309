/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a transform,
 * kept as a matrix, applied to drawn primitives.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public class PrimTransformAnim implements IPrimTransformAnim, Serializable {
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_xform;

	public PrimTransformAnim(Matrix4d xform) {
		d_xform = new Matrix4d(xform);
	}
}
