package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.dependencies.SkipDep;

/**
 * An object placed at a point on the floor of a room (an occupant target, a queue point, a
 * trigger's fixed location): it links to the room under that point.
 */
public abstract class ARoomPlacedObj extends NamedMerlinObj implements IEgressObj
{
	static final long serialVersionUID = 1L;

	/** The room under the point; saved with the topology. */
	@SkipDep
	private transient IEgressOccupiable d_room;

	protected ARoomPlacedObj()
	{
	}

	protected ARoomPlacedObj(String name)
	{
		super(name);
	}

	/** The point the object stands at, or null when it has none. */
	protected abstract Point3d getPlacement();

	/** The room the object lies in, or null. */
	public IEgressOccupiable getRoom()
	{
		return d_room;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}

	@Override
	public void connectTo(IEgressObj obj)
	{
		// the room is found by updateTopo
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		if (obj == d_room) {
			d_room = null;
			changedEvt(MerlinData.CONNECTION);
		}
	}

	/** Finds the room under the point. */
	@Override
	public boolean updateTopo()
	{
		if (getDomain() == null) return true;
		Point3d loc = getPlacement();
		GeomUtil.FindResult found = loc == null ? null : GeomUtil.findRoom(getDomain(),
				new Point3d(loc.x, loc.y, loc.z + 1e-6), new Point3d(loc.x, loc.y, loc.z - 1e-6), 1);
		IEgressOccupiable room = found != null ? found.room : null;
		if (room != d_room) {
			d_room = room;
			changedEvt(MerlinData.CONNECTION);
		}
		return true;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		return d_room == null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		return getPlacement();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		return getPlacement();
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_room = (IEgressOccupiable) ois.readObject();
	}
}
