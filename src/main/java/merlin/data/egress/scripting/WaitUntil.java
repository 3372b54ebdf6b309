/*
 * Defines the action that holds an occupant until a given simulation time. The time comes from an
 * IWaitUntilSrc stored under TIME_SOURCE, which by default is a TimeSrc of 0 seconds, and toSim
 * turns it into the simulator's IEventTime. The shared IWaitAction.MODE is stored alongside it,
 * and the action takes simulation time.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import common.data.WaitMode;

import inferno.data2.ai.IEventTime;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant waits until a given simulation time.
 */
public class WaitUntil extends NamedMerlinObj implements IWaitAction
{
	static final long serialVersionUID = 1L;

	/** A fixed simulation time. */
	public static class TimeSrc implements IWaitUntilSrc
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble time;

		public TimeSrc(UnitDouble time)
		{
			this.time = time;
		}

		/**
		 * Reads the time in seconds and wraps it as a fixed event time.
		 */
		@Override
		public IEventTime toSim()
		{
			return new IEventTime.Fixed(time.getValue(SI.SECOND));
		}

		/**
		 * Equality and the hash rest on time alone, and Objects handles a null time, so two
		 * sources with equal times compare equal as property values.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof TimeSrc && Objects.equals(((TimeSrc) obj).time, time));
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(time);
		}

		/**
		 * Global.format's text is also what the default NAME shows after Wait Until.
		 */
		@Override
		public String toString()
		{
			return Global.format(time);
		}
	}

	public static final PropertyDefs<WaitUntil> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(WaitUntil.class,
			PropertyDefs.serializedOnly(obj -> ((WaitUntil) obj).d_props, obj -> ((WaitUntil) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	public static final DisplayProp<IWaitUntilSrc> TIME_SOURCE = DisplayProps.build("WaitUntil.TIME_SOURCE", IWaitUntilSrc.class,
			new TimeSrc(new UnitDouble(0.0, SI.SECOND)), Intl.intl("Wait Until"), Intl.intl("The time until which the occupant waits."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/**
	 * Registers the shared MODE on this class's PROP_TYPES, so this line must stay below
	 * PROP_TYPES.
	 */
	private static final DisplayProp<WaitMode> MODE_PROP = PROP_TYPES.storeAsPlainOldData(IWaitAction.MODE).attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// The %s renders the source through its toString, which for a TimeSrc is the
				// formatted time.
				return name != null ? name : String.format(Intl.intl("Wait Until %s"), obj.getSource());
			}, Stream.of(STORED_NAME, TIME_SOURCE))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public IWaitUntilSrc getSource()
	{
		return get(TIME_SOURCE);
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
	 * False, because the occupant stays here until the chosen time is reached.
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
