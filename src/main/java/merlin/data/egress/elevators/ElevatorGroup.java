/*
 * A geometric composite that takes only Elevator objects and cannot hold subgroups, so each
 * elevator sits directly under its group.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * Elevators that serve calls together: a call is answered by the best car of the group.
 */
public class ElevatorGroup extends GeomComposite<Elevator>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ElevatorGroup> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ElevatorGroup.class, null, GeomComposite.PROP_TYPES);

	public ElevatorGroup(String name)
	{
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		// Only Elevator instances pass this filter.
		return obj -> obj instanceof Elevator;
	}

	@Override
	public boolean canAddGroup()
	{
		// Nesting is refused here, and newGroup returns null to match, so callers must check
		// canAddGroup before asking for a new group.
		return false;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
