package merlin.data.material;

import java.util.List;
import java.util.Objects;

import thunderheadeng.image.HashableImage;

/**
 * A material as a map key: equal to another with the same name, tile size and texture pixels.
 */
public class HashMaterial
{
	private final String d_name;
	private final Object d_width, d_height;
	private final List<HashableImage> d_images;

	public HashMaterial(Material mat)
	{
		d_name = mat.getName();
		d_width = mat.getWidth();
		d_height = mat.getHeight();
		d_images = mat.getImages().stream().map(HashableImage::new).toList();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof HashMaterial m && Objects.equals(d_name, m.d_name) && d_width.equals(m.d_width) && d_height.equals(m.d_height)
			&& d_images.equals(m.d_images);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_name, d_width, d_height, d_images);
	}
}
