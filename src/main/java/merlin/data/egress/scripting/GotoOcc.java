/*
 * Defines a behavior action that sends the occupant to another occupant chosen by tags. The
 * settings work in sequence. The tags and the tag logic select candidate occupants, a distance
 * preference picks one of them, and tracking and an arrival radius govern the approach. Two
 * fallback settings say whether to skip or wait when no occupant matches or the chosen one is out
 * of reach. All of them are kept in one per-object PropertySet through PROP_TYPES, and
 * getLegacyPre170Tags reads the tag key of that store as plain names.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.StringTagsUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant goes to another occupant that carries the given tags.
 */
public class GotoOcc extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** How the tags select occupants: all of them or any one must be carried. */
	public enum TagLogic implements ILabeled
	{
		/**
		 * Example: with target tags {a, b}, an occupant carrying only a matches ANY but not ALL,
		 * and an occupant carrying both matches either.
		 */
		ALL(Intl.intl("All of"), Intl.intl("Occupants with all of the tags.")),
		ANY(Intl.intl("Any of"), Intl.intl("Occupants with at least one of the tags."));

		public final String name;
		public final String desc;

		private TagLogic(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** Which of the matching occupants is chosen. */
	public enum DistancePref implements ILabeled
	{
		/**
		 * Chooses among the occupants that pass the tag test.
		 */
		RANDOM(Intl.intl("Random"), Intl.intl("A random matching occupant.")),
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest matching occupant."));

		public final String name;
		public final String desc;

		private DistancePref(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** Whether the occupant follows the target as it moves or goes to where it was. */
	public enum Tracking implements ILabeled
	{
		FOLLOW_TARGET(Intl.intl("Follow"), Intl.intl("Follow the target as it moves.")),
		INITIAL_LOCATION(Intl.intl("Initial Location"), Intl.intl("Go to where the target was when the action started."));

		public final String name;
		public final String desc;

		private Tracking(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** What happens when no occupant matches. */
	public enum TargetNotFound implements ILabeled
	{
		/**
		 * These cover an empty match set, whereas TargetUnreachable's SKIP and WAIT cover a target
		 * that was found but cannot be reached.
		 */
		SKIP(Intl.intl("Skip"), Intl.intl("Go on with the next action.")),
		WAIT(Intl.intl("Wait"), Intl.intl("Wait until a matching occupant appears."));

		public final String name;
		public final String desc;

		private TargetNotFound(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** What happens when the target cannot be reached. */
	public enum TargetUnreachable implements ILabeled
	{
		SKIP(Intl.intl("Skip"), Intl.intl("Go on with the next action.")),
		WAIT(Intl.intl("Wait"), Intl.intl("Wait until the target can be reached."));

		public final String name;
		public final String desc;

		private TargetUnreachable(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/**
	 * Filters out the inherited NAME, as the other actions here do.
	 */
	public static final PropertyDefs<GotoOcc> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoOcc.class,
			PropertyDefs.serializedOnly(obj -> ((GotoOcc) obj).d_props, obj -> ((GotoOcc) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** Shares its key with the string tags of older files (see getLegacyPre170Tags). */
	public static final DisplayProp<Set<Tag>> PROP_GOTO_TAGS = DisplayProps.<Set<Tag>>buildGeneric("GotoOcc.GOTO_TAGS", Set.class,
			DisplayProps.emptySet(Tag.class), Intl.intl("Target Tags"), Intl.intl("The tags of the occupants to go to."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
			.attrFinish();

	/**
	 * Defaults to ANY, so an occupant needs only one of the tags unless ALL is chosen.
	 */
	public static final DisplayProp<TagLogic> PROP_TAG_LOGIC = DisplayProps.build("GotoOcc.TAG_LOGIC", TagLogic.class, TagLogic.ANY,
			Intl.intl("Tag Logic"), Intl.intl("Whether target occupants must have all or any of the tags."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(TagLogic.values()))
			.attrFinish();

	/**
	 * Defaults to NEAREST.
	 */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps.build("GotoOcc.DIST_PREF", DistancePref.class, DistancePref.NEAREST,
			Intl.intl("Choose"), Intl.intl("Which matching occupant to go to."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
			.attrFinish();

	/**
	 * Defaults to FOLLOW_TARGET.
	 */
	public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps.build("GotoOcc.TRACKING", Tracking.class, Tracking.FOLLOW_TARGET,
			Intl.intl("Tracking"), Intl.intl("Whether to follow the target as it moves."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(Tracking.values()))
			.attrFinish();

	/**
	 * Defaults to 1 metre.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoOcc.ARRIVAL_RADIUS", new UnitDouble(1.0, SI.METER),
			Intl.intl("Arrival Radius"), Intl.intl("How close to the target the occupant must come."), 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * Defaults to SKIP, which moves on when no occupant carries the tags.
	 */
	public static final DisplayProp<TargetNotFound> PROP_NO_OCCUPANTS = DisplayProps.build("GotoOcc.NO_OCCUPANTS", TargetNotFound.class, TargetNotFound.SKIP,
			Intl.intl("No Occupants"), Intl.intl("What to do when no occupant has the tags."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(TargetNotFound.values()))
			.attrFinish();

	/**
	 * Defaults to SKIP.
	 */
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps.build("GotoOcc.UNREACHABLE", TargetUnreachable.class, TargetUnreachable.SKIP,
			Intl.intl("Unreachable"), Intl.intl("What to do when the target cannot be reached."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(TargetUnreachable.values()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Falls back to "Goto Occupants <…>", with the tags formatted by StringTagsUtil.
				// The stream lists the two props this getter reads.
				return name != null ? name : String.format(Intl.intl("Goto Occupants <%s>"), StringTagsUtil.format(TagsUtil.tagsAsStrings(obj.get(PROP_GOTO_TAGS))));
			}, Stream.of(STORED_NAME, PROP_GOTO_TAGS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/** The tags stored as names by files older than 1.70. */
	@Deprecated
	public Set<String> getLegacyPre170Tags()
	{
		// Uses the same key as PROP_GOTO_TAGS but is typed as a set of strings, with an empty set
		// as its default, so the value stored under that key comes back as names.
		IPropertySet.Prop<Set<String>> legacy = new IPropertySet.Prop<>(PROP_GOTO_TAGS.key, Collections.emptySet());
		return d_props.get(legacy);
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
		// Returns false, as each goto action does.
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
