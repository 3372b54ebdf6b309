/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a preview of
 * objects of any display manager. Nothing is drawn here, so it keeps nothing.
 */
package thunderheadeng.scene3d.transformpreview;

import java.util.Collection;

import thunderheadeng.scene3d.IDisplayMgr;

public class BasicTransformPreview<T> implements ITransformPreview {
	public BasicTransformPreview(IDisplayMgr<T> mgr, IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
			boolean copyMode) {
	}
}
