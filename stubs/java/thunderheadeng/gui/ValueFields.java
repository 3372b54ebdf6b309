/*
 * Replacement of the maker's library class thunderheadeng.gui.ValueFields, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/** Makes value fields for plain types. */
public class ValueFields {

	/** An integer field that accepts the values of the range. */
	public static ValueField<Integer> intFld(IntVR range) {
		return new ValueField<>(text -> parseInt(text, range), String::valueOf);
	}

	/**
	 * A field of a quantity in the unit, whose number in that unit must be in the range; it starts
	 * at the value. It is shown and typed in the unit that the display source gives at the time.
	 */
	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, IUnitSrc display) {
		ValueField<UnitDouble> fld = new ValueField<>(text -> {
			Unit shown = display.getUnit();
			UnitDouble ud = new UnitDouble(Double.parseDouble(stripUnit(text, shown)), shown);
			if ((range != null) && !range.isValid(ud.getValue(unit))) {
				throw new IllegalArgumentException(Intl.intl("Out of range:") + " " + range);
			}
			return ud;
		}, ud -> formatDouble(ud.getValue(display.getUnit())) + " " + display.getUnit());
		fld.setValue(new UnitDouble(value, unit));
		return fld;
	}

	static int parseInt(String text, IntVR range) {
		int v = Integer.parseInt(text.trim());
		if ((range != null) && !range.isValid(v)) {
			throw new IllegalArgumentException(Intl.intl("Out of range:") + " " + range);
		}
		return v;
	}

	static String formatDouble(double v) {
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
	}

	/** The text without the unit's symbol at its end. */
	static String stripUnit(String text, Unit unit) {
		String t = text.trim();
		String sym = String.valueOf(unit);
		if (!sym.isEmpty() && t.endsWith(sym)) {
			t = t.substring(0, t.length() - sym.length()).trim();
		}
		return t;
	}
}
