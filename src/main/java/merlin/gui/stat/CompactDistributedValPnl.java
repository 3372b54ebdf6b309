package merlin.gui.stat;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Compact editor of a distributed value of a unit type: a button showing the value, which opens
 * the curve editor in a dialog of the given title.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompactDistributedValPnl extends PopupValEditor<IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = 1L;

	public CompactDistributedValPnl(String title, int unitType) {
		super(Mode.HTML, IDistributedVal.class, title, () -> (IValEditor)new VerboseCurveEditor(unitType, false),
				v -> (v instanceof ICurve) ? guiCurveUtil.format((ICurve)v, unitType) : String.valueOf(v));
	}
}
