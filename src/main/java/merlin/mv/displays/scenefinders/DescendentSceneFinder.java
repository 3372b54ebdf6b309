/*
 * Maps objects to scenes by ancestry. Each configured parent owns a normal scene and an optional
 * cap scene, and the inherited getScene picks the first parent whose hierarchy reports the object
 * as its descendant.
 */
package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import merlin.data.MerlinHierarchy;
import merlin.mv.displays.GlobalDisplayMgr.SceneInfo;
import merlin.mv.displays.RenderTarget;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class DescendentSceneFinder<T extends IDisplayableGeomSrc> implements ISceneProvider<T> {
	
	private record ParentScene<T extends IDisplayableGeomSrc>
	(MerlinHierarchy hierarchy, Object parent, SceneInfo normalScene, Optional<SceneInfo> capScene) implements IScene<T> {

		public Predicate<T> getFilter() {
			return o -> hierarchy.isDescendent(parent, o);
		}

		public Optional<SceneInfo> getModelScene(RenderTarget target) {
			switch(target) {
			case NORMAL: return Optional.of(normalScene);
			case CLIP_CAPS: return capScene;
			}
			assert(false);
			return Optional.ofNullable(null);
		}
		
	}
	
	
	private final List<ParentScene<T>> d_parentScenes;

	/**
	 * parentAndScenes is read as flat triples of parent, normal SceneInfo, and cap SceneInfo or
	 * null, so six arguments yield two ParentScene entries. Because getScene takes the first
	 * match, argument order sets priority where parents overlap.
	 */
	public DescendentSceneFinder(MerlinHierarchy hier, Object ... parentAndScenes) {
		assert(parentAndScenes.length%3 == 0);
		d_parentScenes = new ArrayList<>(parentAndScenes.length/3);
		for(int m=0; m<parentAndScenes.length; m+=3) {
			d_parentScenes.add(new ParentScene<>(hier, parentAndScenes[m],
					(SceneInfo)parentAndScenes[m+1],
					Optional.ofNullable((SceneInfo)parentAndScenes[m+2])));
		}
	}

	public Collection<? extends IScene<T>> getPossibleScenes() {
		return d_parentScenes;
	}

}
