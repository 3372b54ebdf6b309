/*
 * Draws a RasterImage as a native raster object, copying its image, transform and opacity each
 * time update runs. The constructor calls update so a new display starts in step, and only the
 * NORMAL target receives it.
 */
package merlin.mv.displays;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;

import merlin.data.image.RasterImage;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {
    private static final long serialVersionUID = 3854716983938938371L;
    private final RasterImage d_bgImage;

    public ImageDisplay(RasterImage image) {
        d_bgImage = image;
        update();
    }

    @Override
    public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
        switch(target) {
        case NORMAL:
            displays.accept(this);
            break;
        default:
        }
    }

    private IImage getBaseImg() {
        return getImage() != null ? getImage().getBaseImage() : null;
    }

    @Override
    public void update() {
        if(d_bgImage.getImage() != null) {
            // Compared by identity with the base image of the current native image, so an
            // unchanged image is not fetched again from NativeImageMgr.
            if(d_bgImage.getImage() != getBaseImg()) {
                setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
            }
        }
        else {
            // A RasterImage with no image clears the native one.
            setImage(null);
        }
        Matrix4d xform = d_bgImage.getLWXform();
        setTransform(xform);
        setOpacity(d_bgImage.getOpacity());
    }
}
