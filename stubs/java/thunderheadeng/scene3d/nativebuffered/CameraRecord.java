/*
 * Stand-in for the renderer's cameras, written from the project's calls: the stored state of a
 * camera. It keeps the values it is given.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CameraRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The shape of a camera's view volume.
	 */
	public interface IFrustumRecord extends Serializable {
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final IFrustumRecord frustum;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
			IFrustumRecord frustum) {
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}
}
