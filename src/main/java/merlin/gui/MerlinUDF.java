package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * Field of a quantity of one of the program's unit types (shown in the unit the active unit
 * system gives that type), or of a fixed unit. A plain range bounds the number in the SI unit of
 * the type (or in the fixed unit).
 */
public class MerlinUDF extends guiUnitDoubleField {
	private static final long serialVersionUID = 1L;

	private final Unit d_rangeUnit;
	private final DoubleVR d_range;
	private UnitDouble d_shown;
	private String d_shownText;

	public MerlinUDF(int unitType) {
		this(unitType, UnitDoubleVR.unbounded());
	}

	public MerlinUDF(Unit unit) {
		this(unit, UnitDoubleVR.unbounded());
	}

	public MerlinUDF(int unitType, UnitDoubleVR range) {
		this(UnitSystem.getType(unitType, true), range, null, null);
	}

	public MerlinUDF(Unit unit, UnitDoubleVR range) {
		this(new ConstantUnitSrc(unit), range, null, null);
	}

	public MerlinUDF(int unitType, DoubleVR range) {
		this(UnitSystem.getType(unitType, true), UnitDoubleVR.unbounded(), range, merlin.unitsystem.SIUS.unit(unitType));
	}

	public MerlinUDF(Unit unit, DoubleVR range) {
		this(new ConstantUnitSrc(unit), UnitDoubleVR.unbounded(), range, unit);
	}

	private MerlinUDF(IUnitSrc unitSrc, UnitDoubleVR udRange, DoubleVR range, Unit rangeUnit) {
		super(unitSrc, udRange);
		d_range = range;
		d_rangeUnit = rangeUnit;
		setColumns(6);
	}

	/** Shows the value; while its text is not edited, the field gives that value back unchanged. */
	@Override
	public void setValue(UnitDouble value) {
		super.setValue(value);
		d_shown = value;
		d_shownText = getText();
	}

	@Override
	public UnitDouble getValue() {
		return getText().equals(d_shownText) ? d_shown : super.getValue();
	}

	@Override
	protected UnitDouble parseValue(String text) {
		UnitDouble ud = super.parseValue(text);
		if ((d_range != null) && !d_range.isValid(ud.getValue(d_rangeUnit))) {
			throw new IllegalArgumentException(Intl.intl("The value is out of range."));
		}
		return ud;
	}
}
