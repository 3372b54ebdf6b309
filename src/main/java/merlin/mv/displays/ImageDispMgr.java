/*
 * Shows raster images in one fixed scene, giving each image an ImageDisplay set to the requested
 * visibility and selection.
 */
package merlin.mv.displays;

import java.util.Optional;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneProvider;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay> {
    public ImageDispMgr(MerlinData data, ModelView mv, GlobalDisplayMgr.SceneInfo scene) {
        super(data, RasterImage.class, new DefSceneProvider(scene, Optional.empty()));
    }

    @Override
    protected IMerlinDisplay createDisplay(RasterImage obj, boolean visible, boolean selected) {
        ImageDisplay id = new ImageDisplay(obj);
        id.setVisible(visible);
        id.setSelected(selected);
        return id;
    }
}
