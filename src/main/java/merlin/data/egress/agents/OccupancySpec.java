package merlin.data.egress.agents;

/**
 * How to populate a room with occupants: the number of occupants and the spacing option used to
 * place them.
 */
public class OccupancySpec
{
	private int d_spacing;
	private IOccCount d_occCount;

	public void setSpacing(int spacing)
	{
		d_spacing = spacing;
	}

	public IOccCount getOccCount()
	{
		return d_occCount;
	}

	public void setOccCount(IOccCount occCount)
	{
		d_occCount = occCount;
	}
}
