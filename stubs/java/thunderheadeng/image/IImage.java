/*
 * Replacement of the maker's library interface, written from the project's calls.
 */
package thunderheadeng.image;

import java.awt.image.BufferedImage;

/** An image read from a file, such as a material's texture. */
public interface IImage
{
	String getFilename();

	/** The pixels, read when first asked for; null when the file cannot be read. */
	BufferedImage getPixels();

	/** The image with its pixels held in memory (and stored with a saved model). */
	IImage cacheImage();

	/**
	 * Writes the image to the file: a copy of the original file when it has the same extension,
	 * else the pixels in the format of the extension (PNG when unknown).
	 * @param options encoder options of the renderer's image library: not used here
	 * @return false when it could not be written
	 */
	boolean save(String filename, int options);
}
