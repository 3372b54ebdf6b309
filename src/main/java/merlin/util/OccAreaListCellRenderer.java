package merlin.util;

import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.PredefOccArea;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.Global;

/**
 * Text shown for an occupant load given as area per occupant.
 */
public class OccAreaListCellRenderer
{
	/**
	 * The area per occupant in the unit system's unit, after the load's name for a predefined
	 * load, e.g. "Business areas (13.9 m²/pers)".
	 */
	public static String getOccAreaString(IOccArea area, UnitSystem us)
	{
		String value = Global.format(area.getArea(), us.getUnit(2));
		return area instanceof PredefOccArea predef ? String.format("%s (%s)", predef.token.name, value) : value;
	}
}
