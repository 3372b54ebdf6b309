/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a preview that
 * animates the displays themselves, through the manager's hook. Nothing is drawn here, so it keeps
 * nothing.
 */
package thunderheadeng.scene3d.transformpreview;

import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

public class GeomDispTransformPreview<T, D> implements ITransformPreview {
	/**
	 * The animation of a display that does not move.
	 */
	public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim(identity());

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	/**
	 * How the preview reaches the displays of a manager.
	 */
	public interface IAppHook<T, D> {
		D getDisplay(IDisplayMgr<T> mgr, T obj);

		void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends D> displays, Function<D, PrimTransformAnim> anims);

		void hide(IDisplayMgr<T> mgr, Collection<? extends D> displays);

		/**
		 * Gives each copy (v2) the visibility and selection of its source (v1).
		 */
		void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<D, D>> displays);

		void transformUpdated(IDisplayMgr<T> mgr);
	}

	public GeomDispTransformPreview(IDisplayMgr<T> mgr, IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
			boolean copyMode, IAppHook<T, D> hook) {
	}
}
