package merlin.data.egress.scripting;

import common.data.WaitMode;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;

import thunderheadeng.gui.framework.property.DisplayProp;

/**
 * An action during which the occupant waits; the mode says how it treats others meanwhile.
 * Each wait action stores MODE with its other properties.
 */
public interface IWaitAction extends IBehaviorAction
{
	public static final DisplayProp<WaitMode> MODE = DisplayProps.build("IWaitAction.MODE", WaitMode.class, WaitMode.AVOID,
			Intl.intl("Wait Mode"), Intl.intl("How the occupant treats others while it waits."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(mode -> mode.name)
			.attrComparisonEditor(PropComparisons.factory().options(WaitMode.values()))
			.attrToProp();
}
