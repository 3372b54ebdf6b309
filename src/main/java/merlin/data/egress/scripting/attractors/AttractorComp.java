/*
 * Groups the triggers placed in the model and makes each new subgroup of the same type, so nested
 * groups serialize the same way. Beyond default serialization, it writes the room links of each
 * direct egress member after the children and reads them back in the same order.
 */
package merlin.data.egress.scripting.attractors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.property.PropertyDefs;

/**
 * The group of the triggers placed in the model (and its subgroups).
 */
public class AttractorComp extends Composite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<AttractorComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(AttractorComp.class, null, Composite.PROP_TYPES);

	public AttractorComp()
	{
		this(Intl.intl("Placed Triggers"));
	}

	public AttractorComp(String name)
	{
		super(name);
	}

	/** The triggers' links to their rooms are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Default fields must be read first so that the children exist. The topology reads then
		// follow member order, which must match the order that writeTopology used when writing.
		in.defaultReadObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new AttractorComp(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
