/*
 * Defines the Look At action: among occupants whose tags match PROP_TAGS under PROP_TAG_LOGIC, the
 * occupant looks at either the nearest one or a random one, as set by PROP_DIST_PREF. All three
 * settings are kept in d_props as plain data registered on PROP_TYPES, which is why PROP_TYPES is
 * declared first. Files older than 1.70 kept the tags as strings under the same key, and
 * getLegacyPre170Tags reads those. The action takes no simulation time and does not end the
 * behavior.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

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
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant turns to look at an occupant that carries the given tags.
 */
public class LookAt extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Which of the matching occupants is looked at. */
	public enum DistancePref implements ILabeled
	{
		RANDOM(Intl.intl("Random"), Intl.intl("A random matching occupant.")),
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest matching occupant."));

		public final String name;
		public final String desc;

		private DistancePref(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	public static final PropertyDefs<LookAt> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(LookAt.class,
			PropertyDefs.serializedOnly(obj -> ((LookAt) obj).d_props, obj -> ((LookAt) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** Shares its key with the string tags of older files (see getLegacyPre170Tags). */
	public static final DisplayProp<Set<Tag>> PROP_TAGS = DisplayProps.<Set<Tag>>buildGeneric("LookAt.TAGS", Set.class,
			DisplayProps.emptySet(Tag.class), Intl.intl("Target Tags"), Intl.intl("The tags of the occupants to look at."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
			.attrFinish();

	/**
	 * This reuses Goto Occupant's TagLogic: with the default ANY, a target needs only one of the
	 * tags, and with ALL it needs every one of them.
	 */
	public static final DisplayProp<GotoOcc.TagLogic> PROP_TAG_LOGIC = DisplayProps.build("LookAt.TAG_LOGIC", GotoOcc.TagLogic.class, GotoOcc.TagLogic.ANY,
			Intl.intl("Tag Logic"), Intl.intl("Whether target occupants must have all or any of the tags."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(GotoOcc.TagLogic.values()))
			.attrFinish();

	/**
	 * The default is NEAREST, and the options editor offers both DistancePref values.
	 */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps.build("LookAt.DIST_PREF", DistancePref.class, DistancePref.NEAREST,
			Intl.intl("Choose"), Intl.intl("Which matching occupant to look at."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Without a stored name, the label shows the target tags as strings formatted by
				// StringTagsUtil inside Look At <...>. The label therefore changes whenever the
				// tags change, as the stream of STORED_NAME and PROP_TAGS declares.
				return name != null ? name : String.format(Intl.intl("Look At <%s>"), StringTagsUtil.format(TagsUtil.tagsAsStrings(obj.get(PROP_TAGS))));
			}, Stream.of(STORED_NAME, PROP_TAGS))
			.attrFinish();

	/**
	 * This is the backing store for every property registered on PROP_TYPES; the serializedOnly
	 * accessors in PROP_TYPES read it or replace it with a new, empty set.
	 */
	private PropertySet d_props = new PropertySet();

	/** The tags stored as names by files older than 1.70. */
	@Deprecated
	public Set<String> getLegacyPre170Tags()
	{
		// Reads the raw entry under PROP_TAGS's key directly from d_props, bypassing PROP_TAGS's
		// own typing and using an empty set as the default when nothing is stored. It returns
		// whatever that entry holds as a Set<String>.
		IPropertySet.Prop<Set<String>> legacy = new IPropertySet.Prop<>(PROP_TAGS.key, Collections.emptySet());
		return d_props.get(legacy);
	}

	/**
	 * Look At may be followed by other actions, does not end the behavior and takes no simulation
	 * time.
	 */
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
