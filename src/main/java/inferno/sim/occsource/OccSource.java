/*
 * Turns a flow rate into placed occupants. The constructor gathers candidate floor triangles and
 * the triangle ids that blockages bar. update, called each step, accumulates rate times dt and
 * emits whole occupants or groups while at least one is owed. emit draws everything from one
 * generator seeded at construction and tries up to 20 spots, which isFree checks against agents
 * and earlier members of the same group.
 */
package inferno.sim.occsource;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Filters;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * Emits occupants (singly or in groups of a template) at its flow rate, at free spots of its area
 * (or its spawn locations) off obstacles that prevent placement, each with a profile (the
 * template's where it gives them) and behavior drawn from its urns.
 */
public class OccSource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_name;
	private final IOccSourceFlowrate d_flowrate;
	private final IUrn<OccProfileSim> d_profiles;
	private final IUrn<BehaviorSim> d_behaviors;
	private final boolean d_enforceFlowrate;
	private final ICurve d_initialOrient;
	private final boolean d_emitMaxVel;
	private final IUrn<OccGroupType> d_groupTypes;
	private final List<Point3d> d_spawnLocs;
	private final List<Tri> d_tris = new ArrayList<>();
	/** The triangles of obstacles that prevent occupant placement. */
	private final Set<Integer> d_prevented = new HashSet<>();
	private final Random d_rnd;
	/**
	 * Fractional occupants owed. At rate 0.5 per second and dt 0.25 this grows by 0.125 a step, so
	 * the first occupant comes on the eighth step.
	 */
	private double d_pending;
	private int d_emitted;
	private int d_groupIds = 100000;

	public OccSource(KB kb, String name, AABox bounds, IOccSourceFlowrate flowrate, IUrn<OccProfileSim> profiles, IUrn<BehaviorSim> behaviors,
			long seed, boolean enforceFlowrate, ICurve initialOrient, boolean emitMaxVel, ANode comp, IUrn<OccGroupType> groupTypes,
			List<Point3d> spawnLocs) {
		d_name = name;
		d_flowrate = flowrate;
		d_profiles = profiles;
		d_behaviors = behaviors;
		d_enforceFlowrate = enforceFlowrate;
		d_initialOrient = initialOrient;
		d_emitMaxVel = emitMaxVel;
		d_groupTypes = groupTypes;
		d_spawnLocs = spawnLocs != null ? spawnLocs : List.of();
		d_rnd = new Random(seed);
		for (Blockage b : kb.getBlockages())
			if (b.preventOccPlacement)
				for (int id : b.triIds)
					d_prevented.add(id);
		if (kb.getMesh() != null)
			for (Tri t : kb.getMesh().getTris()) {
				if (comp != null && t.getNode() != comp)
					continue;
				if (bounds != null && !bounds.contains(t.centroid, 0.5))
					continue;
				d_tris.add(t);
			}
	}

	public boolean isFinished(KB kb) {
		return d_flowrate == null || d_flowrate.isFinished(kb.getCurrentSimTime(), d_emitted);
	}

	/** Emits the occupants due in this time step. */
	public void update(KB kb, double dt) {
		if (isFinished(kb))
			return;
		d_pending += d_flowrate.getRate(kb.getCurrentSimTime()) * dt;
		while (d_pending >= 1 && !isFinished(kb)) {
			OccGroupType type = d_groupTypes != null ? d_groupTypes.getValue(d_rnd) : null;
			// Without group types, each pass makes one member with a null profile, which emit
			// replaces by a draw from the source's own profiles.
			OccGroupType.Members members = type != null ? type.drawMembers(d_rnd) : new OccGroupType.Members(Collections.singletonList(null), 1);
			List<Occupant> made = new ArrayList<>();
			for (OccProfileSim prof : members.profiles()) {
				// The finished check counts the members made so far, so a group is cut short at
				// the flow rate's limit. Numbers are one-based, so the third occupant ever is
				// named with _00003.
				Occupant occ = !d_flowrate.isFinished(kb.getCurrentSimTime(), d_emitted + made.size()) ? emit(kb, prof, d_emitted + made.size() + 1, made) : null;
				if (occ == null)
					break;
				made.add(occ);
			}
			// When nothing could be placed, this step's emission ends. Without enforcement one
			// owed occupant is dropped; with it the debt stays and is retried next step.
			if (made.isEmpty()) {
				if (!d_enforceFlowrate)
					d_pending -= 1;
				return;
			}
			// a group short of its members is kept down to its minimum; else they go ungrouped
			if (made.size() > 1 && made.size() >= members.min()) {
				// A type with min 2 that draws 3 members but places only 2 gives a group of 2,
				// while placing just 1 adds it alone. Only type-drawn members can number more than
				// one, so type is non-null here.
				OccGroup group = new OccGroup(d_groupIds++, d_name + " group", type.maxDist, type.slowdownTime, type.requiresLeader,
						type.respectSocialDist, type.color, type.color);
				for (Occupant o : made)
					group.addOccOnInit(o);
				if (type.requiresLeader)
					group.addLeaderOnInit(made.stream().filter(o -> o.parentProfile == type.leaderProfile).findFirst().orElse(made.get(0)));
				kb.addOccupantGroups(List.of(group));
			}
			for (Occupant o : made)
				kb.addOccupant(o);
			// A whole group is charged at once, so pending can go negative. With 1.2 pending, a
			// group of 3 leaves -1.8, delaying later emissions.
			d_pending -= made.size();
			d_emitted += made.size();
		}
	}

	/**
	 * The source's occupant of the number, of the profile (null: one of the source's) at a spot
	 * free of others and of those made before it for its group, or null when there is none now.
	 */
	private Occupant emit(KB kb, OccProfileSim profile, int number, List<Occupant> made) {
		OccProfileSim prof = profile != null ? profile : d_profiles.getValue(d_rnd);
		Occupant occ = kb.newOccupant();
		occ.name = String.format("%s_%05d", d_name, number);
		occ.rseed = d_rnd.nextLong();
		occ.orientSeed = d_rnd.nextLong();
		occ.parentProfile = prof;
		occ.behavior = d_behaviors.getValue(d_rnd);
		if (prof != null)
			prof.applyToOcc(occ, d_rnd, occ.rseed, Filters.acceptAll(), kb);
		if (d_initialOrient != null) {
			IDistributedVal<UnitDouble> orient = d_initialOrient;
			double a = orient.getValue(d_rnd).getValue(SI.RADIAN);
			occ.orient = new Vector3d(Math.cos(a), Math.sin(a), 0);
		}
		double r = occ.bodyShape.getRadius();
		for (int attempt = 0; attempt < 20; attempt++) {
			Point3d p;
			Tri tri;
			// Spawn locations, when given, replace triangle sampling. Their triangle is looked up
			// in the mesh and may be null.
			if (!d_spawnLocs.isEmpty()) {
				p = d_spawnLocs.get(d_rnd.nextInt(d_spawnLocs.size()));
				tri = kb.getMesh().getTri(p);
			} else if (!d_tris.isEmpty()) {
				tri = d_tris.get(d_rnd.nextInt(d_tris.size()));
				double u = d_rnd.nextDouble(), v = d_rnd.nextDouble();
				// Folding u and v when their sum passes 1 keeps the point inside the triangle with
				// uniform density: u 0.7, v 0.6 become 0.3, 0.4.
				if (u + v > 1) {
					u = 1 - u;
					v = 1 - v;
				}
				p = new Point3d(tri.p(0));
				p.scaleAdd(u, new Vector3d(tri.p(1).x - tri.p(0).x, tri.p(1).y - tri.p(0).y, tri.p(1).z - tri.p(0).z), p);
				p.scaleAdd(v, new Vector3d(tri.p(2).x - tri.p(0).x, tri.p(2).y - tri.p(0).y, tri.p(2).z - tri.p(0).z), p);
			} else {
				return null;
			}
			// A rejected spot uses up one of the 20 attempts. If all of them fail, emit returns
			// null and update treats the step as unable to place.
			if (tri == null || d_prevented.contains(tri.id) || !isFree(kb, made, p, r))
				continue;
			occ.tri = tri;
			occ.loc = tri.project(p);
			if (d_emitMaxVel)
				occ.vel = new Vector3d(occ.orient.x * occ.maxVel, occ.orient.y * occ.maxVel, 0);
			return occ;
		}
		return null;
	}

	private static boolean isFree(KB kb, List<Occupant> made, Point3d p, double r) {
		// Members made earlier for the same group are not yet in the knowledge base, so they are
		// checked alongside its agents.
		List<Occupant> others = new ArrayList<>(made);
		for (OccAgent a : kb.getAgents())
			others.add(a.getOcc());
		for (Occupant o : others)
			if (Math.abs(o.loc.z - p.z) < 1.0 && Math.hypot(o.loc.x - p.x, o.loc.y - p.y) < r + o.bodyShape.getRadius())
				return false;
		return true;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
