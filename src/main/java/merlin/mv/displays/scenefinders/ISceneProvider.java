/*
 * Routes objects to scenes. A provider exposes candidate scenes, getScene picks the first one
 * whose filter accepts the object, and getAllSceneInfo gathers the SceneInfo of every candidate.
 */
package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.mv.displays.GlobalDisplayMgr.SceneInfo;
import merlin.mv.displays.RenderTarget;

public interface ISceneProvider<MerlinT> {
	
	public Collection<? extends IScene<MerlinT>> getPossibleScenes();
	
	public default Optional<? extends IScene<MerlinT>> getScene(MerlinT obj) {
		return getPossibleScenes().stream().filter(scene -> scene.getFilter().test(obj)).findFirst();
	}

	public default void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
		getPossibleScenes().stream().forEach(scene -> scene.getAllSceneInfo(infos));
	}
	
	
	public interface IScene<MerlinT> {

		public Predicate<MerlinT> getFilter();

		public Optional<SceneInfo> getModelScene(RenderTarget target);

		public default void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
			// Visits render targets in enum declaration order, skipping targets whose scene is
			// empty.
			for(RenderTarget target: RenderTarget.values())
				getModelScene(target).ifPresent(infos);
		}
	}

}
