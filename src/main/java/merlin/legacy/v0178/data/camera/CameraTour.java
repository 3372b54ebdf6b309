/*
 * Legacy camera tour: a composite of CameraTourKeyFrame children plus tour-wide settings stored in
 * d_props. asLegacyTour copies the start time, loop, repeat and spline type, followed by each
 * keyframe's name, reach time, wait time and camera data, into a LegacyTour. The tour has no
 * geometry of its own: display and geometry calls return empty values, and setGeom ignores its
 * argument.
 */
package merlin.legacy.v0178.data.camera;

import java.util.ArrayList;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.views.LegacyTour;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Legacy camera tour; converted to a LegacyTour by asLegacyTour().
 */
@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame> 
    implements ICameraObj, IMerlinGeomSrc 
{
  
  static final long serialVersionUID = 1L;
  
  /**
   * Property definitions backed by d_props, with a hook that replaces it with an empty
   * PropertySet, inheriting GeomComposite's properties.
   */
  public static final PropertyDefs<CameraTour> LOCAL_PROPS = 
    PropertyDefs.defsInheritPropsOnly(CameraTour.class, 
                                      PropertyDefs.serializedOnly(o -> ((CameraTour) o).d_props,
                                          o -> ((CameraTour) o).d_props = new PropertySet()),
                                      GeomComposite.PROP_TYPES);
  
  /**
   * Keys 0 to 3 hold the tour-wide settings, with defaults of a 0 s start time, loop and repeat
   * off, and chordal Catmull-Rom splines.
   */
  public static final TypedProp<UnitDouble> TSTART = 
    TypedProps.build(0, UnitDouble.class, new UnitDouble(0, SI.SECOND))
        .attrStoreAsPlainOldData(LOCAL_PROPS)
        .attrFinish();
  
  public static final TypedProp<Boolean> LOOP = 
    TypedProps.build(1, Boolean.FALSE)
        .attrStoreAsPlainOldData(LOCAL_PROPS)
        .attrFinish();
  
  public static final TypedProp<Boolean> REPEAT = 
    TypedProps.build(2, Boolean.FALSE)
        .attrStoreAsPlainOldData(LOCAL_PROPS)
        .attrFinish();
  
  public static final TypedProp<CatmullRomSpline.Type> CRSTYPE = 
    TypedProps.build(3, CatmullRomSpline.Type.class, CatmullRomSpline.Type.CHORDAL)
        .attrStoreAsPlainOldData(LOCAL_PROPS)
        .attrFinish();
  
  private PropertySet d_props = new PropertySet();
  
  private CameraTour(String name) {
    super(name);
  }
  
  public LegacyTour asLegacyTour() {
    final LegacyTour.TourData data = 
      new LegacyTour.TourData(
          get(TSTART),
          get(LOOP), get(REPEAT),
          get(CRSTYPE));
    ArrayList<LegacyTour.KeyFrameData> keyframes = new ArrayList<>();
    // Keyframes are added in the order flatten returns them, and that order becomes the
    // LegacyTour's keyframe order.
    for (CameraTourKeyFrame node : flatten(CameraTourKeyFrame.class)) {
      keyframes.add(new LegacyTour.KeyFrameData(
          node.getName(), node.get(CameraTourKeyFrame.TREACH),
          node.get(CameraTourKeyFrame.TWAIT), node.get(CameraTourKeyFrame.CAMDATA)));
    }
    return new LegacyTour(getName(), data, keyframes);
  }
  
  /**
   * Keyframes are the only accepted children.
   */
  private static final Predicate<IMerlinObj> s_filter = 
    new TypeFilter(CameraTourKeyFrame.class);
  @Override
  public Predicate<IMerlinObj> getFilter()
  { return s_filter; }
  
  @Override
  public Composite<?> newGroup(String name) {
    return null;   // no subgroups
  }
  
  @Override
  public void add(IMerlinObj obj) {
    // Objects that fail the filter are ignored silently, so only keyframes are ever added.
    if (!getFilter().test(obj)) return;
    super.add(obj);
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return LOCAL_PROPS;
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    return DisplayGeom.EMPTY;
  }

  @Override
  public void setGeom(IGeomNode geom) {}

  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.EMPTY_NODE;
  }
  
}
