package inferno.sim;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/** A group template: occupant sources make groups of this kind, with the members drawn for each. */
public class OccGroupType implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How many members of one profile a group gets. */
	public static class GroupCreationData implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ICurve prefNumMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumMembers;

		public GroupCreationData(ICurve prefNumMembers, boolean allowSmallerGroups, ICurve minNumMembers) {
			this.prefNumMembers = prefNumMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumMembers = minNumMembers;
		}
	}

	public final int id;
	public final String name;
	public final double maxDist;
	public final double slowdownTime;
	public final boolean requiresLeader;
	public final ICurve minNumMembers;
	public final ICurve prefNumMembers;
	public final boolean allowSmallerGroups;
	public final boolean useExactDistCalc;
	public final double heightMultiplier;
	public final boolean specifyProfiles;
	public final Map<OccProfileSim, GroupCreationData> profiles;
	public final OccProfileSim leaderProfile;
	public final boolean fromAgents;
	public final Color color;
	/** The template of occupants that belong to no group. */
	public final boolean noGroup;
	public final boolean respectSocialDist;

	public OccGroupType(int id, String name, double maxDist, double slowdownTime, boolean requiresLeader, ICurve minNumMembers,
			ICurve prefNumMembers, boolean allowSmallerGroups, boolean useExactDistCalc, double heightMultiplier, boolean specifyProfiles,
			Map<OccProfileSim, GroupCreationData> profiles, OccProfileSim leaderProfile, boolean fromAgents, Color color, boolean noGroup,
			boolean respectSocialDist) {
		this.id = id;
		this.name = name;
		this.maxDist = maxDist;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minNumMembers = minNumMembers;
		this.prefNumMembers = prefNumMembers;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactDistCalc = useExactDistCalc;
		this.heightMultiplier = heightMultiplier;
		this.specifyProfiles = specifyProfiles;
		this.profiles = profiles;
		this.leaderProfile = leaderProfile;
		this.fromAgents = fromAgents;
		this.color = color;
		this.noGroup = noGroup;
		this.respectSocialDist = respectSocialDist;
	}

	public int getID() {
		return id;
	}

	/** The profiles of a new group's members (null: one of the source's), first the min it can't be made without. */
	public static record Members(List<OccProfileSim> profiles, int min) {
	}

	/**
	 * The members of a new group: their number drawn (1 for the no-group template), or the number
	 * of each profile where they are given per profile; where smaller groups are allowed, the group
	 * is kept with fewer, down to the minimum drawn.
	 */
	public Members drawMembers(Random rnd) {
		if (noGroup || prefNumMembers == null)
			return new Members(Collections.singletonList(null), 1);
		List<OccProfileSim> required = new ArrayList<>(), more = new ArrayList<>();
		if (specifyProfiles && profiles != null) {
			for (Map.Entry<OccProfileSim, GroupCreationData> e : profiles.entrySet()) {
				GroupCreationData d = e.getValue();
				int n = draw(d.prefNumMembers, rnd), min = d.allowSmallerGroups ? Math.min(draw(d.minNumMembers, rnd), n) : n;
				required.addAll(Collections.nCopies(min, e.getKey()));
				more.addAll(Collections.nCopies(n - min, e.getKey()));
			}
		} else {
			int n = Math.max(1, draw(prefNumMembers, rnd)), min = allowSmallerGroups ? Math.min(draw(minNumMembers, rnd), n) : n;
			required.addAll(Collections.nCopies(min, null));
			more.addAll(Collections.nCopies(n - min, null));
		}
		int min = required.size();
		required.addAll(more);
		return new Members(required, min);
	}

	private static int draw(ICurve curve, Random rnd) {
		if (curve == null)
			return 0;
		IDistributedVal<UnitDouble> n = curve;
		return Math.max(0, (int)Math.round(n.getValue(rnd).getValue(Unit.ONE)));
	}

	@Override
	public String toString() {
		return name;
	}
}
