/*
 * Stand-in for the renderer's model scenes, written from the project's calls: the objects a view
 * draws with one camera and one set of options. Nothing is drawn here; the scene keeps them.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

public class ModelScene {
	private final Set<IDisplayable> d_objs = new LinkedIdentityHashSet<>();
	private Camera d_camera;
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();

	public synchronized void addObjects(Collection<? extends IDisplayable> objs) {
		d_objs.addAll(objs);
	}

	public synchronized void removeObjects(Collection<? extends IDisplayable> objs) {
		d_objs.removeAll(objs);
	}

	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));
	}

	public void addSceneObjects(ISceneObject... objs) {
		addObjects(Arrays.asList(objs));
	}

	public void removeSceneObjects(ISceneObject... objs) {
		removeObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(IRenderable... objs) {
		addObjects(Arrays.asList(objs));
	}

	/**
	 * A copy of the objects held.
	 */
	synchronized List<IDisplayable> getObjects() {
		return new ArrayList<>(d_objs);
	}

	public Camera getCamera() {
		return d_camera;
	}

	public void setCamera(Camera camera) {
		d_camera = camera;
	}

	public SceneRenderOptions getDrawProps() {
		return d_drawProps;
	}

	public void setDrawProps(SceneRenderOptions props) {
		d_drawProps = props;
	}
}
