package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Global;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Where an occupant stands: the point, the room it lies in (null outside every room), whether
 * the occupant's body there overlaps walls or a room its profile may not enter, and the
 * occupants it overlaps. The room and the overlapping occupants are saved with the topology.
 */
public class OccLocation implements Serializable
{
	static final long serialVersionUID = 1L;

	@SkipDep
	public transient IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final boolean failsFilter;
	public final Point3d point;

	@SkipDep
	private transient Set<EgressAgent> d_overlapping;

	public OccLocation(Point3d point)
	{
		this(null, Collections.emptySet(), false, false, point);
	}

	public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlapping, boolean overlapsWalls, boolean failsFilter, Point3d point)
	{
		this.room = room;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		this.point = point;
		d_overlapping = new LinkedIdentityHashSet<>(overlapping);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_overlapping = new LinkedIdentityHashSet<>();
	}

	/** The occupants whose bodies overlap this one's here (a live view). */
	public Set<EgressAgent> getOverlappingAgents()
	{
		return Collections.unmodifiableSet(d_overlapping);
	}

	public boolean isOverlappingAgents()
	{
		return !d_overlapping.isEmpty();
	}

	/** Returns false if the agent was already listed. */
	public boolean add(EgressAgent agent)
	{
		return d_overlapping.add(agent);
	}

	/** Returns false if the agent was not listed. */
	public boolean remove(EgressAgent agent)
	{
		return d_overlapping.remove(agent);
	}

	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(room);
		oos.writeObject(new LinkedIdentityHashSet<>(d_overlapping));
	}

	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		room = (IEgressOccupiable) ois.readObject();
		d_overlapping = (Set<EgressAgent>) ois.readObject();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof OccLocation)) return false;
		OccLocation l = (OccLocation) obj;
		return room == l.room && overlapsWalls == l.overlapsWalls && failsFilter == l.failsFilter && Objects.equals(point, l.point);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(System.identityHashCode(room), overlapsWalls, failsFilter, point);
	}

	@Override
	public String toString()
	{
		String p = point == null ? "" : String.format("(%s, %s, %s)", Global.format(point.x), Global.format(point.y), Global.format(point.z));
		return room != null ? p + " " + MerlinUtil.getName(room) : p;
	}
}
