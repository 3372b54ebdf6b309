package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

/** A spot an occupant can go to and take (occupant target), with the direction to face there. */
public class OccTarget implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String name;
	public final TriPoint location;
	public final Vector3d orient;
	public final double priority;

	public OccTarget(int id, String name, TriPoint location, Vector3d orient, double priority) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.orient = orient;
		this.priority = priority;
	}

	@Override
	public String toString() {
		return name;
	}

	/** All occupant targets of a simulation, and which occupant holds each. */
	public static class Targets implements Serializable {
		private static final long serialVersionUID = 1L;
		private final List<OccTarget> d_targets = new ArrayList<>();
		private final Map<OccTarget, OccAgent> d_holders = new IdentityHashMap<>();

		public void add(OccTarget target) {
			d_targets.add(target);
		}

		/** Orders the targets by priority (stable), the order in which free targets are offered. */
		public void initTargets() {
			d_targets.sort((a, b) -> Double.compare(a.priority, b.priority));
		}

		public List<OccTarget> getAll() {
			return Collections.unmodifiableList(d_targets);
		}

		/** The occupant that holds the target, or null. */
		public synchronized OccAgent getHolder(OccTarget t) {
			OccAgent a = d_holders.get(t);
			if (a != null && a.isDone()) {
				d_holders.remove(t);
				a = null;
			}
			return a;
		}

		/** Gives the target to the occupant if nobody else holds it. */
		public synchronized boolean reserve(OccTarget t, OccAgent agent) {
			OccAgent holder = getHolder(t);
			if (holder != null && holder != agent)
				return false;
			d_holders.put(t, agent);
			return true;
		}

		public synchronized void release(OccAgent agent) {
			d_holders.values().removeIf(a -> a == agent);
		}
	}
}
