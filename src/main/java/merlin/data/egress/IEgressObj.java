package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.geom.IMerlinGeomSrc;

/**
 * An object of the egress model that takes part in the topology: rooms, the connectors between
 * them, and the occupants, waypoints, targets and triggers placed in rooms. EgressTopology
 * finds the objects near a changed one (of the types getTopoTypes names), lets each update
 * itself (updateTopo) and then links both sides (connectTo/disconnectFrom). The links are
 * saved after the model's fields by the groups holding the objects (writeTopology/readTopology).
 */
public interface IEgressObj extends IMerlinObj, IMerlinGeomSrc
{
	/** The types of objects this one may connect to. */
	Class<? extends IEgressObj>[] getTopoTypes();

	/** The objects this one is connected to now. */
	Collection<? extends IEgressObj> getConnections();

	void connectTo(IEgressObj obj);

	void disconnectFrom(IEgressObj obj);

	/**
	 * Recomputes this object's connections from the model. Returns true if the connections it
	 * now reports should be linked back to it.
	 */
	boolean updateTopo();

	/** Whether this object accepts another connection from an object of the given type. */
	boolean hasOpenSpots(Class<? extends IEgressObj> type);

	/** A point this object shares with the adjacent one, used by path searches. */
	Point3d astarGetSharedPt(IEgressObj adj);

	/** The point of this object that path searches use for the given point of a neighbour. */
	Point3d astarProject(IEgressObj obj, Point3d p);

	/** Writes the links that are not part of the default fields (read back in the same order). */
	void writeTopology(ObjectOutputStream oos) throws IOException;

	void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;
}
