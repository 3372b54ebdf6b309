/*
 * Offers the model's occupant targets, found by ObjSources, in a SetChooser titled Occupant
 * Targets, with the invalid-selection text and the value 1.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

/** Chooser of occupant targets (at least one). */
public class OccTargetsChooser extends SetChooser<OccTarget> {
	private static final long serialVersionUID = 1L;

	public OccTargetsChooser(MerlinData md) {
		super(md, Intl.intl("Occupant Targets"), Intl.intl("Invalid Selection"), 1, ObjSources.getOccTargets(md, null));
	}
}
