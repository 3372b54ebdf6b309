/*
 * Builds the fixed root of the trigger tree from the placed-trigger group and the template group,
 * added in that order.
 */
package merlin.data.egress.scripting.attractors;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * The tree root of the triggers: holds the placed triggers and the trigger templates.
 */
public class AttractorRootComp extends Composite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<AttractorRootComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(AttractorRootComp.class, null, Composite.PROP_TYPES);

	public AttractorRootComp(AttractorComp attractors, AttractorTemplateComp templates)
	{
		super(Intl.intl("Triggers"));
		add(attractors);
		add(templates);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Returns null instead of a new group, unlike the groups it holds.
		return null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
