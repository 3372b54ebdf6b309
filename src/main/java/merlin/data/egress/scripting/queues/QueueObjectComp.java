package merlin.data.egress.scripting.queues;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * A group of queues (the model's queue root is one too). Sent to a group, occupants choose among
 * its queues.
 */
public class QueueObjectComp extends Composite<IMerlinObj> implements IGotoQueueDestination
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<QueueObjectComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueueObjectComp.class, null, Composite.PROP_TYPES);

	public QueueObjectComp()
	{
		this(Intl.intl("Queues"));
	}

	public QueueObjectComp(String name)
	{
		super(name);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new QueueObjectComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Queue Group");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
