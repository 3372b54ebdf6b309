package merlin.data.egress.geom;

import java.util.Collection;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * A connector between two occupiable components (a door, or the end of a ramp or stair). A
 * connector with a component on one side only is an exit.
 */
public interface IEgressConnector extends IEgressComp
{
	/** Open, closed or one-way over time. */
	public static final DisplayProp<IVariant<EgressDoorDir>> STATE = DisplayProps.<IVariant<EgressDoorDir>>buildGeneric("IEgressConnector.STATE",
			IVariant.class, new ConstVariant<>(EgressDoorDir.ALL), Intl.intl("Door State"), Intl.intl("Whether the door is open, closed or one-way over time."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(state -> VariantUtil.getDiscreteValues(state, true).toString())
			.attrToProp();

	/** The flow rate limit, or null for the default given by the simulation parameters. */
	public static final DisplayProp<IEgressFlowrate> FLOWRATE = DisplayProps.build("IEgressConnector.FLOWRATE",
			IEgressFlowrate.class, null, Intl.intl("Flow Rate"), Intl.intl("The maximum rate at which occupants pass the door."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(f -> f == null ? Intl.intl("<default>") : f.toString())
			.attrToProp();

	/** The one-way direction of travel, or ALL for two-way travel. */
	public static final DisplayProp<EgressDoorDir> TRAVEL_DIR = DisplayProps.build("IEgressConnector.TRAVEL_DIR",
			EgressDoorDir.class, EgressDoorDir.ALL, Intl.intl("One-way"), Intl.intl("The only direction in which occupants may travel."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrComparisonEditor(PropComparisons.factory().options(EgressDoorDir.values()))
			.attrToProp();

	/** True if only one side leads to a component: occupants leave the model through it. */
	boolean isExit();

	/** The components on the two sides, the second null for an exit. */
	IEgressOccupiable[] getConnectedComps();

	IEgressFlowrate getFlowrate();

	UnitDouble getUDWidth();

	/** The delay for each occupant passing the connector. */
	IDistributedVal<UnitDouble> getWaitTime();

	/** The edges of the connector that lie on the boundary of the given room. */
	Collection<? extends IParametric3D> getSharedEdges(EgressRoom room);

	/**
	 * Floor area the connector adds to the given room in the simulation (the room's half of a
	 * thick door), or null.
	 */
	EgressRoom getExtraGeom(EgressRoom room);
}
