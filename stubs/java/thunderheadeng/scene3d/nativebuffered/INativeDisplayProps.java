/*
 * Stand-in for the renderer's display settings, written from the project's calls: the settings a
 * view's drawn objects are made with.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface INativeDisplayProps extends IDisplayProps {
}
