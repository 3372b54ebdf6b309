/*
 * The top composite, named "Elevators", whose new subgroups are ElevatorGroup instances named
 * "Elevator Group" by default, giving a root, group and elevator layout.
 */
package merlin.data.egress.elevators;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * The root of the model's elevators; its groups are elevator groups.
 */
public class ElevatorRoot extends GeomComposite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ElevatorRoot> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ElevatorRoot.class, null, GeomComposite.PROP_TYPES);

	public ElevatorRoot()
	{
		super(Intl.intl("Elevators"));
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Each group made here takes only elevators and cannot nest any further groups.
		return new ElevatorGroup(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Elevator Group");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
