/*
 * Legacy serialized form of a camera, kept so older models can still be read and converted into
 * views. All settings live in the PropertySet d_props under the numeric keys declared here and
 * registered in ALL_PROPS. readObject upgrades older layouts in place after default
 * deserialization: pan, tilt and zoom values stored as double arrays become PTZSpec objects, and
 * the separate location, reference, up, clip, zoom and field-of-view keys are folded into one
 * CameraRecord. asView then copies the camera's tags, visibility and camera state into a new View.
 */
package merlin.legacy.v0178.data.camera;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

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
import merlin.data.views.View;
import merlin.data.views.Viewpoint;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class Camera extends NamedMerlinObj implements ICameraObj, IViewObj {
  
  static final long serialVersionUID = 1L;
  
  /**
   * Used only by the deprecated PROP_TYPE to choose the frustum kind during migration.
   */
  private static enum Type { ORTHO, PERSPECTIVE; }

  /**
   * Property definitions backed by d_props, with a hook that replaces it with an empty
   * PropertySet, inheriting the NamedMerlinObj properties.
   */
  private static final PropertyDefs<Camera> ALL_PROPS = 
    PropertyDefs.defsInheritPropsOnly(Camera.class, 
        PropertyDefs.serializedOnly(o -> ((Camera) o).d_props, o -> ((Camera) o).d_props = new PropertySet()),
        NamedMerlinObj.PROPS);

  /**
   * Keys 1 to 8 hold the older per-field camera layout. readObject converts them into PROP_CAMDATA
   * and removes them, so these keys must not be reused.
   */
  @Deprecated
  private static final IPropertySet.Prop<Type> PROP_TYPE = new IPropertySet.Prop<>(1, Type.PERSPECTIVE);
  
  @Deprecated
  private static final IPropertySet.Prop<javax.vecmath.Point3d> PROP_LOC = new IPropertySet.Prop<>(2, new javax.vecmath.Point3d(0.,0.,1.));
  
  @Deprecated
  private static final IPropertySet.Prop<javax.vecmath.Point3d> PROP_REF = new IPropertySet.Prop<>(3, new javax.vecmath.Point3d(0.,0.,0.));
  
  @Deprecated
  private static final IPropertySet.Prop<javax.vecmath.Vector3d> PROP_UP = new IPropertySet.Prop<>(4, new javax.vecmath.Vector3d(0.,1.,0.));
  
  @Deprecated
  private static final IPropertySet.Prop<double[]> PROP_CLIP = new IPropertySet.Prop<>(5, new double[] { 0.1, Double.POSITIVE_INFINITY });
  
  @Deprecated
  private static final IPropertySet.Prop<Double> PROP_ZOOM = new IPropertySet.Prop<>(6, 1.);
  
  @Deprecated
  private static final IPropertySet.Prop<javax.vecmath.Point2d> PROP_ZOOM_LOC = new IPropertySet.Prop<>(7, new javax.vecmath.Point2d(0.,0.));
  
  /**
   * The 65-degree default is converted from degrees into the geometry angle unit.
   */
  @Deprecated
  private static final IPropertySet.Prop<Double> PROP_FOV = new IPropertySet.Prop<>(8, UnitDouble.convert(65., NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
  
  /**
   * The scenario marker is attached only when MerlinApp.isFP() is true.
   */
  private static final DisplayProp<Boolean> PROP_SECURITY = 
      DisplayProps.build(9, false, Intl.intl("Security Camera"), 
                  Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."))
          .attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
          .attrStoreAsPlainOldData(ALL_PROPS)
          .attrFinish();
  
  /**
   * Pan defaults to an unbounded range with a maximum speed of π/4.
   */
  private static final TypedProp<Camera.PTZSpec> PROP_PAN_INFO = 
      TypedProps.build(10, PTZSpec.class, 
          new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4))
          .attrStoreAsPlainOldData(ALL_PROPS)
          .attrFinish();
  
  /**
   * Tilt defaults to the range −π/2 to 0, with a maximum speed of π/4.
   */
  private static final TypedProp<Camera.PTZSpec> PROP_TILT_INFO = 
      TypedProps.build(11, PTZSpec.class, 
          new PTZSpec(-Math.PI/2, 0, Math.PI/4))
          .attrStoreAsPlainOldData(ALL_PROPS)
          .attrFinish();
  
  /**
   * Zoom defaults to 1 and upward, with a maximum speed of 2.0.
   */
  private static final TypedProp<Camera.PTZSpec> PROP_ZOOM_INFO = 
      TypedProps.build(12, PTZSpec.class, 
          new PTZSpec(1, Double.POSITIVE_INFINITY, 2.0))
          .attrStoreAsPlainOldData(ALL_PROPS)
          .attrFinish();
  
  private static final DisplayProp<Vector3d> PROP_PTZ_ORIENT = 
    DisplayProps.build(13, Vector3d.class, GeomConstants.VEC3D_ZPOS,
            Intl.intl("Orientation"), "")
      .attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
      .attrStoreAsPlainOldData(ALL_PROPS)
      .attrFinish();
  
  /**
   * The default record matches the deprecated keys' defaults: location (0,0,1), reference at the
   * origin, up +y, zoom 1 at (0,0), clip 0.1 to infinity, and a 65-degree perspective frustum.
   */
  private static final TypedProp<CameraRecord> PROP_CAMDATA = 
      TypedProps.build(14, CameraRecord.class, 
          new CameraRecord(
              new Point3d(0., 0., 1.), 
              new Point3d(0., 0., 0.), 
              new Vector3d(0., 1., 0.), 
              1., 
              new Point2d(0., 0.), 
              0.1, Double.POSITIVE_INFINITY, 
              new PerspectiveCamera.FrustumRecord(Math.toRadians(65))))
      .attrStoreAsPlainOldData(ALL_PROPS)
      .attrFinish();
  
  private static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(ALL_PROPS);
  
  private PropertySet d_props = new PropertySet();
  
  /**
   * Copied into the viewpoint by asView.
   */
  private boolean d_visible = true;
  
  private Camera(String name) {
    super(name);
  }
  
  private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException 
  {
    // Fields are restored first, and then the restored map is edited directly, so values of the
    // old types can be replaced without typed access.
    in.defaultReadObject();
    final Map<Object,Object> map = d_props.getMap();
    // Values stored as a two-element double array are read as {min, max} and get the key's default
    // speed. For example, a tilt stored as {-1.0, 0.0} becomes PTZSpec(-1.0, 0.0, π/4). Values
    // that are absent or already PTZSpec are left alone.
    @SuppressWarnings("unchecked")
    final IPropertySet.Prop<PTZSpec>[] legProps = new IPropertySet.Prop[] { PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO };
    for (IPropertySet.Prop<PTZSpec> prop : legProps) {
      final Object val = map.get(prop.key);
      if (val instanceof double[]) {
        double[] dval = (double[]) val;
        PTZSpec spec = new PTZSpec(dval[0], dval[1], prop.defVal.maxSpeed);
        map.put(prop.key, spec);
      }
    }
    
    // only bother with this if legacy camera data exists
    if (d_props.isDefined(PROP_LOC)) {
      Object frustum = null;
      // Any type other than PERSPECTIVE builds an orthographic frustum, which also takes the
      // stored field-of-view value.
      if (d_props.get(PROP_TYPE) == Type.PERSPECTIVE)
        frustum = new PerspectiveCamera.FrustumRecord(d_props.get(PROP_FOV));
      else
        frustum = new OrthoCamera.FrustumRecord(d_props.get(PROP_FOV));
      
      // Element 0 of the clip array is the near distance and element 1 the far distance.
      CameraRecord cr = new CameraRecord(
          d_props.get(PROP_LOC),
          d_props.get(PROP_REF),
          d_props.get(PROP_UP),
          d_props.get(PROP_ZOOM),
          d_props.get(PROP_ZOOM_LOC),
          d_props.get(PROP_CLIP)[0], 
          d_props.get(PROP_CLIP)[1], 
          (CameraRecord.IFrustumRecord) frustum);
      set(PROP_CAMDATA, cr);
      
      // Removing the old keys leaves PROP_CAMDATA as the only camera data, and because PROP_LOC is
      // then undefined, the migration does not run again.
      IPropertySet.Prop<?>[] legCamdataProps = new IPropertySet.Prop<?>[] 
          { PROP_LOC, PROP_REF, PROP_UP, PROP_CLIP, PROP_ZOOM, PROP_ZOOM_LOC, PROP_TYPE, PROP_FOV };
      for (IPropertySet.Prop<?> legProp : legCamdataProps)
        d_props.remove(legProp);
    }
  }
  
  /**
   * Builds a View named after the camera. If the view name generator's current name equals that
   * name, the generator is advanced so that the next generated view name differs from this view's.
   */
  public View asView(MerlinData md) {
    Camera c = this;
    View newView = new View(c.getName());
    if(md.viewNameGen.getCurrentName().equals(c.getName()))
      md.viewNameGen.nextName();
    
    Viewpoint vp = new Viewpoint();

    newView.set(MerlinData.TAGS, c.get(TAGS));
    vp.setVisible(c.d_visible);
    vp.setViewpointState(c.getCameraState());
    newView.set(View.VIEWPOINT, vp);
    return newView;
  }

  @Override
  public void setCameraState(CameraRecord cs) {
    set(PROP_CAMDATA, cs);
  }

  @Override
  public CameraRecord getCameraState() {
    return get(PROP_CAMDATA);
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return ALL_PROPS;
  }

  /**
   * Immutable range and maximum speed for one pan, tilt or zoom axis.
   */
  public static class PTZSpec implements Serializable {
    static final long serialVersionUID = 1L;
    
    public final double rangeMin, rangeMax, maxSpeed;
    
    public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
      this.rangeMin = rangeMin;
      this.rangeMax = rangeMax;
      this.maxSpeed = maxSpeed;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Fields are compared with ==, so NaN fields never compare equal and −0.0 equals 0.0.
      return (obj == this)
        || ((obj instanceof PTZSpec)
               && ((PTZSpec)obj).rangeMin == this.rangeMin
               && ((PTZSpec)obj).rangeMax == this.rangeMax
               && ((PTZSpec)obj).maxSpeed == this.maxSpeed);
    }
    
    @Override
    public int hashCode() {
      // Because + binds tighter than ^, the three hashes are summed first and the sum is XORed
      // with the constant.
      return 0xFE2323A9 ^ theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed);
    }
  }

}
