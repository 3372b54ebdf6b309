/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a transform
 * applied to drawn primitives. Nothing is drawn here, so the transform is not kept.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public class PrimTransformAnim implements IPrimTransformAnim, Serializable {
	private static final long serialVersionUID = 1L;

	public PrimTransformAnim(Matrix4d xform) {
	}
}
