package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.Intl;
import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * The Goto Rooms filter that accepts refuge areas (rooms that give the SAFE tag). Reaching a
 * refuge ends the occupant's behavior.
 */
public class RefugeFilter implements GotoRooms.IFilter, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final RefugeFilter INSTANCE = new RefugeFilter();

	private RefugeFilter() {}

	@Override
	public boolean test(IEgressOccupiable room)
	{
		return room.getPredefinedOccTags().contains(PredefTags.SAFE.name);
	}

	@Override
	public String getName()
	{
		return Intl.intl("Refuge");
	}

	@Override
	public boolean isTerminal()
	{
		return true;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}
}
