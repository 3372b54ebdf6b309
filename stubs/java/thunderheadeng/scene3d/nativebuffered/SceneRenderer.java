/*
 * Stand-in for the renderer's layering, written from the project's calls: a layer that draws model
 * scenes, each with its own camera or all with the one given. Nothing is drawn here, so it keeps
 * nothing.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

public class SceneRenderer implements OverlayLayout.ILayer {
	public SceneRenderer(List<ModelScene> scenes) {
	}

	public SceneRenderer(Camera camera, List<ModelScene> scenes) {
	}
}
