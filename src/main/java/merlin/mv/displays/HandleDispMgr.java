/*
 * Displays handle groups in the single handle scene it is given, each as a BasicDisplay that draws
 * only for the NORMAL target. Display props come from the application's current model view, and
 * transform previews are always empty.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Optional;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.DefSceneProvider;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

/**Special display manager implementation for handle display
 */
public class HandleDispMgr extends AMerlinDispMgr<HandleGroup, GeomDispMgr.BasicDisplay> {
    public HandleDispMgr(MerlinData md, GlobalDisplayMgr.SceneInfo handleScene) {
        // The scene provider puts every handle group in the given scene and passes an empty
        // optional.
        super(md, HandleGroup.class, new DefSceneProvider(handleScene, Optional.empty()));
    }

    @Override
    protected GeomDispMgr.BasicDisplay createDisplay(HandleGroup obj, boolean visible, boolean selected) {
        MerlinDispProps dispProps = MerlinApp.getApp().getModelView().getDisplayProps();
        GeomDispMgr.BasicDisplay disp = new GeomDispMgr.BasicDisplay(dispProps, obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    public ITransformPreview getTransformPreview(final IDisplayMgr<? super HandleGroup> copyMgr, 
            final Collection<? extends HandleGroup> objs, final boolean copyMode) {
        // Handles get no preview while a transform is in progress.
        return EmptyTransformPreview.INSTANCE;
    }
}
