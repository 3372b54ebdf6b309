/*
 * Builds a MultiValEditor with one entry for each of four curve kinds. Each entry pairs a
 * CurveFields row with a class test that picks the entry for the current curve. It also has a
 * converter that builds a curve of its kind from the previously edited curve, or from null. The
 * converter carries over the mean, min, max and standard deviation where it can. CurveFields turns
 * a curve into field values with one function and turns field values into a curve with another.
 * The field order differs from the curve constructors' argument order, so the two functions of
 * each entry must agree index by index.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Editor of a distribution curve of a unit type: a choice of constant, uniform, normal or
 * log-normal, and the fields of the chosen kind (value; min and max; mean, standard deviation,
 * min and max).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class VerboseCurveEditor extends MultiValEditor<ICurve> {
	private static final long serialVersionUID = 1L;

	public VerboseCurveEditor(int unitType, boolean inline) {
		// The shorter constructors default to 6 columns and an unbounded range.
		this(unitType, inline, 6, UnitDoubleVR.unbounded());
	}

	public VerboseCurveEditor(int unitType, boolean inline, int columns) {
		this(unitType, inline, columns, UnitDoubleVR.unbounded());
	}

	public VerboseCurveEditor(int unitType, boolean inline, UnitDoubleVR range) {
		this(unitType, inline, 6, range);
	}

	public VerboseCurveEditor(int unitType, boolean inline, int columns, UnitDoubleVR range) {
		super(ICurve.class, (List)getEntries(unitType, columns, inline, range), false);
	}

	/** One entry for each kind of curve, with fields of the unit type limited to the range. */
	public static Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> getEntries(int unitType, int columns, boolean inline, UnitDoubleVR range) {
		List<MultiValEditor.Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();
		// The single field holds the mean. Switching to Constant keeps only the previous curve's
		// getAvg, or zero in the unit type's SI unit when there was no curve.
		entries.add(new MultiValEditor.Entry<ICurve, ConstantCurve>(Intl.intl("Constant"), Intl.intl("The same value for every occupant."),
				new CurveFields<>(ConstantCurve.class, unitType, columns, range, new String[] { Intl.intl("Value:") },
						v -> new ConstantCurve<>(v[0]), c -> new UnitDouble[] { c.getAvg() }),
				c -> c instanceof ConstantCurve, () -> true, c -> new ConstantCurve<>(avg(c, unitType))));
		// Switching to Uniform keeps the previous min and max; from null both are zero, a range of
		// zero width.
		entries.add(new MultiValEditor.Entry<ICurve, UniformCurve>(Intl.intl("Uniform"), Intl.intl("Values spread evenly between a minimum and a maximum."),
				new CurveFields<>(UniformCurve.class, unitType, columns, range, new String[] { Intl.intl("Min:"), Intl.intl("Max:") },
						v -> new UniformCurve(v[0], v[1]), c -> new UnitDouble[] { c.getMin(), c.getMax() }),
				c -> c instanceof UniformCurve, () -> true, c -> new UniformCurve(min(c, unitType), max(c, unitType))));
		// The fields are ordered mean, std dev, min, max, but the constructor takes min, max,
		// mean, std dev, hence v[2], v[3], v[0], v[1]. For example, fields 10, 2, 5, 15 give new
		// StdNormCurve(5, 15, 10, 2).
		entries.add(new MultiValEditor.Entry<ICurve, StdNormCurve>(Intl.intl("Normal"), Intl.intl("A normal distribution, cut at a minimum and a maximum."),
				new CurveFields<>(StdNormCurve.class, unitType, columns, range, normalLabels(),
						v -> new StdNormCurve(v[2], v[3], v[0], v[1]), c -> new UnitDouble[] { c.getAvg(), c.getStdDev(), c.getMin(), c.getMax() }),
				c -> c instanceof StdNormCurve, () -> true,
				c -> new StdNormCurve(min(c, unitType), max(c, unitType), avg(c, unitType), stdDev(c, unitType))));
		// Same index mapping as Normal. Since stdDev reads either class, switching between Normal
		// and Log-Normal keeps the standard deviation.
		entries.add(new MultiValEditor.Entry<ICurve, LogNormCurve>(Intl.intl("Log-Normal"), Intl.intl("A log-normal distribution, cut at a minimum and a maximum."),
				new CurveFields<>(LogNormCurve.class, unitType, columns, range, normalLabels(),
						v -> new LogNormCurve(v[2], v[3], v[0], v[1]), c -> new UnitDouble[] { c.getAvg(), c.getStdDev(), c.getMin(), c.getMax() }),
				c -> c instanceof LogNormCurve, () -> true,
				c -> new LogNormCurve(min(c, unitType), max(c, unitType), avg(c, unitType), stdDev(c, unitType))));
		return entries;
	}

	private static String[] normalLabels() {
		return new String[] { Intl.intl("Mean:"), Intl.intl("Std. Dev.:"), Intl.intl("Min:"), Intl.intl("Max:") };
	}

	// With no curve, the value is zero in the SI unit of the unit type; min and max fall back to
	// this too.
	private static UnitDouble avg(ICurve c, int unitType) {
		return (c != null) ? (UnitDouble)c.getAvg() : new UnitDouble(0, SIUS.unit(unitType));
	}

	private static UnitDouble min(ICurve c, int unitType) {
		return (c != null) ? (UnitDouble)c.getMin() : avg(c, unitType);
	}

	private static UnitDouble max(ICurve c, int unitType) {
		return (c != null) ? (UnitDouble)c.getMax() : avg(c, unitType);
	}

	// Only the normal kinds carry a standard deviation. Any other curve, or null, gives zero in
	// avg's unit, so switching from Constant to Normal starts with a std dev of 0.
	private static UnitDouble stdDev(ICurve c, int unitType) {
		if (c instanceof StdNormCurve) {
			return ((StdNormCurve)c).getStdDev();
		}
		if (c instanceof LogNormCurve) {
			return ((LogNormCurve)c).getStdDev();
		}
		return new UnitDouble(0, avg(c, unitType).getUnit());
	}

	/** The fields of one kind of curve, in a row. */
	private static class CurveFields<C extends ICurve> extends AValEditor<C> {
		private static final long serialVersionUID = 1L;

		/**
		 * There is one field per label, in label order; d_values must return values in this order
		 * and d_make must read them in it.
		 */
		private final MerlinUDF[] d_flds;
		private final Function<UnitDouble[], C> d_make;
		private final Function<C, UnitDouble[]> d_values;

		CurveFields(Class<C> type, int unitType, int columns, UnitDoubleVR range, String[] labels,
				Function<UnitDouble[], C> make, Function<C, UnitDouble[]> values) {
			super(type);
			d_make = make;
			d_values = values;
			d_flds = new MerlinUDF[labels.length];
			GridBagHelper gb = new GridBagHelper(this);
			gb.colSpace = 3;
			for (int i = 0; i < labels.length; i++) {
				// With four labels, index 1 is the standard deviation and is left unbounded; every
				// other field, including Uniform's Max at index 1 of two, uses the given range.
				d_flds[i] = registerEd(new MerlinUDF(unitType, (i == 1) && (labels.length == 4) ? UnitDoubleVR.unbounded() : range));
				d_flds[i].setColumns(columns);
				// Only kinds with more than one field label their fields; Constant's single field
				// is added alone.
				if (labels.length > 1) {
					gb.add(labels[i]);
				}
				gb.add(d_flds[i], 1.0);
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			for (MerlinUDF f : d_flds) {
				f.setEnabled(enabled);
			}
		}

		@Override
		protected void loadValue(C value) {
			UnitDouble[] vals = d_values.apply(value);
			// The loop follows the length of d_values' array, which matches the field count for
			// each entry built in getEntries.
			for (int i = 0; i < vals.length; i++) {
				d_flds[i].setValue(vals[i]);
			}
		}

		@Override
		protected C saveValue(Mediator mediator) {
			UnitDouble[] vals = new UnitDouble[d_flds.length];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = d_flds[i].getValue();
				// Any empty or unreadable field makes the whole curve null, so no curve is built
				// from some of the fields.
				if (vals[i] == null) {
					return null;
				}
			}
			return d_make.apply(vals);
		}
	}
}
