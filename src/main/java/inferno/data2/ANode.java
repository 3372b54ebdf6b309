package inferno.data2;

import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A component of the model in the simulation: a room, stair or ramp (its floor triangles) or a
 * door (its door edges and flow control), with its usage counts.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The most occupants a room may hold. */
	public static abstract class Capacity implements Serializable {
		private static final long serialVersionUID = 1L;

		public abstract int getMax();
	}

	public static class Count extends Capacity {
		private static final long serialVersionUID = 1L;
		private final int d_count;

		public Count(int count) {
			d_count = count;
		}

		@Override
		public int getMax() {
			return d_count;
		}
	}

	/** A capacity of a density (occupants per m²) over the room's floor area. */
	public static class Density extends Capacity {
		private static final long serialVersionUID = 1L;
		private final double d_density;
		private final ANode d_node;

		public Density(double density, ANode node) {
			d_density = density;
			d_node = node;
		}

		@Override
		public int getMax() {
			return KnownFuncs.maxPersons(d_node.getArea(), d_density);
		}
	}

	/** The extent of a door: the summed length of its edges. */
	public static class DoorGeom implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double length;

		DoorGeom(double length) {
			this.length = length;
		}
	}

	public final String name;
	public final String annotatedName;
	public DoorQueue doorQueue;

	private long d_resultsID = -1;
	private final List<Tri> d_tris = new ArrayList<>();
	private final List<WingedEdge> d_doorEdges = new ArrayList<>();
	private final List<ANode> d_adjacent = new ArrayList<>(2);
	private double d_stairRise = Double.NaN;
	private double d_stairRun = Double.NaN;
	private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;
	private Capacity d_capacity;
	private List<Tag> d_occTags = Collections.emptyList();
	private Color d_color;
	private Material d_material;
	private int d_animationId = -1;
	private Elevator d_elevator;

	// usage
	private int d_numOccupants;
	private int d_exitedVia;
	private int d_totalUsage;
	private double d_tFirstEntered = Double.NaN;
	private double d_tLastExited = Double.NaN;
	private String d_nameLastExited = "";

	public ANode(String name, String annotatedName) {
		this.name = name;
		this.annotatedName = annotatedName;
	}

	public void setResultsID(long id) {
		d_resultsID = id;
	}

	public long getResultsID() {
		return d_resultsID;
	}

	// ---- geometry ----

	void addTri(Tri t) {
		d_tris.add(t);
	}

	void addDoorEdge(WingedEdge e) {
		d_doorEdges.add(e);
	}

	/** The node's floor triangles. */
	public List<Tri> getMesh() {
		return d_tris;
	}

	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	public boolean isDoor() {
		return doorQueue != null;
	}

	public Tri.Terrain getTerrain() {
		return d_tris.isEmpty() ? Tri.Terrain.OPEN : d_tris.get(0).terrain;
	}

	public double getArea() {
		double a = 0;
		for (Tri t : d_tris)
			a += Math.abs(t.area2D());
		return a;
	}

	/** The door's extent over its edges. */
	public DoorGeom getDoorGeom() {
		double len = 0;
		for (WingedEdge e : d_doorEdges)
			len += e.length();
		return new DoorGeom(len);
	}

	/** The width an occupant has to pass the door. */
	public double getPassWidth() {
		return doorQueue != null ? doorQueue.getWidth() : getDoorGeom().length;
	}

	/** The nodes the component joins (for a door, its rooms; for a room, its doors). */
	public Collection<ANode> getAdjacentNodes() {
		return d_adjacent;
	}

	// ---- set-up ----

	/** Makes the node a door between r1 and r2 (r2 null or r1 null for an exit door). */
	public void createDoorQueueData(KB kb, Param params, ANode r1, ANode r2, IDoorFlowrate flowrate, double width,
			IDistributedVal<UnitDouble> waitTime) {
		doorQueue = new DoorQueue(this, r1, r2, flowrate, width, waitTime, params);
		for (ANode r : new ANode[] { r1, r2 }) {
			if (r == null)
				continue;
			d_adjacent.add(r);
			r.d_adjacent.add(this);
		}
	}

	public void createStairData(KB kb, double rise, double run) {
		d_stairRise = rise;
		d_stairRun = run;
	}

	/** The stair slope (rise over run), NaN for a node that is no stair. */
	public double getStairSlope() {
		return d_stairRun > 0 ? d_stairRise / d_stairRun : Double.NaN;
	}

	public void setAnimationId(int id) {
		d_animationId = id;
	}

	public void setCapacity(Capacity capacity) {
		d_capacity = capacity;
	}

	/** The most occupants the room may hold, MAX_VALUE without a capacity. */
	public int getCapacity() {
		return d_capacity != null ? d_capacity.getMax() : Integer.MAX_VALUE;
	}

	public void setOccTags(List<Tag> tags) {
		d_occTags = tags;
	}

	/** Tags that occupants carry while in this component. */
	public List<Tag> getOccTags() {
		return d_occTags;
	}

	/** Finds the elevator this node belongs to (a level's pickup room or the car), if any. */
	public void calcElevatorRestrictions(ElevatorModel model) {
		d_elevator = null;
		for (Elevator e : model.getElevators()) {
			if (e.getTravelingNode() == this)
				d_elevator = e;
			for (ElevatorLevel level : e.getLevels())
				if (level.pickupNode == this)
					d_elevator = e;
		}
	}

	/** The elevator whose room this is; occupants enter it only to ride that elevator. */
	public Elevator getElevator() {
		return d_elevator;
	}

	public void setColor(Color c) {
		d_color = c;
	}

	public Color getColor() {
		return d_color;
	}

	public void setMaterial(Material m) {
		d_material = m;
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setSpeedModifier(SpeedModifier m) {
		d_speedModifier = m;
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	// ---- usage ----

	/** Occupants in the room now; for a door, occupants waiting to pass it. */
	public int getNumOccupants() {
		return d_numOccupants;
	}

	public void setNumOccupants(int n) {
		d_numOccupants = n;
	}

	/** Occupants that left the model through this door, or from this room. */
	public int getExitedVia() {
		return d_exitedVia;
	}

	/** Occupants that entered the room, or crossings of the door. */
	public int getTotalUsage() {
		return d_totalUsage;
	}

	public double getTimeFirstPersonEntered() {
		return d_tFirstEntered;
	}

	public double getTimeLastPersonExited() {
		return d_tLastExited;
	}

	public String getNameLastPersonExited() {
		return d_nameLastExited;
	}

	/** Records an occupant entering the room, or starting across the door. */
	public void recordEnter(double t) {
		d_totalUsage++;
		if (Double.isNaN(d_tFirstEntered))
			d_tFirstEntered = t;
	}

	/** Records an occupant leaving the room, or finishing its way across the door. */
	public void recordLeave(OccAgent agent, double t) {
		d_tLastExited = t;
		d_nameLastExited = agent.getName();
	}

	public void recordExit() {
		d_exitedVia++;
	}

	@Override
	public String toString() {
		return annotatedName;
	}
}
