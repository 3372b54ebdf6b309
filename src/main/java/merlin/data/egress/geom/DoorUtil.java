package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Door flow rate helpers.
 */
public class DoorUtil
{
	/**
	 * The default flow rate of a door of the given width under the simulation parameters: no limit
	 * unless door flow rates are limited, else from density or from the specific flow.
	 */
	public static IEgressFlowrate getFlowrate(SimParams sp, UnitDouble width)
	{
		if (!sp.get(SimParams.USE_DOOR_QUEUES)) return IEgressFlowrate.UNLIMITED;
		if (sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG)) return IEgressFlowrate.FROM_DENSITY;
		return new IEgressFlowrate.Limited(getFlowrate(sp.get(SimParams.SPECIFIC_FLOW_STEERING), sp.get(SimParams.DOOR_BOUNDARY_LAYER), width));
	}

	/**
	 * Flow through a door: the specific flow times the effective width, the width less a boundary
	 * layer on each side (never below zero).
	 */
	public static UnitDouble getFlowrate(UnitDouble specificFlow, UnitDouble boundaryLayer, UnitDouble width)
	{
		double w = width.getValue(Geometry.LENGTH_UNIT) - 2 * boundaryLayer.getValue(Geometry.LENGTH_UNIT);
		double sflow = specificFlow.getValue(SIUS.unit(12));
		return SIUS.newud(sflow * Math.max(w, 0.0), 13);
	}
}
