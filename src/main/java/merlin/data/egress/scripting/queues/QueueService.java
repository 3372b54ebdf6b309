/*
 * Models a queue's service point as a queue point with a service-time distribution, drawn in red
 * to tell it apart from path nodes. The service time is kept in the property set like the
 * location, defaults to a constant 10 s and is marked as a scenario setting.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A service point of a queue: the occupant at the head of the queue goes there and is served for
 * a time drawn from a distribution.
 */
public class QueueService extends AQueuePoint
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<QueueService> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueueService.class, null,
			AQueuePoint.PROPS);

	/**
	 * Has no custom getter or setter, so the value is read and written through the property set,
	 * and it is displayed with its toString.
	 */
	public static final DisplayProp<IDistributedVal<UnitDouble>> SERVICE_TIME = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("QueueService.SERVICE_TIME",
			IDistributedVal.class, new ConstantCurve<>(new UnitDouble(10.0, SI.SECOND)), Intl.intl("Service Time"),
			Intl.intl("How long an occupant is served."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.<UnitDouble>factory().distributedValue(1))
			.attrFinish();

	public QueueService(String name, Point3d location)
	{
		super(name, location);
	}

	public IDistributedVal<UnitDouble> getServiceTime()
	{
		// Reads through the property system rather than from a field.
		return get(SERVICE_TIME);
	}

	@Override
	protected Color getDrawColor()
	{
		return Color.RED;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
