package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IUrn;

/**
 * Virtual queue used to represent a collection of child queues 
 */
public class QMetaQueue implements Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Each constant carries the short string used to look it up in getTypeForString.
	 */
	public static enum QBalancingType
	{
		TIME("auto"),
		PROBABILITY("prob");
		
		public final String type;
		private QBalancingType(String type)
		{
			this.type = type;
		}
		
		/**
		 * Matching ignores case. An unknown string trips the assert only when assertions are
		 * enabled, and otherwise falls back to TIME.
		 */
		public static QBalancingType getTypeForString(String typeStr)
		{
			for (QBalancingType type : values())
			{
				if (type.type.equalsIgnoreCase(typeStr)) return type;
			}
			assert false;
			return TIME;
		}
	}
	
	//template attributes
	/** Name of the queue */
	protected final String d_name;
	/** combination of parents linked as a string */
	protected String d_lineageName;
	/** Unique identifier */
	public final int d_id;
	/** Whether this queue should be omitted from the output */
	protected final boolean d_isPhantom;
	
	//instance attributes
	/** method used to determine which process service point to route to */
	private QBalancingType d_balancingType = QBalancingType.TIME;
	/** representation of the distribution of occupants to sub queues */
	private IUrn<Integer> d_sortUrn = null;
	/** Parent queue of this queue */
	private QMetaQueue d_parent = null;
	/** selection of subqueues */
	private Set<QMetaQueue> d_children = new LinkedIdentityHashSet<>();
	/** Unique id used with db results */
	protected long d_resultsID = -1;
	
	public QMetaQueue(String name, int id, QBalancingType bType, IUrn<Integer> distUrn, boolean isPhantom)
	{
		d_name = name;
		d_id = id;
		d_isPhantom = isPhantom;
		d_sortUrn = distUrn;
		d_balancingType = bType;
	}
	
	public QMetaQueue(String name, int id, QBalancingType bType, IUrn<Integer> distUrn)
	{
		this(name, id, bType, distUrn, false);
	}
	
	public void setResultsID(long resultsID)
	{
		d_resultsID = resultsID;
	}
	
	public long getResultsID()
	{
		return d_resultsID;
	}
	
	public String getName()
	{
		return d_name;
	}
	
	/**
	 * Built once and cached, so a parent set after the first call is not reflected. For example,
	 * with parent "A" and this queue "B" the result is "A->B".
	 */
	public String getLineageName()
	{
		if (d_lineageName == null)
		{
			String lineage = getName();
			for (QMetaQueue currQ = this; currQ.getParent() != null; currQ = (QMetaQueue)currQ.getParent()) {
				lineage = String.format("%s->%s", currQ.getParent().getName(), lineage);
			}
			
			d_lineageName = lineage;
		}
		
		return d_lineageName;
	};
	
	public boolean isPhantom()
	{
		return d_isPhantom;
	}
	
	public QMetaQueue getParent()
	{
		return d_parent;
	}
	
	public void setParent(QMetaQueue newParent)
	{
		d_parent = newParent;
	}
	
	/**
	 * Returns a read-only view. The set compares by identity, so adding the same queue twice keeps
	 * one entry.
	 */
	public Set<QMetaQueue> getChildren()
	{
		return Collections.unmodifiableSet(d_children);
	}
	
	public void addChildren(Collection<? extends QMetaQueue> children)
	{
		for (QMetaQueue child : children) {
			addChild(child);
		}
	}
	
	public void addChild(QMetaQueue newChild)
	{
		d_children.add(newChild);
	}
	
	public IUrn<Integer> getDistributionUrn()
	{
		return d_sortUrn;
	}
	
	public QBalancingType getBalancingType()
	{
		return d_balancingType;
	}
	
	/**
	 * These counts sum over the children, so a queue with no children reports 0.
	 */
	public int getCurrentOccCount()
	{
		return d_children.stream().mapToInt(QMetaQueue::getCurrentOccCount).sum();
	}
	
	public int getCompletedOccCount()
	{
		return d_children.stream().mapToInt(QMetaQueue::getCompletedOccCount).sum();
	}
	
	public int getCurrServicingOccCount()
	{
		return d_children.stream().mapToInt(QMetaQueue::getCurrServicingOccCount).sum();
	}
	
	public int getCurrPathOccCount()
	{
		return d_children.stream().mapToInt(QMetaQueue::getCurrPathOccCount).sum();
	}
	
	public int getCurOccTravelingCount()
	{
		return d_children.stream().mapToInt(QMetaQueue::getCurOccTravelingCount).sum();
	}
	
	/**
	 * Returns the mean of the per-occupant averages, skipping NaN entries. It returns NaN when
	 * there are no occupants or every average is NaN.
	 */
	public double getAverageCompleteTime()
	{
		Map<Integer, QBaseQueue.OccQueueStats> allCompletedOccupants = getAllCompletedOccupants();
		if (allCompletedOccupants.isEmpty()) return Double.NaN;
		double sum = 0;
		int count = 0;
		for (QBaseQueue.OccQueueStats stats : allCompletedOccupants.values())
		{
			if (Double.isNaN(stats.avgTime)) continue;
			++count;
			sum += stats.avgTime;
		}
		if (count == 0) return Double.NaN;
		return sum / count;
	}
	
	/**
	 * Maps are merged by occupant id. If two children report the same id, the later child's stats
	 * overwrite the earlier ones.
	 */
	public Map<Integer, QBaseQueue.OccQueueStats> getAllCompletedOccupants()
	{
		Map<Integer, QBaseQueue.OccQueueStats> allOccs = new HashMap<>();
		d_children.forEach(q -> allOccs.putAll(q.getAllCompletedOccupants()));
		return allOccs;
	}
	
	public double getAverageServiceTime()
	{
		List<QServicePoint> allServices = getAllServices();
		if (allServices.isEmpty()) return Double.NaN;
		double sum = 0;
		int count = 0;
		for (QServicePoint service : allServices)
		{
			double avg = service.getAverageCompletionTime();
			if (Double.isNaN(avg)) continue;
			++count;
			sum += avg;
		}
		if (count == 0) return Double.NaN;
		return sum/count;
	}
	
	public double getAveragePathTime()
	{
		List<QPath> allPaths = getAllPaths();
		if (allPaths.isEmpty()) return Double.NaN;
		double sum = 0;
		int count = 0;
		for (QPath path : allPaths)
		{
			double avg = path.getAverageCompletionTime();
			if (Double.isNaN(avg)) continue;
			++count;
			sum += avg;
		}
		if (count == 0) return Double.NaN;
		return sum / count;
	}
	
	public List<QServicePoint> getAllServices()
	{
		return d_children.stream().flatMap(q -> q.getAllServices().stream()).toList();
	}
	
	public List<QPath> getAllPaths()
	{
		return d_children.stream().flatMap(q -> q.getAllPaths().stream()).toList();
	}
	
	/**
	 * With one path or none there is no offset, and the current time is returned. Otherwise a
	 * whole number of timesteps in [0, 4*numPaths) is added. For example, 3 paths with dt 0.5
	 * gives an offset between 0 and 5.5.
	 */
	public double getProcessTime(KB kb, OccAgent occ)
	{
		int numPaths = getNumPaths();
		if (numPaths <= 1) return kb.getCurrentSimTime();
		
		Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 32648477071L);
		//buffer of 4 times the number of paths available associated with the route
		int dtInterval = 4 * numPaths;
		int idt = rnd.nextInt(dtInterval);
		
		return kb.getCurrentSimTime() + (kb.getDt() * (double)idt);
	}
	
	public int getNumPaths()
	{
		return d_children.stream().mapToInt(QMetaQueue::getNumPaths).sum();
	}
	
	public static class ProcessOption implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public boolean temporary;
		public OccAgent leader;
		public QPath chosenPath;
		public QBaseQueue parentQ;
		public double waitTime;
		
		ProcessOption(boolean temporary, OccAgent leader, QPath cP, double t)
		{
			this.temporary = temporary;
			this.leader = leader;
			chosenPath = cP;
			// parentQ follows chosenPath and is null when there is no path.
			parentQ = cP != null ? chosenPath.getParentQueue() : null;
			waitTime = t;
		}
	}
	
	/**
	 * Returns null when there are no children or every child returns null.
	 */
	public ProcessOption processOccupant(KB kb, OccAgent occ)
	{
		//auto balance type means we balance to achieve the lowest wait time
		ProcessOption chosenOp = null;
		// Starts at the maximum so the first non-null option always wins.
		double waitTime = Double.MAX_VALUE;
		switch (d_balancingType)
		{
		case TIME:
			{
				for (QMetaQueue child : d_children)
				{
					ProcessOption thisOp = child.processOccupant(kb, occ);
					
					//take the minimum of the previous best option and this new option
					if (thisOp != null && (chosenOp == null || thisOp.waitTime < waitTime))
					{
						chosenOp = thisOp;
						waitTime = chosenOp.waitTime;
								
						//if we have an immediate opening, return it for processing
						//if there isn't a leader then we must add ourselves to a path
						if(waitTime == 0 || (!chosenOp.temporary && (chosenOp.leader != null && chosenOp.chosenPath != null)))
							return chosenOp;
						
						//if we have a leader from the last section, add to this path
						//to skip the buffer, even if this sub queue has a shorter wait time
					}
				}
			}
			break;
		case PROBABILITY: 
			{
				
			}
			break;
		}
		
		return chosenOp;
	}
}
