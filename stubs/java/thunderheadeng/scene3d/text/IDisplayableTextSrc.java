/*
 * Stand-in for the renderer's text, written from the project's calls: an object that labels its
 * display with text.
 */
package thunderheadeng.scene3d.text;

import java.util.List;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;

public interface IDisplayableTextSrc {
	List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay);

	TextAttrs getTextDisplayAttrs();
}
