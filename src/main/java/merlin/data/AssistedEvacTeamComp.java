/*
 * Groups the model's assisted evacuation teams. Property definitions are inherited from
 * Composite's without additions, and newGroup makes subgroups of this same class, which
 * getNewGroupName names with a translated default.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypeFilter;

/**
 * The assisted evacuation teams of a model, in groups.
 */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<AssistedEvacTeamComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(AssistedEvacTeamComp.class, null, Composite.PROP_TYPES);

	/**
	 * One shared predicate for all instances, built from the team class and this group class;
	 * getFilter hands out this same object every time.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);

	public AssistedEvacTeamComp()
	{
		this(Intl.intl("Assisted Evacuation Teams"));
	}

	public AssistedEvacTeamComp(String name)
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
		return new AssistedEvacTeamComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Assisted Evac Team Group");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
