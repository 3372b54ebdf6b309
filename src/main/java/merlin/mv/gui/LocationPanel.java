package merlin.mv.gui;

import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A section editing a location: X, Y and Z fields. Subclasses load the location from their props
 * and store it back.
 */
public abstract class LocationPanel<P extends MerlinProps> extends APropEditPanel<P>
{
	private static final long serialVersionUID = 1L;

	private final guiUnitDoubleField d_x, d_y, d_z;

	/** A panel in the length unit, refreshed on every change of its props. */
	public LocationPanel()
	{
		super();
		d_x = initValueField(new MerlinUDF(0), true);
		d_y = initValueField(new MerlinUDF(0), true);
		d_z = initValueField(new MerlinUDF(0), true);
		layoutFields();
	}

	/**
	 * @param unitType the unit type of the fields
	 * @param event the change of the props that refreshes the panel
	 */
	public LocationPanel(int unitType, Object event)
	{
		super(event);
		d_x = initValueField(new MerlinUDF(unitType), true);
		d_y = initValueField(new MerlinUDF(unitType), true);
		d_z = initValueField(new MerlinUDF(unitType), true);
		layoutFields();
	}

	private void layoutFields()
	{
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow("X:", d_x, "Y:", d_y, "Z:", d_z);
	}

	public guiUnitDoubleField getXFld()
	{
		return d_x;
	}

	/** The location typed in the fields (a missing coordinate reads as 0). */
	public UnitPoint3D getValue()
	{
		return new UnitPoint3D(coord(d_x), coord(d_y), coord(d_z), Geometry.LENGTH_UNIT);
	}

	private static double coord(guiUnitDoubleField fld)
	{
		UnitDouble v = fld.getValue();
		return v == null ? 0 : v.getValue(Geometry.LENGTH_UNIT);
	}

	/** Shows the location (null clears the fields). */
	public void setValue(UnitPoint3D loc)
	{
		if (loc == null)
		{
			d_x.setValue(null);
			d_y.setValue(null);
			d_z.setValue(null);
			return;
		}
		javax.vecmath.Point3d p = loc.getPoint3dValue(Geometry.LENGTH_UNIT);
		d_x.setValue(new UnitDouble(p.x, Geometry.LENGTH_UNIT));
		d_y.setValue(new UnitDouble(p.y, Geometry.LENGTH_UNIT));
		d_z.setValue(new UnitDouble(p.z, Geometry.LENGTH_UNIT));
	}
}
