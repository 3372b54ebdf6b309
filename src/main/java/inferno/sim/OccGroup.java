package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A group of occupants that keep together: members slow down for those that lag too far behind, and follow its leader where it has one. */
public class OccGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String name;
	public final double maxDist;
	public final double slowdownTime;
	public final boolean requiresLeader;
	/** Whether members keep their social distance from one another too, as from those outside the group. */
	public final boolean respectSocialDist;
	public final Color color;
	public final Color templateColor;
	private final List<Occupant> d_occs = new ArrayList<>();
	private final List<OccAgent> d_members = new ArrayList<>();
	private Occupant d_leader;

	public OccGroup(int id, String name, double maxDist, double slowdownTime, boolean requiresLeader, boolean respectSocialDist, Color color,
			Color templateColor) {
		this.id = id;
		this.name = name;
		this.maxDist = maxDist;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.respectSocialDist = respectSocialDist;
		this.color = color;
		this.templateColor = templateColor;
	}

	public int getID() {
		return id;
	}

	public void addOccOnInit(Occupant occ) {
		d_occs.add(occ);
		occ.occupantGroup = this;
	}

	public void addLeaderOnInit(Occupant occ) {
		d_leader = occ;
	}

	void addAgent(OccAgent agent) {
		d_members.add(agent);
	}

	/** The agent joins the group during the run, leaving the group it was in; it leads the group where it is to. */
	public void join(OccAgent agent, boolean lead) {
		Occupant occ = agent.getOcc();
		if (occ.occupantGroup != null) {
			occ.occupantGroup.d_occs.remove(occ);
			occ.occupantGroup.d_members.remove(agent);
		}
		addOccOnInit(occ);
		addAgent(agent);
		if (lead)
			d_leader = occ;
	}

	/** The group's leader, or null when it has none. */
	public OccAgent getLeader() {
		if (d_leader == null)
			return null;
		for (OccAgent a : d_members)
			if (a.getOcc() == d_leader)
				return a;
		return null;
	}

	public List<OccAgent> getMembers() {
		return d_members;
	}

	/** The Maximum Distance, grown by the largest social distance of the members where they keep it from one another. */
	public double getMaxDist() {
		double d = 0;
		if (respectSocialDist)
			for (OccAgent a : d_members)
				d = Math.max(d, a.getSocialDistance());
		return maxDist + d;
	}

	/** The members still in the simulation. */
	public int getCurrentSize() {
		int n = 0;
		for (OccAgent a : d_members)
			if (!a.isDone())
				n++;
		return n;
	}

	@Override
	public String toString() {
		return name;
	}
}
