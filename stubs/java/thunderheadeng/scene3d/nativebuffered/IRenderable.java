/*
 * Stand-in for the renderer's scene contents, written from the project's calls: a displayable that
 * draws itself.
 */
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderable extends IDisplayable {
}
