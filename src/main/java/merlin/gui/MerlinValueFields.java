package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;

/**
 * Makes value fields of the program: quantities are shown and typed in the unit the active unit
 * system gives their unit type.
 */
public class MerlinValueFields {

	/** An integer field that accepts the values of the range. */
	public static ValueField<Integer> intFld(IntVR range) {
		return ValueFields.intFld(range);
	}

	/** A field of a plain number that accepts the values of the range. */
	public static ValueField<Double> dblFld(DoubleVR range) {
		return new ValueField<>(text -> {
			double d = Double.parseDouble(text.trim());
			if (!range.isValid(d)) {
				throw new IllegalArgumentException(Intl.intl("The value is out of range."));
			}
			return d;
		}, Global::format);
	}

	/** A field of a quantity of the unit type. */
	public static ValueField<UnitDouble> udFld(int unitType) {
		return udFld(null, SIUS.unit(unitType), unitType);
	}

	/** A field of a quantity of the unit type whose number in the unit must be in the range. */
	public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit, int unitType) {
		IUnitSrc display = UnitSystem.getType(unitType, true);
		return new ValueField<>(text -> {
			Unit u = display.getUnit();
			String t = text.trim();
			String sym = u.toString();
			if (!sym.isEmpty() && t.endsWith(sym)) {
				t = t.substring(0, t.length() - sym.length()).trim();
			}
			UnitDouble ud = new UnitDouble(Double.parseDouble(t), u);
			if ((range != null) && !range.isValid(ud.getValue(unit))) {
				throw new IllegalArgumentException(Intl.intl("The value is out of range."));
			}
			return ud;
		}, ud -> Global.format(ud, display.getUnit()));
	}

	/** As udFld(range, unit, unitType), showing the value (in the unit) at first. */
	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, int unitType) {
		ValueField<UnitDouble> fld = udFld(range, unit, unitType);
		fld.setValue(new UnitDouble(value, unit));
		return fld;
	}
}
