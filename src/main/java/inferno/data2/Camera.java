/*
 * Describes one model camera for the results as an id plus values kept under typed property keys
 * inherited from PropertySet. Each Prop below pairs a string key with a default, and PTZSpec
 * bundles the range and top speed of a single pan, tilt or zoom motion.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** A security camera of the model, with its view and pan/tilt/zoom ranges, for the results. */
public class Camera extends PropertySet implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type { ORTHO, PERSPECTIVE }

	/** The range and speed of one of the camera's pan, tilt or zoom motions. */
	public static class PTZSpec implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double rangeMin;
		public final double rangeMax;
		public final double maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("Camera.NAME", "");
	public static final IPropertySet.Prop<Type> PROP_TYPE = new IPropertySet.Prop<>("Camera.TYPE", Type.PERSPECTIVE);
	/**
	 * With these three defaults the camera sits at the origin, looks toward the point one unit
	 * along +x and keeps +z as up.
	 */
	public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<>("Camera.LOC", new Point3d());
	public static final IPropertySet.Prop<Point3d> PROP_REF = new IPropertySet.Prop<>("Camera.REF", new Point3d(1, 0, 0));
	public static final IPropertySet.Prop<Vector3d> PROP_UP = new IPropertySet.Prop<>("Camera.UP", new Vector3d(0, 0, 1));
	public static final IPropertySet.Prop<Double> PROP_ZOOM = new IPropertySet.Prop<>("Camera.ZOOM", 1.0);
	public static final IPropertySet.Prop<Point2d> PROP_ZOOM_LOC = new IPropertySet.Prop<>("Camera.ZOOM_LOC", new Point2d());
	/**
	 * The field of view defaults to pi/3 radians, which is 60 degrees.
	 */
	public static final IPropertySet.Prop<Double> PROP_FOV = new IPropertySet.Prop<>("Camera.FOV", Math.PI / 3);
	public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new IPropertySet.Prop<>("Camera.SECURITY", false);
	/**
	 * The pan, tilt and zoom specs and the orientation default to null, so a camera carries them
	 * only when they are set.
	 */
	public static final IPropertySet.Prop<PTZSpec> PROP_PAN_INFO = new IPropertySet.Prop<>("Camera.PAN_INFO", null);
	public static final IPropertySet.Prop<PTZSpec> PROP_TILT_INFO = new IPropertySet.Prop<>("Camera.TILT_INFO", null);
	public static final IPropertySet.Prop<PTZSpec> PROP_ZOOM_INFO = new IPropertySet.Prop<>("Camera.ZOOM_INFO", null);
	public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT = new IPropertySet.Prop<>("Camera.PTZ_ORIENT", null);

	public final int id;

	/**
	 * Sets only the id; every other value lives under one of the Prop keys above.
	 */
	public Camera(int id) {
		this.id = id;
	}
}
