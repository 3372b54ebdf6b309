/*
 * Stand-in for the renderer's scene contents, written from the project's calls: a displayable
 * drawn from geometry.
 */
package thunderheadeng.scene3d.nativebuffered;

public interface ISceneObject extends IDisplayable {
}
