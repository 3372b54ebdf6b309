package merlin.data.tag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Tags of a model by name.
 */
public class TagsUtil
{
	/**
	 * Defines the tags of objects (MerlinData.TAGS) in the definitions, as a value referring
	 * weakly to the tags, so deleting a tag takes it off the objects.
	 */
	public static <ObjT extends IMerlinObj> ProfileProps.UnaryProp<Set<Tag>> newTagsProp(PropertyDefs<ObjT> defs)
	{
		return buildTagsProp(defs).attrFinish();
	}

	/**
	 * As newTagsProp, for the caller to add the getter and setter of a value the object keeps
	 * itself.
	 */
	public static <ObjT extends IMerlinObj> PropertyDefsFramework.PropDefBuilder<ObjT, Set<Tag>, ProfileProps.UnaryProp<Set<Tag>>> buildTagsProp(
		PropertyDefs<ObjT> defs)
	{
		return defs.storeAsPlainOldData(MerlinData.TAGS)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue()));
	}

	/**
	 * The names of the tags, in order.
	 */
	public static Set<String> tagsAsStrings(Set<Tag> tags)
	{
		if (tags == null) return Collections.emptySet();
		Set<String> names = new LinkedHashSet<>();
		for (Tag tag : tags) names.add(tag.getName());
		return names;
	}

	private static Map<String, Tag> tagsByName(MerlinData md)
	{
		Map<String, Tag> byName = new LinkedHashMap<>();
		for (Tag tag : md.tags.flatten(Tag.class)) byName.putIfAbsent(tag.getName(), tag);
		return byName;
	}

	/**
	 * The model's tags with the given names; each name without a tag is handed to missing.
	 */
	public static Set<Tag> getExistingTags(Set<String> names, MerlinData md, Consumer<String> missing)
	{
		Map<String, Tag> byName = tagsByName(md);
		Set<Tag> result = new LinkedIdentityHashSet<>();
		for (String name : names)
		{
			Tag tag = byName.get(name);
			if (tag != null) result.add(tag);
			else missing.accept(name);
		}
		return result;
	}

	/**
	 * The model's tags with the given names, adding a tag to the model for each name that has
	 * none.
	 */
	public static Set<Tag> getOrCreateTags(Set<String> names, MerlinData md)
	{
		Set<Tag> created = new LinkedIdentityHashSet<>();
		Set<Tag> result = getExistingTags(names, md, name -> created.add(new Tag(name)));
		if (!created.isEmpty())
		{
			md.tags.addAll(created);
			result.addAll(created);
		}
		return result;
	}
}
