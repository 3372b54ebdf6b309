/*
 * Stand-in for the renderer's image display, written from the project's calls: an image placed in
 * the scene by a transform. Nothing is drawn here; the object keeps its image only.
 */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public abstract class RasterObj extends Object3D implements IDisplayable {
	private static final long serialVersionUID = 1L;

	private NativeImageMgr.NativeImage d_image;

	public NativeImageMgr.NativeImage getImage() {
		return d_image;
	}

	public void setImage(NativeImageMgr.NativeImage image) {
		d_image = image;
	}

	public void setTransform(Matrix4d xform) {
	}

	public void setOpacity(double opacity) {
	}

	public void setVisible(boolean visible) {
	}

	public void setSelected(boolean selected) {
	}
}
