package merlin.actions;

import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.value.ConstVariant;

/**
 * Command that makes the doors leading out of the selected rooms one-way, so that occupants can
 * leave the rooms through them but not enter.
 */
public class MakeDoorsOneway extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(), Intl.intl("Make Doors One-Way,-,Let occupants only leave the selected rooms through their doors"));

	private static final double[] PROBES = { 0.05, 0.25, 0.5, 1.0 };

	public MakeDoorsOneway()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		makeOneway(md, new LinkedIdentityHashSet<>(md.selection.flatten(EgressRoom.class)));
	}

	/**
	 * Gives each door between a room of the set and the outside of the set the one-way state
	 * pointing away from the set, with undo.
	 */
	static void makeOneway(MerlinData md, Set<EgressRoom> rooms)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			md.updateTopology();
			Undo.begin(Intl.intl("Make Doors One-Way"));
			for (EgressRoom room : rooms)
			{
				for (IEgressConnector conn : room.getDoors())
				{
					if (!(conn instanceof EgressDoor door) || (rooms.contains(door.getRoom1()) && rooms.contains(door.getRoom2())))
						continue;
					Undo.insertUndoEntry_propRestore(md, door, IEgressConnector.STATE);
					door.setState(new ConstVariant<>(outward(door, rooms)));
				}
			}
			Undo.end(md);
		}
	}

	/** The one-way state whose axis points best away from the rooms across the door. */
	private static EgressDoorDir outward(EgressDoor door, Collection<EgressRoom> rooms)
	{
		LineSeg3D cross = door.getDoorGeom().getCrossing();
		Vector2d n = new Vector2d(-(cross.p2.y - cross.p1.y), cross.p2.x - cross.p1.x);
		n.normalize();
		Point3d mid = new Point3d((cross.p1.x + cross.p2.x) / 2, (cross.p1.y + cross.p2.y) / 2, (cross.p1.z + cross.p2.z) / 2);
		// n points into the rooms if a point a little way along it lies on one of them.
		for (double d : PROBES)
		{
			Point3d in = new Point3d(mid.x + n.x * d, mid.y + n.y * d, mid.z);
			Point3d out = new Point3d(mid.x - n.x * d, mid.y - n.y * d, mid.z);
			boolean inside = rooms.stream().anyMatch(r -> r.isWalkable(in));
			boolean outside = rooms.stream().anyMatch(r -> r.isWalkable(out));
			if (inside != outside)
			{
				if (inside)
					n.negate();
				break;
			}
		}
		EgressDoorDir best = EgressDoorDir.EAST;
		for (EgressDoorDir dir : EgressDoorDir.values())
		{
			if (dir.isOneWay() && dir.dir.dot(n) > best.dir.dot(n))
				best = dir;
		}
		return best;
	}
}
