/*
 * Holds the model's tags as a composite whose groups are more TagsComp instances. newGroup makes a
 * group with the given name. The shared filter accepts tags and tag groups. The no-argument
 * constructor names the composite with the localized "Tags".
 */
package merlin.data.tag;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypeFilter;

/**
 * The tags of a model, in groups.
 */
public class TagsComp extends Composite<Tag>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<TagsComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(TagsComp.class, null, Composite.PROP_TYPES);

	/**
	 * Shared by all instances. Because it accepts TagsComp as well as Tag, groups can nest inside
	 * groups.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Tag.class, TagsComp.class);

	public TagsComp()
	{
		this(Intl.intl("Tags"));
	}

	public TagsComp(String name)
	{
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new TagsComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Tag Group");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
