package inferno.data2.ai;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A team of assistants: occupants that wait for its assistance (clients) register with it, and its
 * assistants take them in the team's order (listed clients first) or nearest first.
 */
public class AssistedEvacTeam implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public final int id;
	private List<Integer> d_assistOrder;
	private final LinkedIdentityHashSet<OccAgent> d_waiting = new LinkedIdentityHashSet<>();
	private final Map<OccAgent, OccAgent> d_reserved = new IdentityHashMap<>();

	public AssistedEvacTeam(String name, List<Integer> assistOrder, int id) {
		this.name = name;
		d_assistOrder = assistOrder;
		this.id = id;
	}

	public void setAssistOrder(List<Integer> assistOrder) {
		d_assistOrder = new ArrayList<>(assistOrder);
	}

	/** Ids of the clients to assist first, in order. */
	public List<Integer> getAssistOrder() {
		return d_assistOrder;
	}

	public synchronized void addWaiting(OccAgent client) {
		d_waiting.add(client);
	}

	public synchronized void removeWaiting(OccAgent client) {
		d_waiting.remove(client);
		d_reserved.remove(client);
	}

	/** Clients waiting for the team that no other assistant is on its way to. */
	public synchronized List<OccAgent> getFreeClients(OccAgent assistant) {
		List<OccAgent> result = new ArrayList<>();
		for (OccAgent c : d_waiting) {
			OccAgent a = d_reserved.get(c);
			if (!c.isDone() && (a == null || a == assistant || a.isDone()))
				result.add(c);
		}
		return result;
	}

	public synchronized void reserve(OccAgent client, OccAgent assistant) {
		d_reserved.put(client, assistant);
	}

	@Override
	public String toString() {
		return name;
	}
}
