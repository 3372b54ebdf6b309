/*
 * Stand-in for the renderer's materials, written from the project's calls: the surface attributes
 * of a material.
 */
package thunderheadeng.scene3d.geom;

import java.io.File;
import java.io.Serializable;

public interface IMatAttrs extends Serializable {
	boolean hasTexture();

	/**
	 * Writes the texture images into dir and returns attributes that use the written copies.
	 */
	IMatAttrs saveImagesTo(File dir);
}
