/*
 * Stand-in for the renderer's native transfer, written from the project's calls. No native
 * renderer runs here: calls do nothing, and the reads of their results give empty values.
 */
package thunderheadeng.io.nativexfer;

import java.util.function.Function;

public class NativeManager {
	public void lockWriteBuffer() {
	}

	public void unlockWriteBuffer() {
	}

	/**
	 * Calls method number methodId of obj's native mirror.
	 */
	public void execMethod(Class<?> cls, Object obj, int methodId, Object... args) {
	}

	/**
	 * Calls method number methodId of obj's native mirror, then reads its result with get.
	 */
	public <T> T exec(Class<?> cls, Object obj, int methodId, Function<NativeManager, T> get, Object... args) {
		return get.apply(this);
	}

	public Object read() {
		return null;
	}

	public double readDouble() {
		return 0.0;
	}

	public float readFloat() {
		return 0.0f;
	}
}
