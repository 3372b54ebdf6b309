/*
 * Offers the model's doors for choosing at least one, with only the doors that are exits enabled.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

/** Chooser of exit doors (at least one). */
public class ExitChooser extends SetChooser<EgressDoor> {
	private static final long serialVersionUID = 1L;

	public ExitChooser(MerlinData md) {
		super(md, Intl.intl("Exits"), Intl.intl("Invalid Selection"), 1, ObjSources.getDoors(md, null));
		setEnabledFilter(EgressDoor::isExit);
	}
}
