package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The occupant loads offered when populating rooms: the predefined ones and those the user
 * added to the model.
 */
public class OccAreaMgr implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<OccArea> d_custom = new ArrayList<>();

	/** The predefined loads followed by the custom ones. */
	public List<IOccArea> getAreas()
	{
		List<IOccArea> areas = new ArrayList<>();
		for (PredefOccArea.Token token : PredefOccArea.Token.values())
			areas.add(new PredefOccArea(token));
		areas.addAll(d_custom);
		return areas;
	}
}
