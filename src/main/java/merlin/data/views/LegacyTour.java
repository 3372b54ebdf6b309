/*
 * Holds a named camera tour as two plain-data properties. The first holds tour-wide settings:
 * start time, loop and repeat flags, and spline type. The second is an ordered list of keyframes,
 * each with a name, a reach time, a wait time and a camera record. The constructor writes both
 * into the object's own property set. The object reports no children, so it is always a leaf of
 * the view tree.
 */
package merlin.data.views;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class LegacyTour extends NamedMerlinObj implements IViewObj
{
	private static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<LegacyTour> PROPS=PropertyDefs.defsInheritPropsOnly(LegacyTour.class, PropertyDefs.serializedOnly(obj->obj.d_properties,obj->obj.d_properties=new PropertySet()), NamedMerlinObj.PROPS);

	public static record TourData(UnitDouble startT, boolean loop, boolean repeat, CatmullRomSpline.Type crsType) implements Serializable {}
	public static final TypedProp<TourData> DATA=TypedProps.build("LegacyTour.DATA",TourData.class,(TourData)null).attrStoreAsPlainOldData(PROPS).attrFinish();
	
	public static record KeyFrameData(String name, UnitDouble reachT, UnitDouble waitT, CameraRecord camData) implements Serializable {}
	/**
	 * The detour through Class<?> is needed because ArrayList.class is a raw Class, and it cannot
	 * be cast straight to Class<ArrayList<KeyFrameData>>.
	 */
	public static final TypedProp<ArrayList<KeyFrameData>> KEYFRAMES=TypedProps.buildGeneric("LegacyTour.KEYFRAMES",(Class<ArrayList<KeyFrameData>>)(Class<?>)ArrayList.class,(ArrayList<KeyFrameData>)null).attrStoreAsPlainOldData(PROPS).attrFinish();
	
	private PropertySet d_properties=new PropertySet();
	
	public LegacyTour(String name, TourData data, ArrayList<KeyFrameData> keyframes)
	{
		super(name);
		set(DATA,data);
		set(KEYFRAMES, keyframes);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROPS;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return List.of();
	}
}
