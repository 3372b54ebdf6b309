/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a preview of
 * objects of any display manager. It keeps what it is given.
 */
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.scene3d.IDisplayMgr;

public class BasicTransformPreview<T> implements ITransformPreview {
	private final IDisplayMgr<T> d_mgr;
	private final IDisplayMgr<? super T> d_copyMgr;
	private final List<T> d_objs;
	private final boolean d_copyMode;

	public BasicTransformPreview(IDisplayMgr<T> mgr, IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
			boolean copyMode) {
		d_mgr = mgr;
		d_copyMgr = copyMgr;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
	}
}
