package merlin.data.egress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Collects add, change and remove notifications for egress objects and,
 * on update, makes connections between overlapping objects.
 */
public class EgressTopology
{
// Constants:
	private static final boolean DEBUG_PROGRESS = false;

// Attributes:
	private final MerlinData d_domain;
	private final boolean d_enabled;
	private Set<IEgressObj> d_adds;

	/** Objects that have been changed.
	 * Their connections are dropped and rebuilt on update.
	 */
	private Set<IEgressObj> d_changes;

	/** Objects that have been removed.
	 * Their connections are told to disconnect on update.
	 */
	private Set<IEgressObj> d_removes;

	private boolean d_updateLock = false;


// Ctor:
	public EgressTopology(MerlinData domain, boolean enabled)
	{
		d_domain = domain;
		d_enabled = enabled;
		reset();
	}

// Commands:
	// Records that an object was added.
	public synchronized void add(IEgressObj obj)
	{
		// When disabled, every notification is ignored, so isDirty stays false and update does
		// nothing.
		if (!d_enabled)	return;

		// If an object is removed and added again in the same update, just drop the
		// removal notification.
		// Otherwise, put the addition in the adds set.
		if (!d_removes.remove(obj))
			d_adds.add(obj);
		else
			// Otherwise, it was both removed and added.  Change it, just in case.
			changed(obj);
	}

	// Records that an object was removed.
	public synchronized void remove(IEgressObj obj)
	{
		if (!d_enabled)	return;

		// If an object is removed immediately after being added (with no updates in between),
		// it is simply removed from the additions set and not included in the update.
		// Otherwise, it's added to the removal set.

		if (!d_adds.remove(obj) )
		{
            // A removed object must not also be rebuilt as a change.
            d_changes.remove(obj);
			d_removes.add(obj);
		}
	}

	// Signals that an object was changed.
	public synchronized void changed(IEgressObj obj)
	{
		if (!d_enabled)	return;

		// A pending add is rebuilt anyway and a pending removal is not rebuilt, so neither is
		// recorded as a change.
		if (!d_adds.contains(obj)  &&  !d_removes.contains(obj))
			d_changes.add(obj);
	}

	/**
	 * Drops every connection of obj in both directions, so its topology is rebuilt only from the
	 * overlap search.
	 */
	private void markDirty(IEgressObj obj)
	{
		// Iterates over a copy because obj.disconnectFrom is called on the list being walked.
		for (IEgressObj conn : new ArrayList<>(obj.getConnections()))
		{
			conn.disconnectFrom(obj);
			obj.disconnectFrom(conn);
		}
	}

	/**
	 * True if type is one of types or a subtype of one. False for an empty array.
	 */
	private static boolean isDescendent(Class<?> type, Class<?>[] types)
	{
		for (Class<?> parent : types)
			if (parent.isAssignableFrom(type))
				return true;
		return false;
	}


// Queries:
	public boolean isDirty()
	{
		return !d_adds.isEmpty()  ||  !d_changes.isEmpty()  ||  !d_removes.isEmpty();
	}


// Updates:
	public synchronized void update()
	{
		// no reentry - if something during update causes another update op, it must be blocked.
		if (!d_updateLock  &&  isDirty())
		{
			// The lock is cleared in finally, so a failure does not block later updates, and
			// pauseUpdates is always paired with resumeUpdates.
			d_updateLock = true;
			d_domain.pauseUpdates();
			try
			{
				// Copy the pending sets before processing the adds, changes, and removes.
				List<IEgressObj> added = new ArrayList<>(d_adds);
				List<IEgressObj> changed = new ArrayList<>(d_changes);
				List<IEgressObj> removed = new ArrayList<>(d_removes);

				// Removing these from the notification lists is unnecessary - just reset everything
				// at the end of the update.
				for (IEgressObj add : added)
					markDirty(add);
				for (IEgressObj changedObj : changed)
					markDirty(changedObj);
				for (IEgressObj remove : removed)
				{
					// Removed objects only detach their neighbours. The removed object keeps its
					// own list and is not searched again, since it is not among the dirty objects.
					for (IEgressObj conn : remove.getConnections())
						conn.disconnectFrom(remove);
				}

				// Make connections
				// Connections for the added and changed (dirty) objects:
				Set<IEgressObj> dirtyObjs = new LinkedIdentityHashSet();
				dirtyObjs.addAll(added);
				dirtyObjs.addAll(changed);

				if (!dirtyObjs.isEmpty())
				{
					// Called before findPotentialConns, which queries the domain locators.
					d_domain.updateSearches();

					// Find the potential connections of every added or changed object.
					Set<PotentialConn> potConns = findPotentialConns(dirtyObjs);
					makeConnections(potConns);
				}

				// This runs only when processing completes, so notifications recorded during the
				// update are discarded too. If processing throws, the pending sets are kept for
				// the next update.
				reset();
			} finally {
				d_domain.resumeUpdates();
				d_updateLock = false;
			}
		}
	}


