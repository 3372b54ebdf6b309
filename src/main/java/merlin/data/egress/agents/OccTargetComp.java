/*
 * Groups occupant targets and other objects, named "Occupant Targets" by default, and extends Java
 * serialization for them. After the default fields are written, each member that is an egress
 * object appends its topology in member order, and reading walks the members in that same order to
 * read it back. Subgroups made through newGroup are of this type, and the group reports the
 * property definitions it inherits from Composite.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.property.PropertyDefs;

/**
 * A group of occupant targets (the model's target root is one too).
 */
public class OccTargetComp extends Composite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<OccTargetComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(OccTargetComp.class, null, Composite.PROP_TYPES);

	public OccTargetComp()
	{
		this(Intl.intl("Occupant Targets"));
	}

	public OccTargetComp(String name)
	{
		super(name);
	}

	/** The targets' rooms are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Records carry no keys, so members must be visited in the order they were written.
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new OccTargetComp(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
