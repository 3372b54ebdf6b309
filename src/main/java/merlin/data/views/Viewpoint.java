/*
 * Stores a saved camera as a property record on a named model object, and exposes the camera's eye
 * location as a single point of geometry so it can be drawn, located and moved. Every value lives
 * in the per-instance property set and is declared through static typed props registered against
 * PROPS. Moving the point through setGeom shifts the eye and the reference point by the same
 * offset, so the viewing direction, zoom and frustum are kept. Visibility and tags are plain
 * properties read and written through get and set.
 */
package merlin.data.views;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A saved camera viewpoint.
 * */
public class Viewpoint extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<MerlinData> {

	/**
	 * Definitions inherit the NamedMerlinObj props. The two lambdas give serialization access to
	 * d_properties: the first reads it, and the second replaces it with an empty set.
	 */
	public static final PropertyDefs<Viewpoint> PROPS = 
			PropertyDefs.defsInheritPropsOnly(
					Viewpoint.class, 
					PropertyDefs.serializedOnly(
							o -> ((Viewpoint) o).d_properties, 
							o -> ((Viewpoint) o).d_properties = new PropertySet()), 
					NamedMerlinObj.PROPS);

	/**
	 * Backing value for the public VISIBILITY wrapper, defaulting to true; isVisible and
	 * setVisible read and write it directly.
	 */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("Viewpoint.VISIBILITY", true)
			.attrMarkers(MerlinData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrSurrogateEquals(null)
			.attrFinish();
	
	/**
	 * Routes the shared MerlinData.VISIBILITY property through isVisible and setVisible, and names
	 * STORED_VISIBILITY as the value an undo restores.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<Boolean> VISIBILITY = (DisplayProp<Boolean>)
			PROPS.storeAsWrapper(MerlinData.VISIBILITY)
			.attrGetter(
					Viewpoint::isVisible, 
					Stream.of(STORED_VISIBILITY))
			.attrSetter(
					Viewpoint::setVisible, 
					null)
			.attrUndoPropRestore(
					false,
					STORED_VISIBILITY)
			.attrFinish();
		
	public static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROPS);
	
	/**
	 * Default camera has its eye at (0,0,1) looking at the origin with +Y up, zoom 1, near plane
	 * 0.1 and no far limit. Its perspective frustum is built from 65 degrees converted to radians.
	 */
	public static final TypedProp<CameraRecord> PROP_CAMDATA = TypedProps.build(14, CameraRecord.class, 
			new CameraRecord(
					new Point3d(0, 0, 1), 
					new Point3d(0, 0, 0), 
					new Vector3d(0, 1, 0), 
					1.0, 
					new Point2d(0, 0), 
					0.1, 
					Double.POSITIVE_INFINITY, 
					new PerspectiveCamera.FrustumRecord(Math.toRadians(65)))
			).attrStoreAsPlainOldData(PROPS).attrFinish();
	
	/**
	 * Defaults to false, and carries the scenario marker only when MerlinApp.isFP() is true.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<Boolean> PROP_SECURITY = (DisplayProp<Boolean>) DisplayProps.build(9, false, Intl.intl("Security Camera"),
			Intl.intl("Treats the camera as a security camera that can be controlled during the simulation.")
			)
			.attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROPS).attrFinish();

	/**
	 * Pan range is unbounded in both directions, with a speed limit of π/4.
	 */
	public static final TypedProp<Viewpoint.PTZSpec> PROP_PAN_INFO = 
			TypedProps.build(10, Viewpoint.PTZSpec.class, 
			new Viewpoint.PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4)
		)
			.attrStoreAsPlainOldData(PROPS).attrFinish();

	/**
	 * Tilt is limited to the range from -π/2 up to 0.
	 */
	public static final TypedProp<Viewpoint.PTZSpec> PROP_TILT_INFO = 
			TypedProps.build(11, Viewpoint.PTZSpec.class, 
			new Viewpoint.PTZSpec(-Math.PI/2, 0, Math.PI/4)).attrStoreAsPlainOldData(PROPS).attrFinish();

