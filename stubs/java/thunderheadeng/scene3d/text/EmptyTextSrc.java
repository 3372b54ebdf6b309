/*
 * Stand-in for the renderer's text, written from the project's calls: no text.
 */
package thunderheadeng.scene3d.text;

import java.util.List;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;

public class EmptyTextSrc implements IDisplayableTextSrc {
	public static final EmptyTextSrc INSTANCE = new EmptyTextSrc();

	@Override
	public List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay) {
		return List.of();
	}

	@Override
	public TextAttrs getTextDisplayAttrs() {
		return null;
	}
}
