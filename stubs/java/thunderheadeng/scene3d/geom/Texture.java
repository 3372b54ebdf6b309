/*
 * Stand-in for the renderer's materials, written from the project's calls: an image applied to a
 * surface through a set of texture coordinates.
 */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.image.IImage;

public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IImage image;
	public final String uvSet;

	private Texture(IImage image, String uvSet) {
		this.image = image;
		this.uvSet = uvSet;
	}

	/**
	 * A texture tiled across the surface, using the coordinates of the named set.
	 */
	public static Texture repeated(IImage image, String uvSet) {
		return new Texture(image, uvSet);
	}
}