	private void reset()
	{
		d_adds = new LinkedIdentityHashSet();
		d_changes = new LinkedIdentityHashSet();
		d_removes = new LinkedIdentityHashSet();
	}

	private Set<PotentialConn> findPotentialConns(Set<IEgressObj> dirtyObjs)
	{
		// Potential connections are found by searching for overlapping objects and isolating objects that can
		// make a connection to each other.
		Set<PotentialConn> potConns = new LinkedHashSet<>();

		for (IEgressObj dirtyObj : dirtyObjs)
		{
			findPotentialConns(dirtyObj, potConns);
		}

		return potConns;
	}

	private void findPotentialConns(IEgressObj obj, Set<PotentialConn> potConns)
	{
		// For each object, AABox test to find all overlapping objects.
		AABox searchBox = obj.getBounds();
		Class<? extends IEgressObj>[] topoTypes = obj.getTopoTypes();
		ITest<AABox> test = new AABoxTest(searchBox, 1e-6);
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc> () {
			@Override
			public void mark(IDisplayableGeomSrc src, Containment ctmt) {
				if (src == obj)	return;
				// Make sure src is one of the topology types before casting.
				if ( !isDescendent(src.getClass(), topoTypes) )
					return;
				// Only candidates with a free slot for obj's class become pairs.
				if ( !((IEgressObj) src).hasOpenSpots(obj.getClass()) )
					return;
				potConns.add(new PotentialConn(obj, (IEgressObj)src));
			}
		};
		// Search the geometry, and also the agents if this object can connect to agents.
		d_domain.geomLocation.getLocator().find(test, result, 3);
		// True when EgressAgent is the same as, or a subtype of, one of obj's topology types.
		if (isDescendent(EgressAgent.class, topoTypes) )
			d_domain.agentOverlapDetector.getLocator().find(test, result, 3);
	}

	private void makeConnections(Set<PotentialConn> potConns)
	{
		// Iterate over every object in the pot conns.
		// If the object changes its connections, have it
		// notify every one of its connections.
		Set<IEgressObj> updateObjs = new LinkedIdentityHashSet(potConns.size() *2);

		for (PotentialConn potConn : potConns)
		{
			updateObjs.add(potConn.obj1);
			updateObjs.add(potConn.obj2);
		}
		int counter = 0;
		// Every object in a pair gets one updateTopo call, not only the dirty ones. The identity
		// set drops repeats.
		for (IEgressObj obj : updateObjs)
		{
			if (obj.updateTopo() )
				// If the object changed its connections,
				// every connection needs to get notified of the object.
				for (IEgressObj conn : obj.getConnections())
					if (conn != null)
						conn.connectTo(obj);
		}
	}


// Types:
	private static final class PotentialConn
	{
	// Attributes:
		/** Unordered pair. */
		public final IEgressObj obj1, obj2;


	// Ctor:
		public PotentialConn(IEgressObj o1, IEgressObj o2)
		{
			this.obj1 = o1;
			this.obj2 = o2;
		}

	// Queries:
		@Override
		public int hashCode()
		{
			// Symmetric, so the pair is unordered.
			return obj1.hashCode()  +  obj2.hashCode();
		}

		/**
		 * The sum of the two hashes is symmetric and equals accepts both orders, so (a, b) and (b,
		 * a) are one entry. When two dirty objects find each other, only one pair is kept.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)	return true;
			if ( !(obj instanceof PotentialConn))	return false;
			PotentialConn c1 = (PotentialConn) obj;

			boolean obj1_equal = obj1 == c1.obj1  &&  obj2 == c1.obj2;
			boolean obj2_equal = obj1 == c1.obj2  &&  obj2 == c1.obj1;
			return obj1_equal  ||  obj2_equal; // Unordered connection objects.
		}
	}



}
