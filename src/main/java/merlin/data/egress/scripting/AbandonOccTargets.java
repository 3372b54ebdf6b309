/*
 * Defines a behavior action with one stored setting, WHICH, which chooses whether the current
 * target or every held target is released. Its values live in the per-instance d_props set that
 * PROP_TYPES points to. NAME replaces the inherited name property with one that falls back to a
 * fixed label. The action reports itself as immediate, and as neither terminal nor required to be
 * last.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant gives up the occupant targets it holds, so others may use them.
 */
public class AbandonOccTargets extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	/** Which targets are given up. Order matters: the simulation maps it by ordinal (AbandonOccTargetsGoal.Which). */
	public enum Which implements ILabeled
	{
		CURRENT(Intl.intl("Current"), Intl.intl("The target the occupant is at or heading to.")),
		ALL(Intl.intl("All"), Intl.intl("Every target the occupant holds."));

		public final String shortDesc;
		public final String longDesc;

		/**
		 * shortDesc serves as the name, the display text and toString, so the WHICH formatter and
		 * any list of options show the same label.
		 */
		private Which(String shortDesc, String longDesc) { this.shortDesc = shortDesc; this.longDesc = longDesc; }
		@Override public String getName() { return shortDesc; }
		@Override public String getDescription() { return longDesc; }
		@Override public String toString() { return shortDesc; }
	}

	/**
	 * Inherits the named-object and behavior-action properties but rejects NamedMerlinObj.NAME so
	 * the NAME below takes its place; values are read from d_props, and the second lambda gives
	 * d_props a new empty set.
	 */
	public static final PropertyDefs<AbandonOccTargets> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(AbandonOccTargets.class,
			PropertyDefs.serializedOnly(obj -> ((AbandonOccTargets) obj).d_props, obj -> ((AbandonOccTargets) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Defaults to ALL; the comparison editor offers both Which values, and the stored value is
	 * kept in d_props through PROP_TYPES.
	 */
	public static final DisplayProp<Which> WHICH = DisplayProps.build("AbandonOccTargets.WHICH", Which.class, Which.ALL,
			Intl.intl("Targets"), Intl.intl("Which occupant targets are given up."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(w -> w.shortDesc)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(Which.values()))
			.attrFinish();

	/**
	 * A stored name wins; with none, the fixed label is shown, so only STORED_NAME is listed as a
	 * source.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				return name != null ? name : Intl.intl("Abandon Occupant Targets");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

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
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
