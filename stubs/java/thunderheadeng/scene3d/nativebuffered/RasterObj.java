/*
 * Stand-in for the renderer's image display, written from the project's calls: an image placed in
 * the scene by a transform. Nothing is drawn here; the object keeps what it is given.
 */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public abstract class RasterObj extends Object3D implements IDisplayable {
	private static final long serialVersionUID = 1L;

	private NativeImageMgr.NativeImage d_image;
	private Matrix4d d_xform = new Matrix4d();
	private double d_opacity = 1.0;
	private boolean d_visible = true;
	private boolean d_selected = false;

	public NativeImageMgr.NativeImage getImage() {
		return d_image;
	}

	public void setImage(NativeImageMgr.NativeImage image) {
		d_image = image;
	}

	public void setTransform(Matrix4d xform) {
		d_xform = new Matrix4d(xform);
	}

	public void setOpacity(double opacity) {
		d_opacity = opacity;
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	public void setSelected(boolean selected) {
		d_selected = selected;
	}
}
