/*
 * Stand-in for the renderer's materials, written from the project's calls: material attributes
 * made of an optional diffuse texture.
 */
package thunderheadeng.scene3d.geom;

import java.io.File;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;

public class MatAttrs implements IMatAttrs {
	private static final long serialVersionUID = 1L;

	/**
	 * The attributes a material dialog may set.
	 */
	public enum Prop {
		TEXTURE,
	}

	private final Texture d_texture;

	public MatAttrs(Texture texture) {
		d_texture = texture;
	}

	public Texture getTexture() {
		return d_texture;
	}

	public static Set<Prop> getSettableProps() {
		return EnumSet.allOf(Prop.class);
	}

	/**
	 * These attributes with the given props taken from other.
	 */
	public MatAttrs mergeWith(IMatAttrs other, Set<Prop> props) {
		Texture tex = d_texture;
		if (props.contains(Prop.TEXTURE))
			tex = other instanceof MatAttrs ? ((MatAttrs) other).d_texture : null;
		return new MatAttrs(tex);
	}

	@Override
	public boolean hasTexture() {
		return d_texture != null;
	}

	@Override
	public IMatAttrs saveImagesTo(File dir) {
		if (d_texture == null)
			return this;
		IImage img = d_texture.image;
		File dest = new File(dir, new File(img.getFilename()).getName());
		// Option 1 writes the image as it is, as MaterialDB does when importing.
		if (!img.save(dest.getAbsolutePath(), 1))
			throw new UncheckedIOException(new IOException("Could not save image to " + dest.getAbsolutePath()));
		IImage saved = ImageManager.getImage(dest.getAbsolutePath(), 3, 0);
		return new MatAttrs(Texture.repeated(saved, d_texture.uvSet));
	}
}
