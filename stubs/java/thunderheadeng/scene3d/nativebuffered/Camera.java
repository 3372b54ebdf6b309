/*
 * Stand-in for the renderer's cameras, written from the project's calls: where a view looks from
 * and what it sees. Nothing is drawn here; the camera keeps its state.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;

public abstract class Camera extends ANativelyMirrored {
	private static final long serialVersionUID = 1L;

	protected CameraRecord d_state;

	protected Camera(CameraRecord state) {
		d_state = state;
	}

	/**
	 * The current state of the camera.
	 */
	public CameraRecord capture() {
		return d_state;
	}

	/**
	 * A new camera of the same kind with the same state.
	 */
	public abstract Camera createCopyCam();
}
