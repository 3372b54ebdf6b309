/*
 * Replacement of the maker's library class thunderheadeng.gui.ValueFields, written from the
 * project's calls.
 */
package thunderheadeng.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.converter.ConversionException;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/** Makes value fields for plain types. */
public class ValueFields {
	/** A number and what follows it. */
	private static final Pattern QUANTITY = Pattern.compile("([-+]?[\\d.]+(?:[eE][-+]?\\d+)?)\\s*(.*)");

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
			UnitDouble ud = new UnitDouble(parseIn(text, shown), shown);
			if ((range != null) && !range.isValid(ud.getValue(unit))) {
				throw new IllegalArgumentException(Intl.intl("Out of range:") + " " + range + " " + unit);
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

	/**
	 * The number of a quantity typed for the unit: a number, followed by nothing, by the unit's
	 * symbol or by that of another unit of the same kind (the number is then converted).
	 */
	public static double parseIn(String text, Unit unit) {
		Matcher m = QUANTITY.matcher(text.trim());
		if (!m.matches()) {
			return Double.parseDouble(text.trim());
		}
		double v = Double.parseDouble(m.group(1));
		String symbol = m.group(2);
		if (symbol.isEmpty() || symbol.equals(String.valueOf(unit))) {
			return v;
		}
		try {
			return Unit.valueOf(symbol).getConverterTo(unit).convert(v);
		}
		catch (ConversionException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
