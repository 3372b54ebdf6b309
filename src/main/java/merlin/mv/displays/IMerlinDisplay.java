/*
 * Common contract for displays: visibility, selection, refresh, and the renderables they give each
 * render target.
 */
package merlin.mv.displays;

import java.util.function.Consumer;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

public interface IMerlinDisplay  {
    void setVisible(boolean visible);
    void setSelected(boolean selected);
    void update();
    
    void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays);
}
