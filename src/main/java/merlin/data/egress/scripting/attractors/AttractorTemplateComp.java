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
 * The group of the trigger templates, which Create Trigger actions place during the simulation (and its subgroups).
 */
public class AttractorTemplateComp extends Composite<IMerlinObj>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<AttractorTemplateComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(AttractorTemplateComp.class, null, Composite.PROP_TYPES);

	public AttractorTemplateComp()
	{
		this(Intl.intl("Trigger Templates"));
	}

	public AttractorTemplateComp(String name)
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
		in.defaultReadObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new AttractorTemplateComp(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
