/*
 * Stand-in for the renderer's handle manipulation, written from the project's calls: the handles
 * of the objects being edited, drawn as one source. No manipulation starts here, so a group holds
 * no handle geometry.
 */
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class HandleGroup implements IDisplayableGeomSrc {
	private boolean d_visible = true;

	@Override
	public AABox getBounds() {
		return null;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
	}
}
