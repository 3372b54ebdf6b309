/*
 * Stand-in for the renderer's picking, written from the project's calls: the application's entry
 * to what a view can pick.
 */
package thunderheadeng.scene3d.picking;

public interface IPickRoot {
	IPickSession beginPicking();
}
