/*
 * Stand-in for the renderer's cameras, written from the project's calls: a camera with parallel
 * projection.
 */
package thunderheadeng.scene3d.nativebuffered;

public class OrthoCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/**
	 * worldHeight is the height of the view in model units.
	 */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord {
		private static final long serialVersionUID = 1L;

		public final double worldHeight;

		public FrustumRecord(double worldHeight) {
			this.worldHeight = worldHeight;
		}
	}

	public OrthoCamera(CameraRecord state) {
		super(state);
	}

	@Override
	public Camera createCopyCam() {
		return new OrthoCamera(d_state);
	}
}
