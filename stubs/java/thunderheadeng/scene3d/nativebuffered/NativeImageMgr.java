/*
 * Stand-in for the renderer's image store, written from the project's calls: hands out the
 * renderer's form of an image, one per image.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.IImage;

public final class NativeImageMgr {
	private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

	private NativeImageMgr() {
	}

	public static synchronized NativeImage getImage(IImage image) {
		return s_images.computeIfAbsent(image, NativeImage::new);
	}

	/**
	 * An image as the renderer holds it.
	 */
	public static class NativeImage {
		private final IImage d_base;

		private NativeImage(IImage base) {
			d_base = base;
		}

		public IImage getBaseImage() {
			return d_base;
		}
	}
}
