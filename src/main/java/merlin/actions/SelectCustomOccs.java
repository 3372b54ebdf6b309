/*
 * Narrows the selection to the occupants that carry profile values of their own. The command is
 * enabled when the selection, searched into groups, holds an occupant. run flattens the selection
 * to occupants and keeps each one for which any profile property is defined locally. It then
 * replaces the selection with them in one call.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that selects, among the selected occupants (and those in selected groups), the ones
 * with profile values of their own.
 */
public class SelectCustomOccs extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectCustomOccs(), Intl.intl("Select Customized Occupants,-,Select the occupants whose profile values are changed"));

	public SelectCustomOccs()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressAgent.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// anyMatch stops at the first locally defined profile property; occupants with none drop
		// out, so the new selection can be empty.
		ClearSelection.setSelection(md, Intl.intl("Select Customized Occupants"), md.selection.flatten(EgressAgent.class,
				occ -> OccProfile.streamProfileProps().anyMatch(occ::isDefinedLocally)));
	}
}
