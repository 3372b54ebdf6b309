/*
 * Stand-in for the renderer's transform previews, written from the project's calls: several
 * previews shown together. Nothing is drawn here, so it keeps nothing.
 */
package thunderheadeng.scene3d.transformpreview;

import java.util.List;

public class CompositeTransformPreview implements ITransformPreview {
	public CompositeTransformPreview(List<ITransformPreview> previews) {
	}
}
