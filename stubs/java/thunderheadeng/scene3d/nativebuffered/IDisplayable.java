/*
 * Stand-in for the renderer's scene contents, written from the project's calls: anything a model
 * scene can hold.
 */
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable {
}
