/*
 * Stand-in for the renderer's drawing surface, written from the project's calls.
 */
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderSurface {
	/**
	 * An OpenGL version.
	 */
	record Version(int major, int minor, int release) {
	}
}
