package inferno.data2;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;

/** The look of a component in the results: its material attributes and the world size of one texture tile. */
public class Material implements IMaterial, Serializable {
	private static final long serialVersionUID = 1L;

	public final IMatAttrs attrs;
	public final double worldWidth;
	public final double worldHeight;

	public Material(IMatAttrs attrs, double worldWidth, double worldHeight) {
		this.attrs = attrs;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	@Override
	public IMatAttrs getAttributes() {
		return attrs;
	}
}
