package merlin.gui.stat;

import merlin.util.MerlinUtil;

import thunderheadeng.util.stat.ICurve;

/** Texts of distribution curves in the display units of the active unit system. */
public class guiCurveUtil {

	/** The curve, each value in the display unit of its kind. */
	public static String format(ICurve<?> curve) {
		return curve.format(MerlinUtil.getDisplayUnitSupplier());
	}

	/** The curve, its values in the display unit of the unit type. */
	public static String format(ICurve<?> curve, int unitType) {
		return curve.format(MerlinUtil.getDisplayUnitSupplier(unitType));
	}
}
