/*
 * Stand-in for the renderer's native transfer, written from the project's calls: a Java object that
 * the native renderer mirrors under an integer key. No native renderer runs here, so nothing is
 * mirrored and marking the mirror dirty does nothing.
 */
package thunderheadeng.io.nativexfer;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ANativelyMirrored implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicInteger s_nextKey = new AtomicInteger();

	/**
	 * Given on first use, so a deserialized object gets a fresh key.
	 */
	private transient int d_key;

	public int getKey() {
		if (d_key == 0)
			d_key = s_nextKey.incrementAndGet();
		return d_key;
	}

	/**
	 * The class whose native counterpart mirrors this object.
	 */
	public Class<?> resolveNativeClass() {
		return getClass();
	}

	public void markNativeDirty() {
	}
}