	/**
	 * Zoom runs from 1 with no upper bound, with a speed limit of 2.
	 */
	public static final TypedProp<Viewpoint.PTZSpec> PROP_ZOOM_INFO = 
			TypedProps.build(12, Viewpoint.PTZSpec.class, 
			new Viewpoint.PTZSpec(1, Double.POSITIVE_INFINITY, 2)).attrStoreAsPlainOldData(PROPS).attrFinish();
	
	/**
	 * Defaults to the +Z vector, and like PROP_SECURITY it gets the scenario marker only when
	 * MerlinApp.isFP() is true.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<Vector3d> PROP_PTZ_ORIENT = (DisplayProp<Vector3d>)
			DisplayProps.build(13, Vector3d.class, GeomConstants.VEC3D_ZPOS, Intl.intl("Orientation"), "")
			.attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrFinish();

	public enum Type {
		ORTHO,
		PERSPECTIVE
	}
	
    /**
     * Holds every property value of this viewpoint; the PROPS serializer reads it and swaps it for
     * a fresh set.
     */
    private PropertySet d_properties = new PropertySet();

	public Viewpoint() {
		
		super(Intl.intl("Viewpoint"));

	}

	@Override
	public boolean isSetNameSupported() {

		return false;

	}

	public void setViewpointState(CameraRecord cs) {

		set(PROP_CAMDATA, cs);

	}

	public CameraRecord getViewpointState() {
		return get(Viewpoint.PROP_CAMDATA);

	}
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {

		return PROPS;

	}

	@Override
	public Viewpoint clone() {

		return (Viewpoint)super.clone();

	}

	/**
	 * Only a Point geometry is accepted; any other flattened geometry is silently ignored, and a
	 * point at the current eye location writes nothing.
	 */
	@Override
	public void setGeom(IGeomNode node) {

		IGeom geom = node.flatten().getLocalGeom();

		if (!(geom instanceof Point)) {

			return;

		}

		Point p = (Point)geom;

		CameraRecord cr = this
				.getViewpointState();


		if (p.loc.equals(cr.loc)) {

			return;

		}

		// Worked example: eye (0,0,1), ref (0,0,0), new point (5,0,1) gives offset (0,0,-1) and a
		// new ref of (5,0,0), so the camera still looks straight down -Z.
		Vector3d oldRefDir = Util3D.vector(cr.loc, cr.ref);

		Point3d newRef = Util3D.add(p.loc, oldRefDir);

		cr = new CameraRecord(
				p.loc, 
				newRef, 
				cr.up, 
				cr.zoom, 
				cr.zoomLoc, 
				cr.near, 
				cr.far, 
				cr.frustum);

		this.setViewpointState(cr);

	}

	@Override
	public IGeomNode getGeom() {

		// The point sits at the eye location, which is the same location setGeom compares against
		// and moves.
		return GeomNodeUtil.newNode(

				new Point(this.getViewpointState().loc)

				);

	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {

		// The given display props are not consulted; every viewpoint draws as a pink vertex of
		// size 10.
		IGeomNode p = this.getGeom();

		IPrimProps pprops = 
				new IPrimProps.Vertex(Color.PINK, 10.0);

		return new DisplayGeom(p, pprops);

	}

	@Override
	public boolean isVisible() {

		return get(STORED_VISIBILITY);

	}

	@Override
	public void setVisible(boolean v) {

		set(STORED_VISIBILITY, v);

	}

	public Set<Tag> getTags() {
		return get(MerlinData.TAGS);
	}

	public void setTags(Set<Tag> t) {
		set(MerlinData.TAGS, t);
	}
	
	public static class PTZSpec implements Serializable {

		final public double rangeMin;
		final public double rangeMax;
		final public double maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {

			this.rangeMin = rangeMin;

			this.rangeMax = rangeMax;

			this.maxSpeed = maxSpeed;

		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || 
					(obj instanceof PTZSpec && 
					((PTZSpec)obj).rangeMin == rangeMin 
					&& ((PTZSpec)obj).rangeMax == rangeMax
					&& ((PTZSpec)obj).maxSpeed == maxSpeed);
		}

		@Override
		public int hashCode() {
			return 0xFE2323A9 ^ theUtil.hashCode(rangeMin) 
			+ theUtil.hashCode(rangeMax)
			+ theUtil.hashCode(maxSpeed);
		}


		static final long serialVersionUID = 1L;


	}

}
