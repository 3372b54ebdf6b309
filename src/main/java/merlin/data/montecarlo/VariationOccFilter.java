package merlin.data.montecarlo;

import java.io.Serializable;

import merlin.data.egress.agents.EgressAgentComp;

/**
 * Which kinds of randomization a Monte Carlo variation applies to the occupants of one group,
 * in place of the model-wide defaults.
 */
public record VariationOccFilter(EgressAgentComp group, boolean randomizePositions, boolean randomizeProperties,
	boolean randomizeProfiles) implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		return String.format("%s: positions=%b, properties=%b, profiles=%b", group == null ? "" : group.getName(),
			randomizePositions, randomizeProperties, randomizeProfiles);
	}
}
