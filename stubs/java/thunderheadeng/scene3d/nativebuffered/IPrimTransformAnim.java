/*
 * Stand-in for the renderer's transform previews, written from the project's calls: a transform
 * applied to drawn primitives while an edit is previewed.
 */
package thunderheadeng.scene3d.nativebuffered;

public interface IPrimTransformAnim {
}
