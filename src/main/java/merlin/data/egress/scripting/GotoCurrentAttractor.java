/*
 * Defines a behavior action that sends the occupant to the trigger currently influencing it. It is
 * configured by a tracking mode, an arrival radius and what to do when the trigger is out of
 * reach. All three settings are display props kept in a per-object PropertySet registered through
 * PROP_TYPES. The constructor sets two of them and leaves tracking at its default. Unlike the tag
 * and trigger actions in this package, it returns false from isImmediate.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant goes to the trigger that is influencing it.
 */
public class GotoCurrentAttractor extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	/** Whether the occupant follows the trigger's location as it changes. */
	public enum Tracking implements ILabeled
	{
		FOLLOW_TARGET(Intl.intl("Follow"), Intl.intl("Follow the trigger as it moves.")),
		INITIAL_LOCATION(Intl.intl("Initial Location"), Intl.intl("Go to where the trigger was when the action started."));

		public final String name;
		public final String desc;

		private Tracking(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** What happens when the trigger cannot be reached. */
	public enum TargetUnreachable implements ILabeled
	{
		SKIP(Intl.intl("Skip"), Intl.intl("Go on with the next action.")),
		WAIT(Intl.intl("Wait"), Intl.intl("Wait until the trigger can be reached."));

		public final String name;
		public final String desc;

		private TargetUnreachable(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	public static final PropertyDefs<GotoCurrentAttractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoCurrentAttractor.class,
			PropertyDefs.serializedOnly(obj -> ((GotoCurrentAttractor) obj).d_props, obj -> ((GotoCurrentAttractor) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Defaults to FOLLOW_TARGET. The constructor never sets it, so a new instance follows the
	 * trigger until the setting is edited.
	 */
	public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps.build("GotoCurrentAttractor.TRACKING", Tracking.class, Tracking.FOLLOW_TARGET,
			Intl.intl("Tracking"), Intl.intl("Whether to follow the trigger as it moves."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(Tracking.values()))
			.attrFinish();

	/**
	 * Defaults to 1 metre, held as a UnitDouble so the value carries its unit.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoCurrentAttractor.ARRIVAL_RADIUS", new UnitDouble(1.0, SI.METER),
			Intl.intl("Arrival Radius"), Intl.intl("How close to the trigger the occupant must come."), 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * Defaults to SKIP, but the constructor overwrites it with its argument.
	 */
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps.build("GotoCurrentAttractor.UNREACHABLE", TargetUnreachable.class,
			TargetUnreachable.SKIP, Intl.intl("Unreachable"), Intl.intl("What to do when the trigger cannot be reached."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(TargetUnreachable.values()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// With no stored name the label is fixed, since none of the settings appears in
				// it.
				return name != null ? name : Intl.intl("Goto Current Trigger");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/** A null name lets the name follow the action. */
	public GotoCurrentAttractor(String name, UnitDouble arrivalRadius, TargetUnreachable unreachable)
	{
		// Field initialisers, d_props among them, run after super(name) returns and before the two
		// set calls below, so the store exists by the time they run.
		super(name);
		set(PROP_ARRIVAL_RADIUS, arrivalRadius);
		set(PROP_UNREACHABLE, unreachable);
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

	@Override
	public boolean isImmediate()
	{
		// Returns false here and in each goto action, unlike the tag and trigger actions.
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
