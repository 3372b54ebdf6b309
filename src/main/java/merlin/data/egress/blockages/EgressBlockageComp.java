/*
 * A geometric composite of obstacles that can hold further obstacle groups. Its custom
 * serialization writes the topology of each IEgressObj member after the default fields and reads
 * it back in the same order.
 */
package merlin.data.egress.blockages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.property.PropertyDefs;

/**
 * A group of obstacles (the model's obstacle root is one too).
 */
public class EgressBlockageComp extends GeomComposite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<EgressBlockageComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(EgressBlockageComp.class, null, GeomComposite.PROP_TYPES);

	public EgressBlockageComp()
	{
		this(Intl.intl("Obstacles"));
	}

	public EgressBlockageComp(String name)
	{
		super(name);
	}

	/** The obstacles' links to the rooms they lie in are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// The topology follows defaultWriteObject because readObject reads it only after
		// defaultReadObject has restored the members; both loops must visit getMembers in the same
		// order or the stream falls out of step.
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// New subgroups are obstacle groups too, so nested groups save their members' topology the
		// same way.
		return new EgressBlockageComp(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
