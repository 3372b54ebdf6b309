package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import thunderheadeng.util.LinkedIdentityHashSet;

/** The elevators of a simulation and the groups of elevators that answer the same calls. */
public class ElevatorModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Elevator> d_elevators = new ArrayList<>();
	private final List<List<Elevator>> d_groups = new ArrayList<>();

	public Elevator addElevator(String name, ElevatorType type, Optional<ANode> discharge, List<ElevatorLevel> levels, List<Integer> floorPriority,
			double openDelay, double closeDelay, double sizeFactor, double maxDensity, ANode initRoom, double callDistance, boolean doubleDeck,
			IElevatorTimingModel timing) {
		Elevator e = new Elevator(name, type, discharge, levels, floorPriority, openDelay, closeDelay, maxDensity, initRoom, callDistance, doubleDeck,
				timing);
		d_elevators.add(e);
		// the nodes were made before the elevators: the car's rooms learn their elevator now
		for (ElevatorLevel l : levels)
			if (l.pickupNode != null)
				l.pickupNode.calcElevatorRestrictions(this);
		return e;
	}

	public void linkElevators(List<Elevator> elevators) {
		d_groups.add(new ArrayList<>(elevators));
	}

	/** The cars linked with the elevator (itself among them). */
	public List<Elevator> getGroup(Elevator elevator) {
		for (List<Elevator> group : d_groups)
			if (group.contains(elevator))
				return group;
		return List.of(elevator);
	}

	/** Finds the height of each level from its room's triangles. */
	public void initTriSearchConnections(Tri[] tris) {
		for (Elevator e : d_elevators)
			for (ElevatorLevel l : e.getLevels())
				l.initZ();
	}

	/** The rooms of all elevator cars (every level). */
	public Collection<ANode> getAllElevatorRooms() {
		Collection<ANode> rooms = new LinkedIdentityHashSet<>();
		for (Elevator e : d_elevators)
			for (ElevatorLevel l : e.getLevels())
				if (l.pickupNode != null)
					rooms.add(l.pickupNode);
		return rooms;
	}

	public List<Elevator> getElevators() {
		return d_elevators;
	}

	public void init(KB kb) {
		for (Elevator e : d_elevators)
			e.init(kb);
	}

	public void update(KB kb, double dt) {
		for (Elevator e : d_elevators)
			e.update(kb, dt);
	}
}
