/*
 * Defines a behavior action that adds, removes or replaces an occupant's tags, keeping its
 * settings as display props in a per-object PropertySet. PROP_TYPES takes the props of
 * NamedMerlinObj and IBehaviorAction. TAGS, OPERATION and NAME are registered against it, so each
 * of them is read and written through get and set on that one store. The shown name is derived
 * from the operation and the tags unless a name is stored. getLegacyTags reads the same store
 * under the TAGS key as plain strings.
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
 * Action: adds tags to the occupant, removes them, or replaces its tags.
 */
public class ChangeTags extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/**
	 * Each constant carries a translated label and description, which both the ILabeled getters
	 * and toString return, so lists and formatted values show the label and not the constant's
	 * name.
	 */
	public enum Operation implements ILabeled
	{
		ADD(Intl.intl("Add"), Intl.intl("Adds the tags to the occupant."), false),
		REMOVE(Intl.intl("Remove"), Intl.intl("Removes the tags from the occupant."), false),
		SET(Intl.intl("Set"), Intl.intl("Replaces the occupant's tags with the tags."), true);

		public final String name;
		public final String description;
		/** Whether the operation means something with no tags: only Set (it clears the tags). */
		public final boolean tagsCanBeEmpty;

		private Operation(String name, String description, boolean tagsCanBeEmpty) {
			this.name = name;
			this.description = description;
			this.tagsCanBeEmpty = tagsCanBeEmpty;
		}
		@Override public String getName() { return name; }
		@Override public String getDescription() { return description; }
		@Override public String toString() { return name; }
	}

	/**
	 * Leaves out the inherited NamedMerlinObj.NAME, and the NAME prop below, built on these defs,
	 * supplies the name instead. The first lambda exposes d_props as the serialized store, and the
	 * second replaces it with a fresh empty PropertySet.
	 */
	public static final PropertyDefs<ChangeTags> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(ChangeTags.class,
			PropertyDefs.serializedOnly(obj -> ((ChangeTags) obj).d_props, obj -> ((ChangeTags) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/** Shares its key with the string tags of older files (see getLegacyTags). */
	public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.<Set<Tag>>buildGeneric("ChangeTags.TAGS", Set.class,
			DisplayProps.emptySet(Tag.class), Intl.intl("Tags"), Intl.intl("The tags to add, remove or set."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
			.attrFinish();

	/**
	 * Defaults to ADD. Its formatted value is the operation's label, such as "Add", not the
	 * constant name.
	 */
	public static final DisplayProp<Operation> OPERATION = DisplayProps.build("ChangeTags.OPERATION", Operation.class, Operation.ADD,
			Intl.intl("Operation"), Intl.intl("What is done with the tags."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(op -> op.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(Operation.values()))
			.attrFinish();

	/**
	 * Returns the stored name when there is one. Otherwise it builds a name from the operation
	 * label and the tags as formatted by StringTagsUtil. In untranslated text, REMOVE gives
	 * "Remove Tags <" followed by the formatted tags and ">". The stream lists STORED_NAME, TAGS
	 * and OPERATION, the three props this getter reads.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				return name != null ? name : String.format(Intl.intl("%1$s Tags <%2$s>"), obj.get(OPERATION).name,
						StringTagsUtil.format(TagsUtil.tagsAsStrings(obj.get(TAGS))));
			}, Stream.of(STORED_NAME, TAGS, OPERATION))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/** The tags stored as names by older files. */
	@Deprecated
	public Set<String> getLegacyTags()
	{
		// A Prop with the same key as TAGS but typed as a set of strings, with an empty set as its
		// default, so the value stored under that key comes back as names instead of Tag objects.
		IPropertySet.Prop<Set<String>> legacy = new IPropertySet.Prop<>(TAGS.key, Collections.emptySet());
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
		// Returns true, as do ChangeTags, CreateAttractor, DestroyAttractor and DetachAssistants.
		// The three goto actions return false.
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
