package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

/**
 * How an occupant is drawn: as a person, or as the vehicle its profile gives it. Each kind has its
 * own display manager, whose filter takes the occupants of that kind.
 */
public enum AgentDisplayType
{
	HUMAN,
	VEHICLE;

	private static boolean isVehicle(EgressAgent agent)
	{
		OccProfile profile = agent.getProfile();
		return profile != null && profile.get(OccProfile.PROP_VEHICLE_SHAPE) != VehicleShape.NONE;
	}

	/** Accepts the occupants drawn as this kind. */
	public Predicate<EgressAgent> getFilter()
	{
		return this == VEHICLE ? AgentDisplayType::isVehicle : agent -> !isVehicle(agent);
	}
}
