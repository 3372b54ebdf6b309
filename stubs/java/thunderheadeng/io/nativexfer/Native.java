/*
 * Stand-in for the renderer's native transfer, written from the project's calls.
 */
package thunderheadeng.io.nativexfer;

public final class Native {
	public static final NativeManager manager = new NativeManager();

	private Native() {
	}
}
