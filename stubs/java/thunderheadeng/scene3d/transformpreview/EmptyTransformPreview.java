/*
 * Stand-in for the renderer's transform previews, written from the project's calls: shows nothing.
 */
package thunderheadeng.scene3d.transformpreview;

public final class EmptyTransformPreview implements ITransformPreview {
	public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

	private EmptyTransformPreview() {
	}
}
