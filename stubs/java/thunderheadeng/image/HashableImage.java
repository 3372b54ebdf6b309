/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/** An image compared and hashed by its pixels: equal to any image with the same pixels. */
public class HashableImage
{
	private final IImage d_image;

	public HashableImage(IImage image)
	{
		d_image = image;
	}

	/** True for an image (or HashableImage) of the same size and pixels. */
	@Override
	public boolean equals(Object obj)
	{
		IImage other = obj instanceof HashableImage ? ((HashableImage)obj).d_image : obj instanceof IImage ? (IImage)obj : null;
		if (other == null) return false;
		BufferedImage a = d_image.getPixels(), b = other.getPixels();
		if (a == null || b == null) return a == b;
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && Arrays.equals(argb(a), argb(b));
	}

	@Override
	public int hashCode()
	{
		BufferedImage a = d_image.getPixels();
		return a == null ? 0 : Arrays.hashCode(argb(a));
	}

	private static int[] argb(BufferedImage img)
	{
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}
}
