/*
 * Stand-in for the renderer's display management, written from the project's calls: keeps the
 * displays of model objects of type T in the scenes of a view.
 */
package thunderheadeng.scene3d;

import java.util.Collection;

import thunderheadeng.scene3d.transformpreview.ITransformPreview;

public interface IDisplayMgr<T> {
	void addDisplays(Collection<? extends T> objs);

	void updateDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	void updateVisibility(Collection<? extends T> objs);

	/**
	 * Takes the objects' displays out of the scenes, keeping the displays.
	 */
	void removeFromScene(Collection<? extends T> objs);

	/**
	 * Puts back displays taken out by removeFromScene.
	 */
	void addToScene(Collection<? extends T> objs);

	void removeAll();

	/**
	 * A preview of objs being transformed; in copy mode the copies are shown by copyMgr.
	 */
	ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
			boolean copyMode);
}
