package merlin.data.egress.agents;

import java.io.Serializable;

import merlin.Intl;

/**
 * The 3D model that shows an occupant or a vehicle in the results.
 */
public interface IAvatar extends Serializable
{
	/** The name shown for a null avatar (the occupant is not drawn). */
	public static final String HIDDEN_NAME = Intl.intl("<hidden>");

	String getName();
}
