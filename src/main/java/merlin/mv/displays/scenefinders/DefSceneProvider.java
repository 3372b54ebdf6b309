/*
 * Serves as a scene provider that is also its own single scene. getPossibleScenes lists only
 * itself, getScene returns itself when the filter accepts the object, and each render target maps
 * to the fixed normal scene or the optional cap scene.
 */
package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.mv.displays.GlobalDisplayMgr.SceneInfo;
import merlin.mv.displays.RenderTarget;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;

public class DefSceneProvider<T extends IDisplayableGeomSrc> implements ISceneProvider<T>, ISceneProvider.IScene<T> {
	
	private final Optional<SceneInfo> d_normalScene, d_capScene;
	private final Predicate<T> d_filter;
	
	public DefSceneProvider(SceneInfo normalScene, Optional<SceneInfo> capScene) {
		this(normalScene, capScene, Filters.acceptAll());
	}

	public DefSceneProvider(SceneInfo normalScene, Optional<SceneInfo> capScene, Predicate<T> filter) {
		// Optional.of throws NullPointerException on a null normalScene, so a normal scene is
		// required.
		d_normalScene = Optional.of(normalScene);
		d_capScene = capScene;
		d_filter = filter;
	}

	public Collection<? extends IScene<T>> getPossibleScenes() {
		return List.of(this);
	}
	
	public Optional<? extends IScene<T>> getScene(T obj) {
		return d_filter.test(obj) ? Optional.of(this) : Optional.empty(); 
	}

	/**
	 * Must be overridden because ISceneProvider and IScene both supply a default with this
	 * signature. Reports the normal scene first, then the cap scene if present.
	 */
	public void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
		infos.accept(d_normalScene.get());
		d_capScene.ifPresent(infos);
	}

	public Predicate<T> getFilter() {
		return d_filter;
	}

	public Optional<SceneInfo> getModelScene(RenderTarget target) {
		switch(target) {
		case NORMAL: return d_normalScene;
		case CLIP_CAPS: return d_capScene;
		}
		assert(false);
		return Optional.ofNullable(null);
	}

}
