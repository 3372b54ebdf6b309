/*
 * Defines the timed Wait action: TIME holds a distribution of durations, which defaults to a
 * constant 5 seconds, and the shared IWaitAction.MODE says how the occupant treats others
 * meanwhile. Both are stored as plain data in d_props through PROP_TYPES. Unlike the immediate
 * actions, Wait takes simulation time.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import common.data.WaitMode;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Action: the occupant waits for a time drawn from a distribution.
 */
public class Wait extends NamedMerlinObj implements IWaitAction
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<Wait> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(Wait.class,
			PropertyDefs.serializedOnly(obj -> ((Wait) obj).d_props, obj -> ((Wait) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	public static final DisplayProp<IDistributedVal<UnitDouble>> TIME = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("Wait.TIME",
			IDistributedVal.class, new ConstantCurve<>(new UnitDouble(5.0, SI.SECOND)), Intl.intl("Wait Time"), Intl.intl("How long the occupant waits."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.<UnitDouble>factory().distributedValue(1))
			.attrFinish();

	/**
	 * Registers the interface's MODE as plain data on this class's PROP_TYPES. The field exists so
	 * that the call runs during static initialization, after PROP_TYPES has been set.
	 */
	private static final DisplayProp<WaitMode> MODE_PROP = PROP_TYPES.storeAsPlainOldData(IWaitAction.MODE).attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Without a stored name, the label is Wait followed by the time distribution's
				// toString, so the label changes whenever TIME changes.
				return name != null ? name : String.format(Intl.intl("Wait %s"), obj.get(TIME).toString());
			}, Stream.of(STORED_NAME, TIME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public Wait(IDistributedVal<UnitDouble> time)
	{
		super(null);
		set(TIME, time);
	}

	/**
	 * Returns the distribution itself, not a sampled duration.
	 */
	public IDistributedVal<UnitDouble> getWaitTime()
	{
		return get(TIME);
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	/**
	 * False, because the occupant spends the waited time here before its next action.
	 */
	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
