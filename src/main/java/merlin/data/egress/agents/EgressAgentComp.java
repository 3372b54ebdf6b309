/*
 * Groups occupants and other objects as a geometric composite and extends Java serialization for
 * them. After the default fields are written, each member that is an egress object appends its
 * topology to the stream in member order, and reading walks the members in the same order to read
 * it back. The group makes subgroups of its own type and reports the property definitions it
 * inherits from GeomComposite.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.property.PropertyDefs;

/**
 * A group of occupants (the model's occupant root is one too).
 */
public class EgressAgentComp extends GeomComposite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<EgressAgentComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(EgressAgentComp.class, null, GeomComposite.PROP_TYPES);

	public EgressAgentComp(String name)
	{
		super(name);
	}

	/** The occupants' locations (room, overlapping occupants) are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The topology records sit back to back in the stream, so they must be read in the same
		// member order they were written.
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new EgressAgentComp(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
