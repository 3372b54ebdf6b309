package merlin.data.tag;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * A label the user gives objects (occupants, profiles, rooms, views...) to find and group them;
 * occupants carry their tags into the simulation.
 */
public class Tag extends NamedMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Tag> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Tag.class, null, NamedMerlinObj.PROPS);

	public Tag(String name)
	{
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
