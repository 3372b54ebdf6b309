/*
 * Stand-in for the renderer's layering, written from the project's calls: a layer that draws model
 * scenes, each with its own camera or all with the one given.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

public class SceneRenderer implements OverlayLayout.ILayer {
	private final Camera d_camera;
	private final List<ModelScene> d_scenes;

	public SceneRenderer(List<ModelScene> scenes) {
		this(null, scenes);
	}

	public SceneRenderer(Camera camera, List<ModelScene> scenes) {
		d_camera = camera;
		d_scenes = scenes;
	}
}
