/*
 * Stand-in for the renderer's transform previews, written from the project's calls: several
 * previews shown together.
 */
package thunderheadeng.scene3d.transformpreview;

import java.util.List;

public class CompositeTransformPreview implements ITransformPreview {
	private final List<ITransformPreview> d_previews;

	public CompositeTransformPreview(List<ITransformPreview> previews) {
		d_previews = previews;
	}
}
