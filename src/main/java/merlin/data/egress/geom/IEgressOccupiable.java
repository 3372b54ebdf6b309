package merlin.data.egress.geom;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;

/**
 * A component occupants can stand in: a room, ramp or stair. It has a floor model, a speed
 * modifier, an optional capacity, and knows the occupants and waypoints placed in it.
 */
public interface IEgressOccupiable extends IEgressComp
{
	public static final PropertyDefs<IEgressOccupiable> PROPS = PropertyDefs.defsRoot(IEgressOccupiable.class, PropertyDefs.none());

	public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = DisplayProps.build("IEgressOccupiable.SPEED_MODIFIER",
			SpeedModifier.class, SpeedModifier.DEFAULT, Intl.intl("Speed Modifier"), Intl.intl("Changes the speed of occupants over time."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROPS)
			.attrGetter(IEgressOccupiable::getSpeedModifier, Stream.empty())
			.attrSetter(IEgressOccupiable::setSpeedModifier, null)
			.attrFinish();

	/** The floor area (read only). */
	public static final DisplayProp<UnitDouble> AREA = DisplayProps.build("IEgressOccupiable.AREA",
			SIUS.newud(0.0, 4), Intl.intl("Area"), Intl.intl("The floor area of the component."), 4)
			.attrStoreAsReadOnly(PROPS)
			.attrGetter(IEgressOccupiable::getArea, Stream.empty())
			.attrComparisonEditor(PropComparisons.factory().unitdouble(4))
			.attrFinish();

	/** The number of occupants placed in the component (read only). */
	public static final DisplayProp<Integer> OCC_COUNT = DisplayProps.build("IEgressOccupiable.OCC_COUNT", 0,
			Intl.intl("Occupants"), Intl.intl("The number of occupants placed in the component."))
			.attrStoreAsReadOnly(PROPS)
			.attrGetter(o -> o.getOccupants().size(), Stream.empty())
			.attrComparisonEditor(PropComparisons.factory().integer())
			.attrFinish();

	public static final DisplayProp<IOccCount> PROP_CAPACITY = DisplayProps.build("IEgressOccupiable.CAPACITY",
			IOccCount.class, new ConstOccCount(50), Intl.intl("Capacity"), Intl.intl("The most occupants the component may hold during the simulation."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROPS)
			.attrGetter(IEgressOccupiable::getCapacity, Stream.empty())
			.attrSetter(IEgressOccupiable::setCapacity, null)
			.attrFinish();

	public static final DisplayProp<Boolean> PROP_CAPACITY_ENABLED = DisplayProps.build("IEgressOccupiable.CAPACITY_ENABLED", false,
			Intl.intl("Limit Capacity"), Intl.intl("Whether the capacity of the component is limited."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrGetter(IEgressOccupiable::getCapacityEnabled, Stream.empty())
			.attrSetter(IEgressOccupiable::setCapacityEnabled, null)
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrFinish();

	public static final CompositeProp CAPACITY_PROPS = CompositeProps.build(Intl.intl("Capacity"), Intl.intl("The capacity limit of the component."),
			PROP_CAPACITY_ENABLED, PROP_CAPACITY)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsComposite(PROPS)
			.attrFinish();

	/** Whether the component is a refuge area: occupants in it get the SAFE tag. */
	public static final DisplayProp<Boolean> REFUGE_AREA = DisplayProps.build("IEgressOccupiable.REFUGE_AREA", false,
			Intl.intl("Refuge Area"), Intl.intl("Occupants in a refuge area are safe and get the SAFE tag."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsWrapper(PROPS)
			.attrGetter(o -> o.getPredefinedOccTags().contains(PredefTags.SAFE.name), Stream.of(PREDEFINED_OCC_TAGS))
			.attrSetter((o, refuge) -> {
				Set<String> tags = new LinkedHashSet<>(o.getPredefinedOccTags());
				if (refuge) tags.add(PredefTags.SAFE.name);
				else tags.remove(PredefTags.SAFE.name);
				o.setPredefinedOccTags(tags);
			}, null)
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrFinish();

	/** Whether occupants may be placed and walk in the component. */
	boolean getOccupantsAllowed();

	Set<EgressAgent> getOccupants();

	Set<GotoWaypoint> getWaypoints();

	/** The connections of the given type (or of its subtypes). */
	<T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type);

	UnitDouble getArea();

	Occupancy getOccupancy();

	/** The floor geometry. */
	Model getModel();

	/** Whether getModel returns a stored model rather than one built on each call. */
	boolean isModelCached();

	boolean isWalkable(Point3d p);

	/** A point inside the component, used to start path searches. */
	Point3d astarGetTestPoint();

	SpeedModifier getSpeedModifier();

	void setSpeedModifier(SpeedModifier mod);

	IOccCount getCapacity();

	void setCapacity(IOccCount capacity);

	boolean getCapacityEnabled();

	void setCapacityEnabled(boolean enabled);
}
