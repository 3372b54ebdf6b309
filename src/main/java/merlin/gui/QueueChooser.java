/*
 * Offers every queue destination that ObjSources finds in the model, in a SetChooser titled
 * Queues, with the invalid-selection text and the value 1.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;

/** Chooser of queues (at least one). */
public class QueueChooser extends SetChooser<IGotoQueueDestination> {
	private static final long serialVersionUID = 1L;

	public QueueChooser(MerlinData md) {
		super(md, Intl.intl("Queues"), Intl.intl("Invalid Selection"), 1, ObjSources.getQueueDestinations(md, null));
	}
}
