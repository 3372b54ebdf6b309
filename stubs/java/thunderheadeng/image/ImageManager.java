/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import thunderheadeng.io.FilenameManager;

/** Gives the images of files. */
public final class ImageManager
{
	private static final Logger LOGGER = Logger.getLogger(ImageManager.class.getName());

	private ImageManager() {}

	/**
	 * The image of the file; its pixels are read when first needed.
	 * @param options how the renderer would load it (mipmaps, compression): not used without a renderer
	 * @param flags as options
	 */
	public static IImage getImage(String filename, int options, int flags)
	{
		return new FileImage(filename);
	}

	/** An image of a file, its pixels read lazily; once cached, stored with the object holding it. */
	private static class FileImage implements IImage, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String d_filename;
		private boolean d_cached;
		private transient BufferedImage d_pixels;

		FileImage(String filename)
		{
			d_filename = filename;
		}

		@Override
		public String getFilename()
		{
			return d_filename;
		}

		@Override
		public synchronized BufferedImage getPixels()
		{
			if (d_pixels == null) {
				try {
					d_pixels = ImageIO.read(new File(d_filename));
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Cannot read image " + d_filename, e);
				}
			}
			return d_pixels;
		}

		@Override
		public IImage cacheImage()
		{
			getPixels();
			d_cached = d_pixels != null;
			return this;
		}

		@Override
		public boolean save(String filename, int options)
		{
			File src = new File(d_filename), dest = new File(filename);
			try {
				String ext = FilenameManager.splitFilename(dest.getName())[1];
				if (src.isFile() && ext.equalsIgnoreCase(FilenameManager.splitFilename(src.getName())[1])) {
					Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return true;
				}
				BufferedImage img = getPixels();
				return img != null && ImageIO.write(img, ImageIO.getImageWritersBySuffix(ext).hasNext() ? ext : "png", dest);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot save image " + filename, e);
				return false;
			}
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
			if (d_cached) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(d_pixels, "png", png);
				out.writeObject(png.toByteArray());
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			if (d_cached) d_pixels = ImageIO.read(new ByteArrayInputStream((byte[])in.readObject()));
		}
	}
}
