package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Simulation, Monte Carlo: a sheet of the Monte Carlo settings of the active scenario (variation
 * count, what is randomized, the rules and the seed), edited as the simulation parameters are.
 */
public class EditMonteCarlo extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new EditMonteCarlo(), Intl.intl("&Monte Carlo...,-,Edit the Monte Carlo settings"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		EditSimParams.editProps(app, md, md.monteCarlo, Intl.intl("Monte Carlo"));
	}
}
