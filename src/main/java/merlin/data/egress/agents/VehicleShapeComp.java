/*
 * Holds the model's VehicleShape objects as a composite named "Vehicle Shapes" by default. Its
 * property definitions reuse Composite's storage and properties and add none of their own.
 */
package merlin.data.egress.agents;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * The group of the model's vehicle shapes.
 */
public class VehicleShapeComp extends Composite<VehicleShape>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<VehicleShapeComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(VehicleShapeComp.class, null, Composite.PROP_TYPES);

	public VehicleShapeComp()
	{
		this(Intl.intl("Vehicle Shapes"));
	}

	public VehicleShapeComp(String name)
	{
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
