/*
 * Stand-in for the renderer's bounds calculation, written from the project's calls: the box around
 * boxes and drawn objects.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

public class BoundsCalculator {
	private final AABox d_bounds = new AABox();

	public void add(AABox box) {
		d_bounds.add(box);
	}

	/**
	 * Objects that draw nothing known here add nothing.
	 */
	public void add(Object3D... objs) {
		for (Object3D obj : objs) {
			AABox box = obj.getDrawnBounds();
			if (box != null)
				d_bounds.add(box);
		}
	}

	public void add(ModelScene scene) {
		for (IDisplayable obj : scene.getObjects())
			if (obj instanceof Object3D o3d)
				add(o3d);
	}

	public AABox getBounds() {
		return d_bounds;
	}
}
