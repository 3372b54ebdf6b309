/*
 * Stand-in for the renderer's legacy material, written from the project's calls: the material of
 * old model files, which served as its own attributes.
 */
package thunderheadeng.legacy.v10.scene3d.geom;

import java.io.File;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;

public class DefMaterial implements IMaterial, IMatAttrs {
	private static final long serialVersionUID = 1L;

	private Texture d_texture;

	@Override
	public IMatAttrs getAttributes() {
		return this;
	}

	/**
	 * The current form of these attributes.
	 */
	public IMatAttrs toMatAttrs() {
		return new MatAttrs(d_texture);
	}

	@Override
	public boolean hasTexture() {
		return d_texture != null;
	}

	@Override
	public IMatAttrs saveImagesTo(File dir) {
		return toMatAttrs().saveImagesTo(dir);
	}
}
