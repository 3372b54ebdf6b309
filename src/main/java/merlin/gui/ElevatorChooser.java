package merlin.gui;

import java.util.Collection;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

/** Chooser of elevators (at least one); each choice is handed to the given consumer. */
public class ElevatorChooser extends SetChooser<Elevator> {
	private static final long serialVersionUID = 1L;

	public ElevatorChooser(MerlinData md, Consumer<Collection<Elevator>> chosen) {
		super(md, Intl.intl("Elevators"), Intl.intl("Invalid Selection"), 1, ObjSources.getElevators(md, null));
		addValueListener(e -> chosen.accept(getElevators()));
	}

	/** The chosen elevators; null when mixed. */
	public Collection<Elevator> getElevators() {
		return getObjs();
	}
}
