/*
 * Stand-in for the renderer's transform previews, written from the project's calls: the displays
 * shown while objects are being moved, rotated or copied.
 */
package thunderheadeng.scene3d.transformpreview;

public interface ITransformPreview {
}
