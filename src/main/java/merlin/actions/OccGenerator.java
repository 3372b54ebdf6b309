package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;

/**
 * Places occupants at random free spots of rooms: no overlap with walls, obstructions that prevent
 * placement, or other occupants.
 */
public class OccGenerator
{
	/** Random spots tried for each occupant before giving up. */
	private static final int MAX_TRIES = 200;

	/** The largest shoulder width the profiles can give. */
	public static UnitDouble getMaxDiam(Collection<OccProfile> profiles)
	{
		UnitDouble max = null;
		for (OccProfile profile : profiles)
		{
			UnitDouble diam = profile.get(OccProfile.PROP_DIAMETER).getMax();
			if (max == null || diam.compareTo(max) > 0)
				max = diam;
		}
		return max != null ? max : new UnitDouble(0.0, Geometry.LENGTH_UNIT);
	}

	/**
	 * A free spot in the room, within the x-y extent of the box, for an occupant of the profile
	 * (with the given profile seed and orientation), or null when none was found. Occupants that
	 * toIgnore accepts do not count as obstacles.
	 */
	static OccLocation findFreeLocation(MerlinData md, IEgressOccupiable room, AABox within, OccProfile profile, long seed, double angle,
			Random random, Predicate<EgressAgent> toIgnore)
	{
		AABox bounds = room.getBounds();
		double x0 = Math.max(bounds.getMinX(), within.getMinX()), y0 = Math.max(bounds.getMinY(), within.getMinY());
		double x1 = Math.min(bounds.getMaxX(), within.getMaxX()), y1 = Math.min(bounds.getMaxY(), within.getMaxY());
		UnitDouble width = EgressAgent.getShoulderWidth(profile, seed);
		Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);
		double top = bounds.getMaxZ() + 1e-3;
		for (int i = 0; i < MAX_TRIES; i++)
		{
			Point3d p = new Point3d(x0 + random.nextDouble() * (x1 - x0), y0 + random.nextDouble() * (y1 - y0), top);
			OccLocation loc = md.findValidOccLocation(profile.get(OccProfile.PROP_SHAPE), p, width, bounds.getHeight() + 2e-3,
					angle, 0, roomFilter, toIgnore);
			if (loc != null && loc.room == room && !loc.overlapsWalls && !loc.failsFilter && !loc.isOverlappingAgents()
					&& !GeomUtil.isPoint3dInPreventingBlockage(md, loc.point, 0))
				return loc;
		}
		return null;
	}

	/**
	 * Adds up to count occupants of the profile and behavior at free spots of the room within the
	 * x-y extent of the box, one at a time so that each avoids those before it, with undo entries
	 * (call inside an undo block and under the write lock). Returns the occupants added, fewer
	 * than asked when the room is full.
	 */
	static List<EgressAgent> fillRoom(MerlinData md, IEgressOccupiable room, AABox within, int count, OccProfile profile, Behavior behavior, Random random)
	{
		List<EgressAgent> added = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			long seed = random.nextLong();
			// Each occupant gets a profile of its own below the chosen one, for its local values.
			EgressAgent agent = new EgressAgent(new OccProfile(profile), behavior, seed);
			OccLocation loc = findFreeLocation(md, room, within, profile, seed, agent.getAngle().getValue(Geometry.ANGLE_UNIT), random, a -> false);
			if (loc == null)
				break;
			agent.setName(md.occNameGen.nextName(false));
			agent.setLocation(loc);
			Undo.insertUndoEntry_delete(md.agents, agent);
			md.agents.add(agent);
			added.add(agent);
		}
		return added;
	}
}
