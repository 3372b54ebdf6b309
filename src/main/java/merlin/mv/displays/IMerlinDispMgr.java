/*
 * Adds Merlin needs to the scene display-manager contract: event-driven updates, ownership by type
 * and filter, display lookup, clip refresh and scene listing.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.BasicTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;

public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {
    void update(Events events);
    void updateAll();
    Class<T> getType();
    Predicate<T> getFilter();
    IMerlinDisplay getDisplay(T value);
    void updateClipping(ClippingDisplayMgr clipMgr);

    default boolean isManaged(Object obj) {
        // An object is managed only if it is an instance of getType and passes getFilter; with a
        // reject-all filter, nothing is managed.
        return getType().isInstance(obj) && getFilter().test(getType().cast(obj));
    }

    void getScenes(Consumer<ModelScene> scenes);
    void getScenes(T t, Consumer<ModelScene> scenes);

    /**
     * The default preview is a BasicTransformPreview between this manager and the copy manager.
     */
    default ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, 
            Collection<? extends T> objs, boolean copyMode) {
        return new BasicTransformPreview<>(this, copyMgr, objs, copyMode);
    }
}
