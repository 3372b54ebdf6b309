package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;

/** Chooser of a trigger's behavior: waiting at the trigger, or one of the model's behaviors. */
public class AttractorBehaviorChooser extends MerlinComboBox<Behavior> {
	private static final long serialVersionUID = 1L;

	public AttractorBehaviorChooser(MerlinData md) {
		super(md, Behavior.class, new Behavior[] { Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR });
	}
}
