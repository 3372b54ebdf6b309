package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QPath implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_name;
	private String d_annotatedName;
	public final int d_id;
	private final List<String> d_pointNames;
	
	private QBaseQueue d_parent;
	
	private List<OccAgent> d_occupants = new LinkedList<>();
	private List<OccAgent> d_pendingOccs = new LinkedList<>();
	private List<OccAgent> d_removeFromPending = new LinkedList<>();
	
	private final Map<Integer, Double> d_visitedOccupants = new HashMap<>();
	private final Map<Integer, ArrayList<Double>> d_occCompletionTimes = new HashMap<>();
	
	//path followed by the occupant
	private Map<OccAgent, LinkedList<TriPoint>> d_occPaths = new LinkedIdentityHashMap<OccAgent, LinkedList<TriPoint>>();
	//points the path is composed of
	private LinkedList<TriPoint> d_occPoints = new LinkedList<TriPoint>();
	//maps the location of each occ point to the index of the follow point it was generated from
	private Map<Point3d, Integer> d_occPointFPs = new LinkedIdentityHashMap<>();
	//a map to store the number of followpoints each occupant has passed
	private Map<OccAgent, Integer> d_numFollowPointsPassed = new LinkedIdentityHashMap<>();
	
	private Map<OccAgent, Double> d_occDistPreference = new LinkedIdentityHashMap<>();

	//follow points of the path
	private List<TriPoint> d_pathPoints = new ArrayList<TriPoint> ();

	//start point of the path
	public TriPoint d_pathHead;

	/**
	 * Filled through addUnprocessedOccupant and markRemoveOccupant, and drained and cleared in
	 * update.
	 */
	public Set<OccAgent> d_unprocessedOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet<OccAgent>());
	public Set<OccAgent> d_removeOccupants = Collections.synchronizedSet(new LinkedIdentityHashSet<OccAgent>());

	private boolean d_forceFollowPath = false;
	
	private List<String> d_restrictedProfiles;

	private double d_pathLength = 0;
	private IDistributedVal<UnitDouble> d_customPathSpacing = new ConstantCurve<UnitDouble>(new UnitDouble(1.0, SI.METER));
	private double d_occReachedRadius = 0.5;
	private double d_occHeadRadius = 0.5;
	
	private long d_resultsID = -1;
	

	
	public QPath(String name, long resultsID, int id, KB kb, List<TriPoint> points, List<String> pointNames)
	{
		d_name = name;
		d_resultsID = resultsID;
		d_id = id;
		d_pointNames = pointNames;

		d_pathPoints.addAll(points);
		// points must not be empty, because its first element becomes the path head.
		d_pathHead = d_pathPoints.get(0);
		d_pathLength = PathGen.getPathLength(points);
	}
	
	private TriPoint findPoint(KB kb, Point3d point, double tol)
	{
		Point3d newPoint = new Point3d(point);
		Tri tri = kb.getMesh().getTri(newPoint, 
				new Point3d(newPoint.x, newPoint.y, newPoint.z + tol),
				new Point3d(newPoint.x, newPoint.y, newPoint.z - tol));
		if (tri == null)
			return null;
		
		return new TriPoint(tri, newPoint);
	}

	public String getName()
	{
		return d_name;
	}

	public List<String> getPointNames()
	{
		return d_pointNames;
	}

	public void setAnnotatedName(String annotatedName)
	{
		d_annotatedName = annotatedName;
	}

	public String getAnnotatedName()
	{
		return d_annotatedName;
	}
	
	public long getResultsID()
	{
		return d_resultsID;
	}

	public void setParentSubUnit(QBaseQueue parent)
	{
		d_parent = parent;
	}
	
	public QBaseQueue getParentQueue()
	{
		return d_parent;
	}

	public void setForceFollowPath(boolean follow)
	{
		d_forceFollowPath = follow;
	}

	public boolean isForceFollowPath()
	{
		return d_forceFollowPath;
	}

	public void setRestrictedProfiles(List<String> profiles)
	{
		d_restrictedProfiles = profiles;
	}

	public List<String> getRestrictedProfiles()
	{
		return d_restrictedProfiles;
	}

	public boolean isAcceptedProfile(String profile)
	{
		return d_restrictedProfiles == null || !d_restrictedProfiles.contains(profile);
	}

	public void setCustomSpacing(IDistributedVal<UnitDouble> spacing)
	{
		d_customPathSpacing = spacing;
	}

	public double getPathLength()
	{
		return d_pathLength;
	}

	public int getEnqueuedOccCount()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}
	
	public boolean isOccupantTraveling(OccAgent occ)
	{
		return d_pendingOccs.contains(occ);
	}

	public List<OccAgent> getWaitingOccupants()
	{
		// Each grouped occupant is expanded into all members of its group.
		return d_occupants
				.stream()
				.flatMap( occ -> {
					if(occ.getGroup().isPresent()) {
						return occ.getGroup().get().getMembers().stream();
					} else {
						return Stream.of(occ);
					}
				})
				.toList();
	}

	public List<OccAgent> getPendingOccupants()
	{
		return d_pendingOccs
				.stream()
				.flatMap( occ -> {
					if(occ.getGroup().isPresent()) {
						return occ.getGroup().get().getMembers().stream();
					} else {
						return Stream.of(occ);
					}
				})
				.toList();
	}

	public int getVisitedOccCount()
	{
		return d_visitedOccupants.size();
	}

	public Optional<Double> getVisitingOccWaitTime(OccAgent oa)
	{
		if(d_visitedOccupants.containsKey(oa.getId())) {
			return Optional.of(d_visitedOccupants.get(oa.getId()));
		}
		return Optional.empty();
	}
	
	public Optional<ArrayList<Double>> getOccupantCompletionTimes(int occID)
	{
		if(d_occCompletionTimes.containsKey(occID)) {
			return Optional.of(d_occCompletionTimes.get(occID));
		}
		return Optional.empty();
	}

	public double getAverageCompletionTime()
	{
		if(d_occCompletionTimes.isEmpty()) {
			// NaN means no occupant has completed yet.
			return Double.NaN;
		} else {
			List<Double> completions = d_occCompletionTimes.values()
					.stream()
					.<Double>flatMap( list -> list.stream() )
					.toList();
			
			return completions.stream().mapToDouble(d -> d).sum()/completions.size();
		}
	}

	public List<TriPoint> getPoints()
	{
		return d_pathPoints;
	}

	public TriPoint getFollowPathCheckLoc(OccAgent occ)
	{
		// This needs at least two follow points. An occupant that is not pending must already have
		// an entry in d_occPaths.
		if (d_forceFollowPath && (d_pendingOccs.contains(occ) || d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size()-1))) {
			return d_pathPoints.get(d_pathPoints.size()-2);
		}
		return null;
	}

	public double getEndPointRadius(OccAgent occ)
	{
		if (!d_forceFollowPath && d_pendingOccs.contains(occ)) {
			// A pending occupant counts as arrived within 3 × 0.5 = 1.5 m of its target, with the
			// default radius.
			return d_occHeadRadius * 3;
		}
		if (d_forceFollowPath && (d_pendingOccs.contains(occ)||d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size()-1))) {
			// The radius equals the gap between the last two follow points. Reaching the check
			// location therefore also counts as reaching the end point.
			return (d_pathPoints.get(d_pathPoints.size()-1).p.distance(d_pathPoints.get(d_pathPoints.size()-2).p));
		}
		return d_occReachedRadius;
	}

	public TriPoint getEndPoint()
	{
		if (d_occPoints.size() > 0) {
			return d_occPoints.getLast();
		}
		return d_pathHead;
	}

	public LinkedList<TriPoint> generateOccPath(KB kb, OccAgent occ)
	{
		LinkedList<TriPoint> triPoints;

		if (d_occPoints.isEmpty() ) {
			d_occPoints.add(d_pathHead);
			d_occPointFPs.put(d_pathHead.p, 0);
			TriPoint generatedPoint = d_pathHead;
			triPoints = createOccPathFromHead(occ, generatedPoint, 0);
		} else {
			GenPointResult result = generateOccPoint(kb, occ);
			TriPoint generatedPoint = result.point;
			d_occPointFPs.put(generatedPoint.p, result.forePoint);
			triPoints = createOccPathFromHead(occ, generatedPoint, result.forePoint);
		}

		return triPoints;
	}
	
	/**
	 * The path starts with the generated point, followed by the follow points after forePoint. The
	 * occupant targets the tail first and drops it as it advances, so it walks from the path end
	 * back toward its generated point.
	 */
	private LinkedList<TriPoint> createOccPathFromHead(OccAgent occ, TriPoint generatedPoint, int forePoint)
	{
		LinkedList<TriPoint> triPoints = new LinkedList<TriPoint>();
		triPoints.add(generatedPoint);
		
		if (d_forceFollowPath) {
			//an FP is considered as being 'passed' if its followpath check location is reached (the one
			//just before the endpoint). Thus, if all the followpoints have been passed, the occupant
			//just goes directly to the end, instead of the endpoint + the head of the queue
			int end = d_pathPoints.size() - 1;
			// Follow points already passed are trimmed from the tail, so the occupant is not sent
			// back to them.
			if (d_numFollowPointsPassed.get(occ) != null) {
				end -= d_numFollowPointsPassed.get(occ);
			}
			for (int i = forePoint+1; i <= end; i++) {
				triPoints.add(d_pathPoints.get(i));
			}
		}
		return triPoints;
	}

	/**
	 * Generates a new path point in sequence for the given occ and returns it <br>
	 * This method is only needed for generating the entire occupant path at one time.
	 * Most calling methods (update etc.) should instead instantly get the last point
	 * on the occupant's path; not generate a new point.
	 * 
	 * @param kb
	 * @param occ the occ to generate the path point for
	 * @return a wrapper containing the generated path point and the followpoint it was generated from
	 */
	private GenPointResult generateOccPoint(KB kb, OccAgent occ)
	{
		int occIndex = d_occupants.indexOf(occ);

		//special handling: set the point for the last occ to be generated directly on the end point
		if (d_occPoints.getLast().p == d_pathPoints.get(d_pathPoints.size()-1).p) {			
			GenPointResult generatedPoint = new GenPointResult(d_pathPoints.get(d_pathPoints.size()-1), d_pathPoints.size()-1);
			d_occPoints.add(generatedPoint.point);
			return generatedPoint;
		}

		Function<Double, GenPointResult> generateNextPoint = (distance) -> {
			// The last occ point must already be registered in d_occPointFPs (generateOccPath does
			// this). That map is identity-keyed, so the lookup needs the same Point3d instance.
			int startIndex = d_occPointFPs.get(d_occPoints.getLast().p); //next point after the start point
			ListIterator<TriPoint> pointIt = d_pathPoints.listIterator(startIndex+1); //works even though index of the iterator changes
			Point3d start = d_occPoints.getLast().p, prev = start;

			// The distance is kept from the last occ point in a straight line, wherever the path bends.
			while(pointIt.hasNext()) {
				TriPoint curr = pointIt.next();
				double pointDist = curr.p.distance(start);

				// When the distance ends on an existing follow point within 1e-6, that follow point
				// is reused instead of interpolating a new one.
				if (theUtil.eq(pointDist, distance, 0.000001)) {
					return new GenPointResult(curr, pointIt.previousIndex());
				}
				
				if (pointDist > distance) {
					//generate a new point on the queue: the point of this segment the distance away from the start
					double segLen = curr.p.distance(prev), along = ((prev.x-start.x)*(curr.p.x-prev.x) + (prev.y-start.y)*(curr.p.y-prev.y) + (prev.z-start.z)*(curr.p.z-prev.z))/segLen;
					Point3d newPoint = Util3D.linesegPoint(prev, curr.p, (Math.sqrt(along*along + distance*distance - prev.distanceSquared(start)) - along)/segLen);
					// This searches for a mesh triangle within 1.0 above or below the point. It
					// returns null when no triangle is found.
					TriPoint tp = findPoint(kb, newPoint, 1.0);

					if (tp == null) { //generate on exact target point
						return new GenPointResult(curr, pointIt.previousIndex());
					}

					return new GenPointResult(tp, pointIt.previousIndex()-1); //-1 because the pointer was increased 1 during the loop
				}

				prev = curr.p;
			}
			//return the end point if this one doesn't exist -- happens sometimes due to numerical errors
			return new GenPointResult(d_pathPoints.get(d_pathPoints.size()-1), d_pathPoints.size()-1);
		};

		// This default is always replaced by one of the branches below. The social distance is
		// kept from the one ahead where the occupant keeps it from that one; otherwise the chosen
		// value is cached per occupant, so regenerating the line after a dequeue keeps each
		// occupant's spacing unchanged.
		double dist = 0.9;
		if(occ.isSocialDistancingEnabled() && occIndex > 0 && occ.keepsSocialDistance(d_occupants.get(occIndex-1))) {
			dist = occ.getSocialDistance();
		} else if(d_occDistPreference.containsKey(occ)) {
			dist = d_occDistPreference.get(occ);
		} else {
			// The random source is keyed to this occupant, and the draw happens only once, because
			// the result is cached in d_occDistPreference.
			Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 2351565019130L);
			dist = d_customPathSpacing.getValue(rnd).getValue(SI.METER);
			d_occDistPreference.put(occ, dist);
		}
		
		// if this agent belongs to a group or the next agent does, increase spacing
		if (occ.getGroup().isPresent()) {
			// Integer division sets the factor: a group of 1 keeps the spacing (1/2+1 = 1), a
			// group of 2 or 3 doubles it (2/2+1 = 2, 3/2+1 = 2), and a group of 4 triples it. When
			// this occupant has no group, the factor comes from the group of the occupant ahead.
			dist *= occ.getGroup().get().getCurrentSize() / 2 + 1;
		} else if (occIndex > 0 && d_occupants.get(occIndex-1).getGroup().isPresent()) { 
			dist *= d_occupants.get(occIndex-1).getGroup().get().getCurrentSize() / 2 + 1;
		}
		
		GenPointResult generatedPoint = generateNextPoint.apply(dist);
		d_occPoints.add(generatedPoint.point);

		return generatedPoint;
	}

	public void enqueueOccupant(KB kb, OccAgent occ)
	{
		d_parent.setEnqueued(occ, this);
		
		LinkedList<TriPoint> path = new LinkedList<TriPoint>();
		if (!d_forceFollowPath) {
			// Without a forced path, every pending occupant targets the current last occ point.
			// The head point is generated first when the line is empty.
			if (d_occPoints.size() == 0) {
				generateOccPath(kb, occ);
			}
			path.add(d_occPoints.getLast());
			d_occPaths.put(occ, path);
			d_pendingOccs.add(occ);
		} else {
			path = new LinkedList<TriPoint>();
			path.add(d_pathPoints.get(d_pathPoints.size()-1));
			d_pendingOccs.add(occ);
			d_occPaths.put(occ, path);
		}
	}

	public void dequeueOccupant(KB kb, OccAgent removeOcc, boolean successfulComplete) 
	{
		d_occupants.remove(removeOcc);
		
		if(successfulComplete) {
			Consumer<OccAgent> completedAgentAdder = (completedAgent) -> {
				if(d_occCompletionTimes.containsKey(completedAgent.getId())) {
					// Every completed member must hold a wait time in d_visitedOccupants, which
					// recalculatePending sets to 0.0. Repeat visits append a new time.
					d_occCompletionTimes.get(completedAgent.getId()).add(d_visitedOccupants.get(completedAgent.getId()));
				} else {
					d_occCompletionTimes.put(completedAgent.getId(), new ArrayList<Double>(List.of(d_visitedOccupants.get(completedAgent.getId()))));
				}
			};
			
			removeOcc.getGroup().ifPresentOrElse(g -> {
				g.getMembers().forEach(completedAgentAdder);
			}, () -> {
				completedAgentAdder.accept(removeOcc);
			});
		}
		d_occDistPreference.remove(removeOcc);

		d_occPaths.remove(removeOcc);

		d_numFollowPointsPassed.remove(removeOcc);
		
		//clear all points
		d_occPoints.clear();

		//regenerate the paths of the other people in line
		if (d_occupants.size() > 0) {
			for (OccAgent occ : d_occupants) {
				LinkedList<TriPoint> path = generateOccPath(kb, occ);
				d_occPaths.put(occ, path);
			}
		}
	}

	public void update(KB kb)
	{
		Consumer<OccAgent> agentTimeUpdater = (occ) -> {
			// Each occupant in the line, and each member of its group, needs an entry here. A
			// missing entry fails on unboxing.
			double currentTime = d_visitedOccupants.get(occ.getId());
			d_visitedOccupants.put(occ.getId(), currentTime + kb.getDt());
		};
		
		for (OccAgent occ : d_occupants) {
			occ.getGroup().ifPresentOrElse(g -> {
				g.getMembers().forEach(agentTimeUpdater);
			}, () -> {
				agentTimeUpdater.accept(occ);
			});
		}

		// The order matters here: new arrivals are enqueued, then pending occupants that reached
		// the line join it, then removals run, and the head is serviced last. Because removals
		// follow the join step, an occupant that joined this step is removed through
		// dequeueOccupant.
		if (!d_unprocessedOccupants.isEmpty()) {
			processOccupants(kb);
		}

		if (!d_removeFromPending.isEmpty()) {
			recalculatePending(kb);
		}

		//check all of the occs marked for removal
		for (OccAgent occ : d_removeOccupants) {		
			if (d_unprocessedOccupants.contains(occ)) {
				d_unprocessedOccupants.remove(occ);
			} else if (d_pendingOccs.contains(occ)) {
				d_pendingOccs.remove(occ);
				d_occPaths.remove(occ);
			} else if (d_occupants.contains(occ)){
				dequeueOccupant(kb, occ, false);
			}
		}
		d_removeOccupants.clear();

		if (!d_occupants.isEmpty()) {
			OccAgent headOcc = d_occupants.getFirst();

			if (d_forceFollowPath) {
				// With a forced path, the head must be within the end radius of the first follow
				// point before service is offered.
				if (headOcc.getLoc().p.distance(d_pathPoints.getFirst().p) < getEndPointRadius(headOcc)) {//occ has reached the end point
					if (d_parent.tryServiceAccept(headOcc, this))
						dequeueOccupant(kb, headOcc, true);
				}
			} else { //if we are using standard queue behavior instead of enforced path behavior
				if (d_parent.tryServiceAccept(headOcc, this))
					dequeueOccupant(kb, headOcc, true);
			}
		}
	}

	private void processOccupants(KB kb)
	{
		List<OccAgent> unproc = new ArrayList<>(d_unprocessedOccupants);
		// Sorting by id makes the enqueue order independent of the order in which occupants were
		// added to the set.
		Collections.sort(unproc, (a1,a2) -> Integer.compare(a1.getId(), a2.getId()));
		for (OccAgent occ : unproc) {
			enqueueOccupant(kb, occ);
		}
		d_unprocessedOccupants.clear();
	}

	private void recalculatePending(KB kb)
	{
		LinkedList<OccAgent> sortedUnpOccs = new LinkedList<OccAgent>();
		LinkedList<Double> sortedUnpDists = new LinkedList<Double>();

		//store the occs now in the queue in the list in order, and also fill
		//in another list with the distances to the end point of the queue
		for (OccAgent remOcc : d_removeFromPending) {
			double currentDist = 1.0;

			if (d_forceFollowPath) {
				if (d_pathPoints.size() == 1) {
					currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
				} else if (d_pathPoints.size() > 1){
					// The distance is measured to the follow path check location, which is the
					// second-to-last follow point.
					currentDist = remOcc.getLoc().p.distance(d_pathPoints.get(d_pathPoints.size()-2).p);
				}
			} else {
				currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
			}

			if (sortedUnpOccs.isEmpty()) {
				sortedUnpOccs.add(remOcc);
				sortedUnpDists.add(currentDist);
				continue;
			}

			boolean added = false;

			//place occ higher in the list if it is closer to the queue than another occ
			for (int j = 0; j < sortedUnpOccs.size(); j++) {
				// The strict comparison keeps arrival order for equal distances. The closest
				// occupant joins the line first.
				if (currentDist < sortedUnpDists.get(j)) {
					sortedUnpDists.add(j, currentDist);
					sortedUnpOccs.add(j, remOcc);
					added = true;
					break;
				}
			}
			//if the occ is actually farther from the queue than any others in there, put it at the end
			if (!added) {
				sortedUnpDists.add(currentDist);
				sortedUnpOccs.add(remOcc); 
			}
		}

		for (OccAgent occ : sortedUnpOccs) {
			d_occupants.add(occ);
			d_removeFromPending.remove(occ);

			LinkedList<TriPoint> path = generateOccPath(kb, occ);
			d_occPaths.put(occ, path);
			
			occ.getGroup().ifPresentOrElse(g -> {
				g.getMembers().forEach(member -> {
					d_visitedOccupants.put(member.getId(), 0.0);
				});
			}, () -> {
				d_visitedOccupants.put(occ.getId(), 0.0);
			});
		}

		//now we need to update the pending occs so that the pending occ in front of another targets
		//the leading one
		if (!d_forceFollowPath) {
			if (d_pendingOccs.size() > 0) {
				// All pending occupants share this single list object, each targeting the new last
				// occ point.
				LinkedList<TriPoint> path = new LinkedList<TriPoint>();
				path.add(d_occPoints.getLast());
				for (OccAgent pOcc : d_pendingOccs) {					
					d_occPaths.put(pOcc, path);
				}
			}
		}
	}

	public TriPoint getOccupantTriPoint(OccAgent occ)
	{
		if (d_unprocessedOccupants.contains(occ)) {
			return occ.getLoc();
		}
		return d_occPaths.get(occ).getLast();
	}

	public TriPoint getLastOccPoint()
	{
		if (d_occPoints.isEmpty()) {
			return d_pathHead;
		}
		
		// The index is clamped to 0, so an empty line still returns the first occ point.
		int i = d_occupants.size()-1;
		if (i < 0) {
			i = 0;
		}
		return d_occPoints.get(i);
	}

	public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ)
	{
		// Each time an occupant reaches a target that is a follow point, its passed count goes up
		// by one.
		if (d_forceFollowPath && d_pathPoints.contains(d_occPaths.get(occ).getLast())) {
			d_numFollowPointsPassed.putIfAbsent(occ, 0);
			d_numFollowPointsPassed.put(occ, d_numFollowPointsPassed.get(occ) + 1);
			
			//occ is entering the queue
			if (d_pathPoints.get(d_pathPoints.size()-1) == d_occPaths.get(occ).getLast()
					&& d_pendingOccs.contains(occ)) {
				d_removeFromPending.add(occ);
				d_pendingOccs.remove(occ);
				d_parent.setQPath(occ, this);
				occ.getGroup().ifPresent(g -> {
					for(OccAgent member : g.getMembers()) {
						if(member != occ) d_parent.setQPath(member, this);
					}
				});
				return true;
			}
		} else if (!d_forceFollowPath && d_pendingOccs.contains(occ)) {
			//occ is joining the queue
			//only add occ to be removed from this list; will remove in the same qsystem update
			d_removeFromPending.add(occ);
			d_pendingOccs.remove(occ);
			d_parent.setQPath(occ, this);
			//we return false because this means this is the first time the occ has been added
			//since the last system update, so it hasn't moved yet
			return false;
		}

		// The final point is never removed, and false means there is nothing left to advance.
		if (d_occPaths.get(occ).size() == 1) {
			return false;
		}
		d_occPaths.get(occ).removeLast();
		return true;
	}

	public int getUnprocessedOccCount()
	{
		return d_unprocessedOccupants.size();
	}

	public void addUnprocessedOccupant(OccAgent oa)
	{
		d_unprocessedOccupants.add(oa);
	}

	public IDistributedVal<?> getPathSpacingDistribution()
	{
		return d_customPathSpacing;
	}

	protected IDistributedVal<UnitDouble> getSpacingDist()
	{
		return d_customPathSpacing;
	}

	/**
	 * Followers are ranked by their leaders. Occupants missing from d_occupants get index -1 and
	 * sort ahead of those in line.
	 */
	public int compare(OccAgent occ1, OccAgent occ2)
	{
		if (occ1 == occ2) {
			return 0;
		}

		//if occ2 is following occ1, then occ1 is first
		OccAgent leader2 = d_parent.getLeaderOfOcc(occ2);
		if (leader2 == occ1) { 
			return -1;
		}

		//if occ1 is following occ2, then occ2 is first;
		//IE, the other condition is satisfied
		OccAgent leader1 = d_parent.getLeaderOfOcc(occ1);
		if (leader1 == occ2) {
			return 1;
		}

		//occ1 is a follower so use the leader instead
		if (leader1 != null) {
			occ1 = leader1;
		}

		//occ2 is a follower so use the leader instead
		if (leader2 != null) {
			occ2 = leader2;
		}

		if (occ1 == occ2) {
			return 0;
		}
		
		return Integer.compare(d_occupants.indexOf(occ1), d_occupants.indexOf(occ2));
	}
	
	public boolean isOccHeadStuck(KB kb)
	{
		// The line counts as stuck if the head in line is slow. With no one in line, it is stuck
		// if the first pending occupant is slow and not waiting.
		if(d_occupants.size() > 0 && d_occupants.get(0).isSlow(kb)) {
			return true;
		} else if(d_occupants.size() == 0 && d_pendingOccs.size() > 0 && d_pendingOccs.get(0).isSlow(kb) && !d_pendingOccs.get(0).isWaiting(kb)) {
			return true;
		}
		return false;
	}
	
	public void markRemoveOccupant(OccAgent occ)
	{
		d_removeOccupants.add(occ);
	}

	/**
	 * forePoint is the index of the follow point at or before the generated point, and it is where
	 * the next point's search starts.
	 */
	private static class GenPointResult {
		public TriPoint point;
		public int forePoint;
		
		GenPointResult(TriPoint point, int forePoint)
		{
			this.point = point;
			this.forePoint = forePoint;
		}
	}
}
