package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.montecarlo.VariationProfileRule;
import merlin.data.montecarlo.VariationRoomRule;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;

/**
 * Makes the Monte Carlo variations of the active scenario: for each variation the occupants are
 * changed in turn as the scenario's Monte Carlo settings say (new profiles, new random property
 * values, new positions), the visitor sees the changed model, and the occupants are put back.
 * Variation i always uses the same random numbers (from the randomization seed and i).
 */
public class MonteCarloVariationGenerator
{
	/** Sees one variation of the model; returns false to stop. */
	@FunctionalInterface
	public interface IVariationVisitor
	{
		boolean visit(int variationIndex, int variationCount, List<SimError> variationErrors);
	}

	/** Tries at finding a free position for a moved occupant before it stays where it is. */
	private static final int POSITION_TRIES = 50;

	private record AgentState(OccLocation loc, OccProfile parent, long seed) {}

	/** Visits each variation; with a variation count of 1 the model is visited unchanged. */
	public static void generateVariations(MerlinData md, IVariationVisitor visitor)
	{
		int count = md.ui(() -> md.monteCarlo.get(MonteCarlo.VARIATION_COUNT));
		if (count <= 1)
		{
			visitor.visit(0, 1, new ArrayList<>());
			return;
		}
		for (int i = 0; i < count; i++)
		{
			int index = i;
			Map<EgressAgent, AgentState> saved = md.ui(() -> apply(md, index));
			boolean go;
			try
			{
				go = visitor.visit(i, count, new ArrayList<>());
			}
			finally
			{
				md.ui(() -> restore(md, saved));
			}
			if (!go)
				return;
		}
	}

	private static Map<EgressAgent, AgentState> apply(MerlinData md, int variation)
	{
		MonteCarlo mc = md.monteCarlo;
		Random rnd = new Random(mc.get(MonteCarlo.RANDOMIZATION_SEED) + variation);
		Map<EgressAgent, AgentState> saved = new IdentityHashMap<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			List<EgressAgent> agents = new ArrayList<>(md.agents.flatten(EgressAgent.class, EgressAgent::isEnabled));
			List<EgressAgent> profileAgents = new ArrayList<>();
			List<EgressAgent> moved = new ArrayList<>();
			for (EgressAgent a : agents)
			{
				saved.put(a, new AgentState(a.getLocation(), a.getProfile().getProfParent(), a.getProfileSeed()));
				boolean positions = mc.get(MonteCarlo.RANDOMIZE_POSITIONS), props = mc.get(MonteCarlo.RANDOMIZE_PROPERTIES),
						profiles = mc.get(MonteCarlo.RANDOMIZE_PROFILES);
				for (VariationOccFilter f : mc.get(MonteCarlo.OCC_FILTERS))
				{
					if (f.group() != null && f.group().containsDeep(a))
					{
						positions = f.randomizePositions();
						props = f.randomizeProperties();
						profiles = f.randomizeProfiles();
						break;
					}
				}
				if (profiles)
					profileAgents.add(a);
				if (props)
					a.setProfileSeed(rnd.nextLong());
				if (positions)
					moved.add(a);
			}
			if (mc.get(MonteCarlo.PROFILE_RULE) == VariationProfileRule.SHUFFLE_EXISTING)
			{
				List<OccProfile> parents = new ArrayList<>(profileAgents.stream().map(a -> a.getProfile().getProfParent()).toList());
				Collections.shuffle(parents, rnd);
				for (int i = 0; i < parents.size(); i++)
					profileAgents.get(i).setProfileParent(parents.get(i));
			}
			else
			{
				for (EgressAgent a : profileAgents)
				{
					OccProfile p = mc.get(MonteCarlo.PROFILE_DIST).getValue(rnd);
					if (p != null && p != md.profiles.NO_CHANGE)
						a.setProfileParent(p);
				}
			}
			List<IEgressOccupiable> rooms = new ArrayList<>(md.floors.flatten(IEgressOccupiable.class));
			for (EgressAgent a : moved)
				move(md, a, (mc.get(MonteCarlo.ROOM_RULE) == VariationRoomRule.SAME) ? a.getLocation().room : null, rooms, rnd);
		}
		return saved;
	}

	/** Moves the occupant to a random free position in the room (in any of the rooms when room is null). */
	private static void move(MerlinData md, EgressAgent agent, IEgressOccupiable room, List<IEgressOccupiable> rooms, Random rnd)
	{
		if (room == null && rooms.isEmpty())
			return;
		double orient = agent.getAngle().getValue(Geometry.ANGLE_UNIT);
		for (int t = 0; t < POSITION_TRIES; t++)
		{
			IEgressOccupiable target = (room != null) ? room : rooms.get(rnd.nextInt(rooms.size()));
			if (!(target instanceof IMerlinGeomSrc src))
				return;
			AABox b = src.getBounds();
			Point3d p = new Point3d(b.getMinX() + rnd.nextDouble() * b.getWidth(), b.getMinY() + rnd.nextDouble() * b.getDepth(), b.getMaxZ() + 1e-3);
			OccLocation loc = md.findValidOccLocation(agent.getProfile(), agent.getProfileSeed(), p, orient, 0, other -> other == agent);
			if (loc != null && loc.room == target && !loc.overlapsWalls && !loc.failsFilter && !loc.isOverlappingAgents())
			{
				agent.setLocation(loc);
				return;
			}
		}
	}

	private static void restore(MerlinData md, Map<EgressAgent, AgentState> saved)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			saved.forEach((a, s) -> {
				a.setProfileParent(s.parent());
				a.setProfileSeed(s.seed());
				a.setLocation(s.loc());
			});
		}
	}
}
