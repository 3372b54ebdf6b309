/*
 * Stand-in for the renderer's picking, written from the project's calls: a collector throws it to
 * drop the object being picked, and the picking goes on with the next object.
 */
package thunderheadeng.scene3d.picking;

public class CancelObjectPicking extends Exception {
	private static final long serialVersionUID = 1L;
}
