/*
 * Base for point displays that hand everything to one BasicDisplay built from display properties,
 * a geometry source and a text source. It is offered only to the NORMAL render target, and
 * selection, visibility and update calls pass straight through to it.
 */
package merlin.mv.displays;

import java.util.function.Consumer;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

/**
 * 3D point shown through a basic geometry and text display.
 *
 */
public abstract class ACirclePointDisplay<T extends IDisplayableGeomSrc> implements IMerlinDisplay {
    /**
     * Built once in the constructor and shared with subclasses.
     */
    protected final GeomDispMgr.BasicDisplay d_geom;

    public ACirclePointDisplay(MerlinDispProps dispProps, //
            T geomSrc, //
            IDisplayableTextSrc textSrc) {
        d_geom = new GeomDispMgr.BasicDisplay(dispProps, geomSrc, textSrc);
    }

    /**
     * Other render targets receive no display objects.
     */
    @Override
    public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
        switch (target) {
        case NORMAL:
            displays.accept(d_geom);
            break;
        default:
            break;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        d_geom.setSelected(selected);
    }

    @Override
    public void setVisible(boolean visible) {
        d_geom.setVisible(visible);
    }

    @Override
    public void update() {
        d_geom.update();
    }
}
