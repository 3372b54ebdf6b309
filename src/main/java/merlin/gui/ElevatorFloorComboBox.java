package merlin.gui;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;

/** Combo box of the floors that elevators stop at. */
public class ElevatorFloorComboBox extends BasicFloorComboBox {
	private static final long serialVersionUID = 1L;

	public ElevatorFloorComboBox(MerlinData md) {
		super(md);
	}

	/** Lists the floors that any of the elevators stops at. */
	public void setElevators(MerlinData md, Collection<Elevator> elevators) {
		Set<Floor> floors = new HashSet<>();
		for (Elevator e : elevators) {
			floors.addAll(e.getFloorLevelMap().keySet());
		}
		setFilter(md, floors::contains);
	}
}
