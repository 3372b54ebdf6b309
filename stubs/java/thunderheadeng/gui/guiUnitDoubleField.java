/*
 * Replacement of the maker's library class thunderheadeng.gui.guiUnitDoubleField, written from
 * the project's calls.
 */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Field of a quantity, shown and typed in the display unit of its unit source (which may change,
 * e.g. with the unit system), optionally limited to a range.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_unitSrc;
	private UnitDoubleVR d_range;

	public guiUnitDoubleField(IUnitSrc unitSrc, UnitDoubleVR range) {
		super(null, null);
		d_unitSrc = unitSrc;
		d_range = range;
	}

	public void setValueRange(UnitDoubleVR range) {
		d_range = range;
	}

	@Override
	protected UnitDouble parseValue(String text) {
		Unit unit = d_unitSrc.getUnit();
		UnitDouble ud = new UnitDouble(ValueFields.parseIn(text, unit), unit);
		if ((d_range != null) && !d_range.isValid(ud)) {
			throw new IllegalArgumentException(Intl.intl("Out of range:") + " " + d_range);
		}
		return ud;
	}

	@Override
	protected String formatValue(UnitDouble value) {
		Unit unit = d_unitSrc.getUnit();
		return ValueFields.formatDouble(value.getValue(unit)) + " " + unit;
	}
}
