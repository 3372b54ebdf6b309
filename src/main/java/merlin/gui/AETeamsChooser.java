/*
 * Offers the model's assisted evacuation teams, from ObjSources.getEvacTeams, in a SetChooser with
 * localized title and invalid-selection text.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

/** Chooser of assisted evacuation teams (at least one). */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam> {
	private static final long serialVersionUID = 1L;

	public AETeamsChooser(MerlinData md) {
		super(md, Intl.intl("Assisted Evacuation Teams"), Intl.intl("Invalid Selection"), 1, ObjSources.getEvacTeams(md, null));
	}
}
