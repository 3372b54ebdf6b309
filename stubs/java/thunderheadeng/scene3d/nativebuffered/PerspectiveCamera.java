/*
 * Stand-in for the renderer's cameras, written from the project's calls: a camera with a field of
 * view.
 */
package thunderheadeng.scene3d.nativebuffered;

public class PerspectiveCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/**
	 * fov is the field of view in radians.
	 */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord {
		private static final long serialVersionUID = 1L;

		public final double fov;

		public FrustumRecord(double fov) {
			this.fov = fov;
		}
	}

	public PerspectiveCamera(CameraRecord state) {
		super(state);
	}

	@Override
	public Camera createCopyCam() {
		return new PerspectiveCamera(d_state);
	}
}
