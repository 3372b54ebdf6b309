package inferno.elevator;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.Serializable;

/** A level an elevator serves: the room of the car at that floor, with the door times there. */
public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int floorId;
	public final ANode pickupNode;
	public final double openTime;
	public final double closeTime;
	public final double delay;
	public final boolean enabled;
	/** Height of the level's floor (set once the mesh is known). */
	double z;

	public ElevatorLevel(int floorId, ANode pickupNode, double openTime, double closeTime, double delay, boolean enabled) {
		this.floorId = floorId;
		this.pickupNode = pickupNode;
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.delay = delay;
		this.enabled = enabled;
	}

	public double getZ() {
		return z;
	}

	void initZ() {
		double sum = 0;
		int n = 0;
		if (pickupNode != null)
			for (Tri t : pickupNode.getMesh()) {
				sum += t.centroid.z;
				n++;
			}
		z = n > 0 ? sum / n : 0;
	}
}
