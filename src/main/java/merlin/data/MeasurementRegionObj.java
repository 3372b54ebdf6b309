/*
 * Models a measurement region as a named piece of geometry with enabled and visible flags. Its
 * area and its simulator JSON are both computed on demand from the same triangulation of the
 * flattened geometry node. So setGeom only swaps the node and announces a change of the area
 * property. The enabled and visible flags each fire their own change event, and only when the
 * value actually changes.
 */
package merlin.data;

import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;

/**
 * A region of the floor plan (models of older versions) in which the simulator measures the
 * occupants; its outline is handed to the simulator as JSON.
 */
public class MeasurementRegionObj extends NamedMerlinObj implements IMerlinGeomSrc, IGetJson
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<MeasurementRegionObj> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(MeasurementRegionObj.class, null, NamedMerlinObj.PROPS);

	/**
	 * The area of the region seen from above.
	 */
	public static final DisplayProp<UnitDouble> MSR_AREA = DisplayProps.build("MeasurementRegionObj.MSR_AREA", new UnitDouble(0.0, Geometry.AREA_UNIT),
		Intl.intl("Area"), "", 4)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(MeasurementRegionObj::getXYArea, Stream.empty())
		.attrFinish();

	/**
	 * Reuses the model-wide ENABLED definition with this class's accessors; the lambda writes the
	 * field without firing an event, unlike setEnabled.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(MeasurementRegionObj::isEnabled, Stream.empty())
		.attrSetter(MeasurementRegionObj::setEnabled, (obj, enabled) -> obj.d_enabled = enabled)
		.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.attrGetter(MeasurementRegionObj::isVisible, Stream.empty())
		.attrSetter(MeasurementRegionObj::setVisible, (obj, visible) -> obj.d_visible = visible)
		.attrFinish();

	/**
	 * Starts as the empty node, so a new region has zero area and an empty triangle list.
	 */
	private IGeomNode d_geom = GeomNodeUtil.EMPTY_NODE;
	private boolean d_enabled = true;
	private boolean d_visible = true;

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public IGeomNode getGeom()
	{
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		d_geom = geom;
		// The area is derived from d_geom, so the change is reported under MSR_AREA.
		changedEvt(MSR_AREA);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// The props argument is not used; display always takes the default pick properties.
		return new DisplayGeom(d_geom, IPickable.DEF_PROPS);
	}

	/**
	 * The area of the region's faces projected on the xy plane.
	 */
	public UnitDouble getXYArea()
	{
		double area = 0.0;
		// Uses the same triangulation call as getJson, so the area and the exported triangles
		// agree.
		for (Triangle tri : GeomUtil.convertToTriangles(0.0, d_geom.flatten().getLocalGeom()))
		{
			// Each triangle adds half the absolute cross product of two of its edges in x and y,
			// which is its area projected on the floor; for example, (0,0), (2,0), (0,3) gives
			// |2*3 - 0*0| / 2 = 3.
			area += Math.abs((tri.p2.x - tri.p1.x) * (tri.p3.y - tri.p1.y) - (tri.p3.x - tri.p1.x) * (tri.p2.y - tri.p1.y)) * 0.5;
		}
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}

	/**
	 * {"measurement_region": {"name", "id", "triangles": [[x1, y1, z1, x2, ...], ...]}} in metres.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getJson()
	{
		JSONArray tris = new JSONArray();
		// Each triangle becomes one flat array of nine numbers: x, y, z for each of its three
		// points, in order.
		for (Triangle tri : GeomUtil.convertToTriangles(0.0, d_geom.flatten().getLocalGeom()))
		{
			JSONArray coords = new JSONArray();
			for (int m = 0; m < 3; ++m)
			{
				coords.add(tri.getPoint(m).x);
				coords.add(tri.getPoint(m).y);
				coords.add(tri.getPoint(m).z);
			}
			tris.add(coords);
		}
		JSONObject region = new JSONObject();
		region.put("name", getName());
		// The id comes from getResultsId, separate from the display name.
		region.put("id", getResultsId());
		region.put("triangles", tris);
		JSONObject json = new JSONObject();
		json.put("measurement_region", region);
		// JSONObject is a HashMap, so the key order in the text is not fixed.
		return json.toJSONString();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
