package merlin.events;

/**
 * An event that changes nothing saved in the model (selection, units, preferences), so firing
 * it does not mark the model modified.
 */
public class NonModifyingEvent
{
	private final String d_name;

	public NonModifyingEvent(String name)
	{
		d_name = name;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
