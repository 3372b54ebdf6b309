package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

/** The usage of one door in one direction (or both, for a null direction), for the door outputs. */
public class DoorUsageSnapshot implements Serializable {
	private static final long serialVersionUID = 1L;

	public final ANode node;
	public final String name;
	public final DoorDir dir;
	public final String label;

	public DoorUsageSnapshot(ANode node, String name, DoorDir dir, String label) {
		this.node = node;
		this.name = name;
		this.dir = dir;
		this.label = label;
	}

	/** The door's crossings so far in this snapshot's direction. */
	public int updateUsage() {
		return node.doorQueue != null ? node.doorQueue.getUsage(dir) : node.getTotalUsage();
	}
}
