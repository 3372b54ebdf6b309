/*
 * Stand-in for the renderer's geometry display, written from the project's calls: draws a geometry
 * source with display props. Nothing is drawn here; the display keeps its props, source, visibility
 * and selection (not its text or animation) and fetches the source's display geometry when asked
 * for its bounds, again after each update().
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;

public class GeomDisplay extends Object3D implements ISceneObject {
	private static final long serialVersionUID = 1L;

	private final INativeDisplayProps d_props;
	private IDisplayableGeomSrc d_source;
	private boolean d_visible = true;
	private boolean d_selected = false;
	private DisplayGeom d_geom;

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source) {
		this(props, source, GeomDispTransformPreview.IDENTITY_ANIM);
	}

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source, IPrimTransformAnim anim) {
		this(props, source, anim, EmptyTextSrc.INSTANCE, null);
	}

	/**
	 * owner, if given, is the object this display shows.
	 */
	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source, IPrimTransformAnim anim,
			IDisplayableTextSrc textSource, Object owner) {
		d_props = props;
		d_source = source;
	}

	public INativeDisplayProps getDisplayProps() {
		return d_props;
	}

	public void setSource(IDisplayableGeomSrc source) {
		d_source = source;
		update();
	}

	public void setTextSource(IDisplayableTextSrc textSource) {
	}

	public void setTransformAnim(IPrimTransformAnim anim) {
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setSelected(boolean selected) {
		d_selected = selected;
	}

	public boolean isSelected() {
		return d_selected;
	}

	/**
	 * The source changed: its geometry is fetched again when next needed.
	 */
	public void update() {
		d_geom = null;
	}

	@Override
	AABox getDrawnBounds() {
		if (!d_visible || d_source == null)
			return null;
		if (d_geom == null)
			d_geom = d_source.getDisplayGeom(d_props);
		AABox box = new AABox();
		return d_geom.node.getBoundingBox(box);
	}
}
