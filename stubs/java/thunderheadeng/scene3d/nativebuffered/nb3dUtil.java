/*
 * Stand-in for the renderer's utilities, written from the project's calls.
 */
package thunderheadeng.scene3d.nativebuffered;

public final class nb3dUtil {
	private nb3dUtil() {
	}

	/**
	 * Registers the mirrored types with the native renderer. None runs here, so there is nothing to
	 * register.
	 */
	public static void registerTypes() {
	}
}
