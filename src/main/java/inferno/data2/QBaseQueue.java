/*
 * Runs one queue unit that steers occupants from arrival, through one of several waiting paths, to
 * a free service point, and then out again. processOccupant picks a path and returns a
 * ProcessOption. addUnprocessedOccupant either hands the occupant to that path or holds it as a
 * group-leader contender. Each update elects group leaders, advances services and paths, reassigns
 * traveling occupants to better services, rotates busy paths to the back, and refreshes which
 * occupants need new steering. tryServiceAccept moves an occupant from path tracking to service
 * tracking. dischargeOccupant records completion statistics and clears that occupant's state. For
 * groups, most maps are keyed by the group leader only.
 */
package inferno.data2;

import inferno.data2.ai.IProgressNote;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.Shortest;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.actions.WriteMesh;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class QBaseQueue extends QMetaQueue implements Serializable {

	static final long serialVersionUID = 1L;

	private final Color d_color;
	/**
	 * Parent-profile names refused by processOccupant and exported by toJSON.
	 */
	private List<String> d_restrictedProfiles;
	/**
	 * Recomputed on every update by checkOccupantsStuck and reported by checkProgress.
	 */
	private boolean d_occupantsStuck = false;

	private List<QServicePoint> d_services = new ArrayList<>();
	/**
	 * Keeps the path an occupant left next to the service it was given, so dischargeOccupant can
	 * add path time to service time.
	 */
	record OccServiceMapEntry(QServicePoint currentService, QPath priorPath) implements Serializable {}
	/**
	 * Filled by tryServiceAccept and emptied by dischargeOccupant, so a key here means the
	 * occupant is assigned to a service, whether still walking to it or already being served.
	 */
	private Map<OccAgent, OccServiceMapEntry> d_occServiceMap = new LinkedIdentityHashMap<>();

	private List<QPath> d_paths;
	/**
	 * Paths that fed a service during this step. Update moves them to the end of d_paths, so they
	 * lose ties in TIME balancing and are not the default first path.
	 */
	private List<QPath> d_hotPaths = new ArrayList<>();
	/**
	 * Set by setEnqueued. Removed when the occupant is accepted by a service or marked for
	 * removal.
	 */
	private Map<OccAgent, QPath> d_occPathsMap = new LinkedIdentityHashMap<>();

	/**
	 * Leaders elected by this queue for groups that do not name their own leader. Written in
	 * update and removed on discharge.
	 */
	private final Map<OccGroup, OccAgent> d_groupLeaders = new LinkedIdentityHashMap<>();
	/**
	 * Group members waiting for leader election in the next update. Writes synchronize on the map
	 * because they may come from several callers.
	 */
	private final Map<OccAgent, ProcessOption> d_unprocessedLeaderContenders = new LinkedIdentityHashMap<>();

	/**
	 * Explicit target stacks whose top is the current target. They take priority over
	 * path-provided points in getOccupantTriPoint.
	 */
	private Map<OccAgent, Stack<TriPoint>> d_occDestinations = new LinkedIdentityHashMap<>();
	/**
	 * Occupants discharged and free to leave. Reads and writes through getOccupantReady
	 * synchronize on the set.
	 */
	private Set<OccAgent> d_occReady = new IdentityHashSet<>();

	/**
	 * The next three collections form the steering tracker, which updateSteeringTracker rebuilds
	 * at the end of every update.
	 */
	private Set<OccAgent> d_needsNewSteering = new IdentityHashSet<>();
	private Map<OccAgent, TriPoint> d_lastKnownSteeringDest = new IdentityHashMap<>();
	private Set<OccAgent> d_idlingAgents = new IdentityHashSet<>();

	/**
	 * Per-occupant-id totals, where avgTime is always cumulativeTime divided by completionCount.
	 */
	public static class OccQueueStats implements Serializable {
		public int completionCount;
		public double cumulativeTime;
		public double avgTime;

		public static OccQueueStats newVisitor(){
			return new OccQueueStats(0,0,0);
		}
		public static OccQueueStats newCompleted(double t){
			return new OccQueueStats(1,t,t);
		}
		private OccQueueStats(int c, double t, double avgT){
			this.completionCount = c;
			this.cumulativeTime = t;
			this.avgTime = avgT;
		}
	}
	/**
	 * Keyed by occupant id, so getCompletedOccCount counts distinct occupants, not completions.
	 */
	private Map<Integer,OccQueueStats> d_completedOccupants = new HashMap<>();

	/**
	 * Used in the TIME balancing estimate. With services at 4 s and 6 s estimated completion it
	 * becomes 5.
	 */
	private double d_avgServiceTime = 1;//By default, a second
	/**
	 * A traveling occupant may only switch to an open service that is closer than this distance.
	 */
	private double d_serviceCommitmentDist = 10;

	public QBaseQueue(String name, int id, Color color, List<String> restrictedProfiles,
					  List<QServicePoint> services, List<QPath> queues, QMetaQueue parent,
					  QBalancingType bType, IUrn<Integer> sortUrn) {
		super(name, id, bType, sortUrn);
		d_color = color;
		d_restrictedProfiles = restrictedProfiles;
		d_services = services;
		d_paths = queues;

		//Set parent of provided services/paths
		for(QServicePoint service : d_services){
			// Children get this queue as parent and a "queue->child" display name.
			service.setParent(this);
			service.setAnnotatedName(String.format("%s->%s",getName(),service.getName()));
		}

		for(QPath path : d_paths){
			path.setParentSubUnit(this);
			path.setAnnotatedName(String.format("%s->%s",getName(),path.getName()));
		}

		//Calculate average service time
		if(d_services.size() > 0){
			double avgTime = 0;
			for(QServicePoint service : d_services){
				avgTime += service.getEstimatedCompletionTime();
			}
			d_avgServiceTime = avgTime / d_services.size();
		}
	}

	public Color getColor(){
		return d_color;
	}

	@Override
	public int getNumPaths(){
		return d_paths.size();
	}

	/**
	 * Group members are looked up through their leader, because only the leader is stored in the
	 * path and service maps.
	 */
	public boolean containsOcc(OccAgent occ) {
		if (occ.getGroup().isPresent()) {
			OccAgent leader = getLeaderOfOcc(occ);
			return d_occPathsMap.containsKey(leader) ||
					d_occServiceMap.containsKey(leader);
		} else {
			return d_occPathsMap.containsKey(occ) || d_occServiceMap.containsKey(occ);
		}
	}

	public Optional<QServicePoint> getOccService(OccAgent occ){
		if (occ.getGroup().isPresent()){
			occ = getLeaderOfOcc(occ);
		}
		// Returns a service only while the occupant is actually being served, not while walking to
		// it.
		if(d_occServiceMap.containsKey(occ) && d_occServiceMap.get(occ).currentService.getIsOccupantServicing()){
			return Optional.ofNullable(d_occServiceMap.get(occ).currentService);
		} else {
			return Optional.empty();
		}
	}

	public Optional<QPath> getOccPath(OccAgent occ) {
		if (occ.getGroup().isPresent()){
			occ = getLeaderOfOcc(occ);
		}
		return Optional.ofNullable(d_occPathsMap.get(occ));
	}

	//Will only be true if actively traveling down given path
	public boolean isOccupantTraveling(OccAgent occ){
		if (occ.getGroup().isPresent()){
			OccAgent leader = getLeaderOfOcc(occ);
			if (!d_occPathsMap.containsKey(leader)){
				return false;
			}
			// The leader's path is used, but the member itself is asked whether it is traveling.
			return d_occPathsMap.get(leader).isOccupantTraveling(occ);
		} else {
			if (!d_occPathsMap.containsKey(occ)){
				return false;
			}
			return d_occPathsMap.get(occ).isOccupantTraveling(occ);
		}
	}

	@Override
	public int getCurrentOccCount() {
		//Get number of occupants beings serviced
		int serviceCount = d_occServiceMap.keySet().stream()
				.mapToInt(occ -> {
					boolean present = occ.getGroup().isPresent();
					if(present) return occ.getGroup().get().getCurrentSize();
					return 1;})
				.sum();
		//Get number of occupants on paths
		int pathCount = d_occPathsMap.keySet().stream()
				.mapToInt(occ -> {
					boolean present = occ.getGroup().isPresent();
					if(present) return occ.getGroup().get().getCurrentSize();
					return 1;})
				.sum();
		return serviceCount + pathCount;
	}

	@Override
	public int getCompletedOccCount() {
		return d_completedOccupants.size();
	}

	@Override
	public int getCurrServicingOccCount() {
		return d_services.stream().mapToInt(s -> s.getServicingOccCount()).sum();
	}

	@Override
	public int getCurrPathOccCount() {
		// Waiting occupants only. Those still walking to a path are counted by
		// getCurOccTravelingCount.
		return d_paths.stream().mapToInt(p -> p.getWaitingOccupants().size()).sum();
	}

	@Override
	public int getCurOccTravelingCount() { return d_paths.stream().mapToInt(p -> p.getPendingOccupants().size()).sum(); }

	@Override
	public Map<Integer, OccQueueStats> getAllCompletedOccupants() {
		return d_completedOccupants;
	}

	@Override
	public List<QServicePoint> getAllServices() {
		return d_services;
	}

	@Override
	public List<QPath> getAllPaths() {
		return d_paths;
	}

	/**
	 * In service, the result is the last completion time on the prior path plus the running
	 * service timer. On a path, it is that path's wait time or 0.
	 */
	public double getOccCurrentTime(OccAgent oa){
		if(d_occServiceMap.containsKey(oa)){
			OccServiceMapEntry entry = d_occServiceMap.get(oa);
			return entry.priorPath.getOccupantCompletionTimes(oa.getId()).get().getLast() + entry.currentService.getCurrentServiceTimer();
		} else if(d_occPathsMap.containsKey(oa)){
			return d_occPathsMap.get(oa).getVisitingOccWaitTime(oa).orElseGet(()->0.0);
		} else {
			return 0;
		}
	}

	public IProgressNote checkProgress() {
		if(d_occupantsStuck) {
			return IProgressNote.NOT_PROGRESSING;
		} else {
			return IProgressNote.PROGRESSING;
		}
	}

	public Optional<QServicePoint> getService(OccAgent agent, boolean checkGroupLeader) {
		// Falls back to the agent itself when no leader is known yet.
		if (checkGroupLeader && agent.getGroup().isPresent()) {
			OccAgent leader = getLeaderOfOcc(agent);
			if (leader != null) {
				agent = leader;
			}
		}
		return d_occServiceMap.get(agent) == null ? Optional.empty() :
				Optional.ofNullable(d_occServiceMap.get(agent).currentService);
	}

	/**
	 * Stuck means no service has an occupant and every non-empty path reports a stuck head. With
	 * all paths empty, allOccsStuck stays true, so an idle, empty queue also counts as stuck.
	 */
	public void checkOccupantsStuck(KB kb, double dt){
		//this could definitely be better, but its a good start
		d_occupantsStuck = true;
		boolean servicesEmpty = true;
		for(QServicePoint serv : d_services){
			if(serv.getServicingOcc() != null) servicesEmpty = false;
		}
		boolean allOccsStuck = true;
		for(QPath path : d_paths){
			//Ignore paths with nobody in them
			if(path.getEnqueuedOccCount() == 0) continue;
			if(!path.isOccHeadStuck(kb)) {
				allOccsStuck = false;
				break;
			}
		}
		if(servicesEmpty & allOccsStuck){
			d_occupantsStuck = true;
		} else{
			d_occupantsStuck = false;
		}
	}

	/**
	 * distributions maps each distribution object to its index. It must contain every path spacing
	 * distribution and every service wait distribution, or the toString calls fail.
	 */
	public JSONObject toJSON(Map<IDistributedVal<?>, Integer> distributions) {
		JSONObject obj = new JSONObject();

		obj.put("name", d_name);
		obj.put("id", d_id);
		obj.put("resultsId", d_resultsID);
		obj.put("color", WriteMesh.convertColorToJSON(d_color));

		JSONArray qProfs = new JSONArray();
		for (String prof : d_restrictedProfiles) {
			qProfs.add(prof);
		}
		obj.put("restrictedProfs", qProfs);

		JSONArray queues = new JSONArray();
		for (QPath path : d_paths) {
			JSONObject qObj = new JSONObject();
			qObj.put("name", path.getName());
			qObj.put("resultsId", path.getResultsID());
			qObj.put("id", path.d_id);
			qObj.put("followpath", path.isForceFollowPath());
			qObj.put("spacingIndex", distributions.get(path.getSpacingDist()).toString());
			JSONArray pathProfs = new JSONArray();
			if (path.getRestrictedProfiles() != null) {
				for (String prof : path.getRestrictedProfiles()) {
					pathProfs.add(prof);
				}
			}
			qObj.put("restrictedProfs", pathProfs);
			JSONArray qPoints = new JSONArray();
			for (TriPoint p : path.getPoints()) {
				qPoints.add(p.p.toString());
			}
			qObj.put("pointNames",path.getPointNames());
			qObj.put("points", qPoints);
			queues.add(qObj);
		}
		obj.put("paths", queues);
		JSONArray services = new JSONArray();
		for (QServicePoint serv : d_services) {
			JSONObject servObj = new JSONObject();
			servObj.put("name", serv.getName());
			servObj.put("resultsId", serv.getResultsID());
			servObj.put("id", d_id);
			servObj.put("point", serv.getLocation().toString());
			servObj.put("distindex", distributions.get(serv.getWaitTimeDist()).toString());
			services.add(servObj);
		}
		obj.put("services", services);

		// With no urn, sorting is exported as automatic and the index as the text "null".
		if (getDistributionUrn() == null) {
			obj.put("sortindex", "null");
			obj.put("sorting", "auto");
		} else {
			obj.put("sortindex", distributions.get(getDistributionUrn()));
			obj.put("sorting", "dist");
		}

		return obj;
	}

	public List<QServicePoint> getServicePoints() {
		return d_services;
	}

	public List<QPath> getPaths() {
		return d_paths;
	}

	/**
	 * Returns the same list as getPaths.
	 */
	public List<QPath> getOccLineQueue() {
		return d_paths;
	}

	public TriPoint getFollowPathCheckLoc(OccAgent occ) {
		if(d_occPathsMap.containsKey(occ)){
			return d_occPathsMap.get(occ).getFollowPathCheckLoc(occ);
		} else {
			return null;
		}
	}

	public double getEndPointRadius(OccAgent occ) {
		if(d_occPathsMap.containsKey(occ)){
			return d_occPathsMap.get(occ).getEndPointRadius(occ);
		} else {
			// Default arrival radius for occupants not on a path.
			return 0.5;
		}
	}

	/**
	 * With removeIfReady the flag is consumed, so a second call returns false.
	 */
	public boolean getOccupantReady(OccAgent occ, boolean removeIfReady) {
		synchronized (d_occReady) {
			if (removeIfReady) {
				return d_occReady.remove(occ);
			}
			return d_occReady.contains(occ);
		}
	}

	/**
	 * A leader named by the group wins. Otherwise the elected leader is used, or null before
	 * election or for a solo occupant.
	 */
	public OccAgent getLeaderOfOcc(OccAgent occ) {
		Optional<OccGroup> ogroup = occ.getGroup();
		if (!ogroup.isPresent()) {
			return null;
		}
		OccGroup group = ogroup.get();
		//Prefer the leader defined by the group itself
		if (group.getLeader() != null) {
			return group.getLeader();
		}
		//Otherwise use the leader chosen by this queue, if any
		return d_groupLeaders.get(group);
	}

	/**
	 * Members follow their leader's target. The order is the explicit destination stack, then the
	 * path point, then the occupant's own location.
	 */
	public TriPoint getOccupantTriPoint(OccAgent occ, OccAgent leader) {
		if (leader != null) {
			if (d_occDestinations.get(leader) != null) {
				return d_occDestinations.get(leader).peek();
			}
			if (d_occPathsMap.get(leader) != null) {
				return d_occPathsMap.get(leader).getOccupantTriPoint(leader);
			}
			return occ.getLoc();
		} else {
			if (d_occDestinations.get(occ) != null) {
				return d_occDestinations.get(occ).peek();
			}
			if (d_occPathsMap.get(occ) != null) {
				return d_occPathsMap.get(occ).getOccupantTriPoint(occ);
			}
		}
		return occ.getLoc();
	}

	public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ) {
		if (d_occDestinations.get(occ) != null) {
			// The last destination is never popped, so an occupant at its service keeps that
			// target.
			if (d_occDestinations.get(occ).size() == 1) {
				return false;
			}
			d_occDestinations.get(occ).pop();
			return true;
		}
		if (d_occPathsMap.get(occ) != null) {
			return d_occPathsMap.get(occ).tryIncrementOccTriPoint(kb, occ);
		}
		return false;
	}

	/**
	 * Returns null for a refused profile, when there are no paths, or when no path qualifies. For
	 * groups, a member of a group whose named leader is not yet on a path gets a pathless option
	 * with maximal wait. A group with no named leader and no elected leader yields a temporary
	 * option that enters the leader election.
	 */
	@Override
	public ProcessOption processOccupant(KB kb, OccAgent occ) {
		Optional<OccGroup> ogroup = occ.getGroup();
		boolean temporary = false;
		OccAgent groupLeader = null;
		if (d_restrictedProfiles.contains(occ.getOcc().parentProfile.getName())) {
			return null;
		} else if (ogroup.isPresent()) {
			OccGroup group = ogroup.get();
			//The group defines its own leader
			if (group.getLeader() != null) {
				// Joining the leader's path costs 0 wait.
				QPath leaderPath = d_occPathsMap.get(group.getLeader());
				if (leaderPath != null) {
					return new ProcessOption(false, group.getLeader(), leaderPath, 0);
				} else if (group.getLeader() != occ) {
					return new ProcessOption(false, group.getLeader(), null, Double.MAX_VALUE);
				}
				groupLeader = group.getLeader();
			} else {
				OccAgent leader = d_groupLeaders.get(group);
				if (leader != null) {
					// Elected leaders are only recorded in update when they are added to a path.
					assert d_occPathsMap.containsKey(leader);
					return new ProcessOption(false, leader, d_occPathsMap.get(leader), 0);
				}
				temporary = true;
			}
		}

		if (d_paths.isEmpty()) {
			return null;
		}

		QPath chosenQ = null;
		double waitTime = Double.MAX_VALUE;
		switch (getBalancingType()) {
			case TIME:
				int qIndex = -1;
				// Paths that refuse the profile or cannot be reached over the mesh are skipped.
				for (int i = 0; i < d_paths.size(); i++) {
					if (!d_paths.get(i).isAcceptedProfile(occ.getOcc().parentProfile.getName())) {
						continue;
					}
					int occNum = d_paths.get(i).getEnqueuedOccCount();
					Predicate<PathChange> filter = Shortest.getPathFilter(kb, occ, false);
					PathGen.IPathResult pathResult = PathGen.getPath(kb.getMesh(), occ.getLoc().tri, null, null, occ.getLoc().p,
							new PathGen.PointGoal(d_paths.get(i).getEndPoint()),
							occ.getOcc().bodyShape.getGeomRadius(), 0, Double.MAX_VALUE,
							filter,
							null);
					if (!pathResult.isSuccessful()) {
						continue;
					}

					double dist = pathResult.getLength();
					if (d_paths.get(i).isForceFollowPath()) {
						dist += d_paths.get(i).getPathLength();
					}
					// Estimate: maxVel·dist + maxVel·queued·2 + queued·avgService. For maxVel 1.2,
					// dist 10, 3 queued and a 5 s service: 12 + 7.2 + 15 = 34.2. The strict <
					// keeps the earlier path on ties.
					double thisWaitTime = occ.getOcc().maxVel * dist + occ.getOcc().maxVel * occNum * 2.0F
							+ (occNum * d_avgServiceTime);
					if (thisWaitTime < waitTime) {
						qIndex = i;
						waitTime = thisWaitTime;
					}
				}
				if (qIndex != -1) {
					chosenQ = d_paths.get(qIndex);
				}
				break;
			case PROBABILITY:
				Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 718363257163948952L);
				// The urn value is used directly as an index into the current order of d_paths.
				// waitTime stays at MAX_VALUE here.
				int chosenNum = (Integer) getDistributionUrn().getValue(rnd);
				chosenQ = d_paths.get(chosenNum);
				break;
			default:
				chosenQ = d_paths.get(0);
				break;
		}
		if (chosenQ != null) {
			return new ProcessOption(temporary, groupLeader, chosenQ, waitTime);
		} else {
			return null;
		}
	}

	/**
	 * Takes the free service nearest by straight-line distance. Services 999999 or more away are
	 * never chosen.
	 */
	public boolean tryServiceAccept(OccAgent occ, QPath q) {
		QServicePoint chosenS = null;
		double chosenDist = 999999;
		for (QServicePoint service : d_services) {
			double thisDist = occ.getLoc().p.distance(service.getLocation().p);
			if (service.getServicingOcc() == null && thisDist < chosenDist && service.getLocation() != null) {
				chosenS = service;
				chosenDist = thisDist;
			}
		}
		if (chosenS != null) {
			//Set up service
			Stack<TriPoint> singleStack = new Stack<>();
			singleStack.add(chosenS.getLocation());
			d_occDestinations.put(occ, singleStack);
			// The path the occupant is on is kept as priorPath before the occupant leaves path
			// tracking.
			d_occServiceMap.put(occ, new OccServiceMapEntry(chosenS,d_occPathsMap.get(occ)));
			d_occPathsMap.remove(occ);
			// The service is marked not ready so update does not list it as open.
			chosenS.setReady(false);
			chosenS.setServicingOcc(occ);

			//If occ came from a queue, push into list of hot queues
			if(q!= null) d_hotPaths.add(q);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Re-enqueuing clears any leftover ready flag from an earlier discharge.
	 */
	protected void setEnqueued(OccAgent occ, QPath path) {
		d_occReady.remove(occ);
		d_occPathsMap.put(occ, path);
	}

	protected void setQPath(OccAgent occ, QPath path) {
		occ.getOcc().qpath = path;
	}

	/**
	 * Precondition: occ, or its group leader, is in the service map, and both its service and its
	 * prior path hold completion times for its id. Each group member is credited with the leader's
	 * time.
	 */
	protected void dischargeOccupant(OccAgent occ) {
		Function<OccAgent, Double> calculateOccCompletionTime = (agent) -> {
			//How long until this occupant completed their service
			Optional<ArrayList<Double>> serviceCompletionTimes = d_occServiceMap.get(agent).currentService.getOccupantCompletionTimes(agent.getId());
			assert serviceCompletionTimes.isPresent();
			double serviceTime = serviceCompletionTimes.get().getLast();
			//How long was spent traversing to that service
			Optional<ArrayList<Double>> pathCompletionTimes = d_occServiceMap.get(agent).priorPath.getOccupantCompletionTimes(agent.getId());
			assert pathCompletionTimes.isPresent();
			double pathTime = pathCompletionTimes.get().getLast();
			return serviceTime + pathTime;
		};

		BiConsumer<OccAgent,Double> addOccToCompletionMap = (agent,completionTime) -> {
			if (d_completedOccupants.containsKey(agent.getId())) {
				OccQueueStats old = d_completedOccupants.get((agent.getId()));
				// A repeat visit with 30 s stored and 50 s new gives count 2, cumulative 80 and
				// average 40.
				old.completionCount += 1;
				old.cumulativeTime += completionTime;
				old.avgTime = old.cumulativeTime / old.completionCount;
			} else {
				d_completedOccupants.put(agent.getId(), OccQueueStats.newCompleted(completionTime));
			}
		};

		occ.getGroup().ifPresentOrElse((group) -> {
			//Calculcate the completion times once for the entire group
			OccAgent groupLeader = getLeaderOfOcc(occ);
			double completionTime = calculateOccCompletionTime.apply(groupLeader);
			//Add each occupant to the completed occupant map, using the shared completion times
			group.getMembers().forEach((member) -> {
				addOccToCompletionMap.accept(member,completionTime);
			});
		}, () -> {
			//Calculate the completion time for just this occupant
			double completionTime = calculateOccCompletionTime.apply(occ);
			addOccToCompletionMap.accept(occ,completionTime);
		});

		Consumer<OccAgent> dischargeOcc = (o) -> {
			d_occReady.add(o);
			setQPath(o,null);
		};

		dischargeOcc.accept(occ);
		d_occDestinations.remove(occ);
		d_occServiceMap.remove(occ);
		d_idlingAgents.remove(occ);
		d_lastKnownSteeringDest.remove(occ);

		// Only the leader's own entries exist in the maps, so members just get their ready flag
		// and path reference cleared.
		if (occ.getGroup().isPresent()) {
			OccGroup group = occ.getGroup().get();
			for (OccAgent member : group.getMembers()) {
				if (member == occ) {
					continue;
				}
				dischargeOcc.accept(member);
			}
			d_groupLeaders.remove(group);
		}
	}

	/**
	 * Leader contenders are resolved first, so winners enter their path before the paths update.
	 * Open-service and swap checks use states after services and paths have updated.
	 */
	public void update(KB kb, double dt) {
		if (!d_unprocessedLeaderContenders.isEmpty()) {
			Map<OccGroup, List<Map.Entry<OccAgent, ProcessOption>>> groups =
					new LinkedIdentityHashMap<>();

			for (Map.Entry<OccAgent, ProcessOption> entry : d_unprocessedLeaderContenders.entrySet()) {
				// Contenders always have a group, because temporary options come only from the
				// group branch of processOccupant.
				groups.computeIfAbsent(entry.getKey().getGroup().get(), g -> new ArrayList<>()).add(entry);
			}

			for (Map.Entry<OccGroup, List<Map.Entry<OccAgent, ProcessOption>>> entry : groups.entrySet()) {
				List<Map.Entry<OccAgent, ProcessOption>> competitors = entry.getValue();
				Map.Entry<OccAgent, ProcessOption> winner;
				if (competitors.size() == 1) {
					winner = competitors.iterator().next();
				} else {

					// Lowest estimated wait wins, and ties go to the lower occupant id. With waits
					// 12.0 and 12.0 and ids 7 and 4, id 4 wins.
					winner = competitors.stream()
							.min((c1, c2) -> {
								int comp = Double.compare(c1.getValue().waitTime, c2.getValue().waitTime);
								if (comp != 0) {
									return comp;
								}
								return Integer.compare(c1.getKey().getOcc().id, c2.getKey().getOcc().id);
							}).get();
				}
				winner.getValue().chosenPath.addUnprocessedOccupant(winner.getKey());
				d_groupLeaders.put(entry.getKey(), winner.getKey());
			}

			d_unprocessedLeaderContenders.clear();
		}

		Set<OccAgent> travelingOccupants = new LinkedIdentityHashSet<>();
		Set<QServicePoint> openServices = new LinkedIdentityHashSet<>();

		// Stays true only when every path is empty after its update.
		boolean checkCloserEmpties = true;

		for (QServicePoint sp : d_services) {
			sp.update(kb, dt);
		}

		for (QPath olq : d_paths) {
			olq.update(kb);
			if (olq.getEnqueuedOccCount() != 0) {
				checkCloserEmpties = false;
			}
		}

		for (QServicePoint sp : d_services) {
			// Traveling means assigned to a service but not yet being served. Open means
			// unassigned, ready and not serving.
			if (sp.getServicingOcc() != null && !sp.getIsOccupantServicing()) {
				travelingOccupants.add(sp.getServicingOcc());
			} else if (sp.getServicingOcc() == null && sp.isReady() && !sp.getIsOccupantServicing()) {
				openServices.add(sp);
			}
		}

		checkNearbyOpenService(travelingOccupants, openServices, checkCloserEmpties);
		checkServiceSwaps(travelingOccupants);
		checkOccupantsStuck(kb, dt);

		for (QPath olq : d_hotPaths) {
			d_paths.remove(olq);
			d_paths.add(olq);
		}
		d_hotPaths.clear();
		updateSteeringTracker(kb);
	}

	/**
	 * Runs only when all paths are empty. Per open service, the last traveling occupant in
	 * iteration order that qualifies is moved. For example, 4 from the open service, 8 from its
	 * own and a limit of 10 qualifies.
	 */
	private void checkNearbyOpenService(Set<OccAgent> travelingOccupants, Set<QServicePoint> openServices,
										boolean checkCloserEmpties) {
		if (!checkCloserEmpties || travelingOccupants.size() <= 0 || openServices.size() <= 0) {
			return;
		}

		for (QServicePoint sp : openServices) {

			OccAgent closestOcc = null;

			for (OccAgent occ : travelingOccupants) {
				double distToOpen = occ.getLoc().p.distance(sp.getLocation().p);
				double distToIncumbent = occ.getLoc().p.distance(d_occServiceMap.get(occ).currentService.getLocation().p);
				if (distToOpen < distToIncumbent && distToOpen < d_serviceCommitmentDist) {
					closestOcc = occ;
				}
			}

			//Only the first matched open service is reassigned per update
			if (closestOcc != null) {
				QServicePoint occS = d_occServiceMap.get(closestOcc).currentService;
				// The old service becomes ready and unassigned again, so it can show up as open
				// next update.
				occS.setReady(true);
				occS.setServicingOcc(null);

				sp.setServicingOcc(closestOcc);
				sp.setReady(false);

				d_occServiceMap.put(closestOcc, new OccServiceMapEntry(sp,d_occServiceMap.get(closestOcc).priorPath));

				Stack<TriPoint> dest = new Stack<>();
				dest.add(sp.getLocation());
				d_occDestinations.put(closestOcc, dest);
				break;
			}
		}
	}

	/**
	 * Two traveling occupants swap services when each is closer to the other's service. For
	 * example, occ1 is 5 from its own and 2 from occ2's, and occ2 is 6 from its own and 3 from
	 * occ1's.
	 */
	private void checkServiceSwaps(Set<OccAgent> travelingOccupants) {
		if (travelingOccupants.size() > 1) {
			for (OccAgent occ1 : travelingOccupants) {
				OccAgent closest = occ1;
				//Since get the values will be useful knowledge in multiple cases, might as well
				double dist_occ1ToOcc1Dest = occ1.getLoc().p.distance(d_occServiceMap.get(occ1).currentService.getLocation().p);

				for (OccAgent occ2 : travelingOccupants) {
					if (occ1 == occ2) {
						continue;
					}

					double dist_occ1ToOcc2Dest = occ1.getLoc().p.distance(d_occServiceMap.get(occ2).currentService.getLocation().p);
					double dist_occ2ToOcc1Dest = occ2.getLoc().p.distance(d_occServiceMap.get(occ1).currentService.getLocation().p);
					double dist_occ2ToOcc2Dest = occ2.getLoc().p.distance(d_occServiceMap.get(occ2).currentService.getLocation().p);

					if (dist_occ1ToOcc2Dest < dist_occ1ToOcc1Dest && dist_occ2ToOcc1Dest < dist_occ2ToOcc2Dest) {
						closest = occ2;
						// Any later partner must beat this improved distance to replace the
						// current choice.
						dist_occ1ToOcc1Dest = dist_occ1ToOcc2Dest;	//needed for additional comparisons
					}
				}

				if (closest != occ1) {
					QServicePoint occS = d_occServiceMap.get(occ1).currentService;
					QServicePoint otherS = d_occServiceMap.get(closest).currentService;

					// Ready flags stay unchanged because both services remain assigned.
					otherS.setServicingOcc(occ1);
					d_occServiceMap.put(occ1, new OccServiceMapEntry(otherS,d_occServiceMap.get(occ1).priorPath));

					occS.setServicingOcc(closest);
					d_occServiceMap.put(closest, new OccServiceMapEntry(occS,d_occServiceMap.get(closest).priorPath));

					Stack<TriPoint> dest = new Stack<>();
					dest.add(otherS.getLocation());
					d_occDestinations.put(occ1, dest);

					Stack<TriPoint> otherDest = new Stack<>();
					otherDest.add(occS.getLocation());
					d_occDestinations.put(closest, otherDest);
				}
			}
		}
	}

	private void updateSteeringTracker(KB kb) {
		d_needsNewSteering.clear();

		for (OccAgent occ : d_occDestinations.keySet()) {
			if (checkNeedsSteeringUpdate(kb, occ)) {
				d_needsNewSteering.add(occ);
			}
		}

		for (OccAgent occ : d_occPathsMap.keySet()) {
			if (checkNeedsSteeringUpdate(kb, occ)) {
				d_needsNewSteering.add(occ);
			}
		}
	}

	/**
	 * A change of destination is detected by reference, not by position. Arrival then advances the
	 * target, or marks the occupant idle once: true the first time, false afterwards. Leaving the
	 * arrival zone while idle clears the idle mark and asks for new steering.
	 */
	private boolean checkNeedsSteeringUpdate(KB kb, OccAgent occ) {
		OccAgent leader = getLeaderOfOcc(occ);
		TriPoint destination = getOccupantTriPoint(occ, leader);
		TriPoint lastKnownSteeringDest = d_lastKnownSteeringDest.get(occ);

		if (destination == null) {
			return false;
		} else if (lastKnownSteeringDest != destination) {
			d_lastKnownSteeringDest.put(occ, destination);
			return true;
		}

		double checkDist = getEndPointRadius(occ);
		TriPoint fpCheckLoc = getFollowPathCheckLoc(occ);
		if (leader != null && occ != leader) {
			// Non-leader group members get twice the radius, so 0.5 becomes 1.0.
			checkDist *= 2;
		}
		double dist = occ.getLoc().p.distance(lastKnownSteeringDest.p);
		boolean arrived = false;
		if (fpCheckLoc != null) {
			//Provide a tighter bound on the proximity to the end point
			arrived = dist < 0.7 && occ.getLoc().p.distance(fpCheckLoc.p) < checkDist;
		} else {
			arrived = dist < checkDist;
		}
		// Arrival also needs an unobstructed straight line to the target.
		arrived = arrived && !kb.getMesh().isPathObstructed(occ.getLoc(), lastKnownSteeringDest,
				0, EdgeFilters.acceptAll());

		if (arrived) {
			if (tryIncrementOccTriPoint(kb, occ)) {
				if (isOccupantIdling(occ)) {
					d_idlingAgents.remove(occ);
				}
				return true;
			} else if (isOccupantIdling(occ)) {
				return false;
			} else {
				d_idlingAgents.add(occ);
				return true;
			}
		} else if (isOccupantIdling(occ)) {
			d_idlingAgents.remove(occ);
			return true;
		}
		return false;
	}

	public TriPoint getLastKnownSteeringDest(OccAgent occ, OccAgent leader) {
		if (leader != null) {
			occ = leader;
		}
		return d_lastKnownSteeringDest.get(occ);
	}

	public boolean isOccupantIdling(OccAgent occ) {
		return d_idlingAgents.contains(occ);
	}

	public boolean shouldOccupantUpdateSteering(OccAgent occ, OccAgent leader) {
		if (leader != null) {
			occ = leader;
		}
		return d_needsNewSteering.contains(occ);
	}


	public void addUnprocessedOccupant(OccAgent occ, ProcessOption choice) {
		// Members following a leader are not queued themselves. This also skips pathless options,
		// which always name another occupant as leader.
		if (choice.leader != null && choice.leader != occ) {
			return;
		}

		if (d_occPathsMap.containsKey(occ)) {
			return;
		}

		if (choice.temporary) {
			synchronized (d_unprocessedLeaderContenders) {
				d_unprocessedLeaderContenders.put(occ, choice);
			}
		} else {
			choice.chosenPath.addUnprocessedOccupant(occ);
		}
	}

	/**
	 * Only path membership and the steering target are cleared. Service assignment and destination
	 * stacks stay.
	 */
	public void markRemoveOccupant(OccAgent occ) {
		if (d_occPathsMap.containsKey(occ)){
			//If on path, call markRemoveOcc on that path
			d_occPathsMap.get(occ).markRemoveOccupant(occ);
			d_occPathsMap.remove(occ);
		}

		if(d_lastKnownSteeringDest.containsKey(occ)){
			d_lastKnownSteeringDest.remove(occ);
		}
	}

	public boolean isOccupantServicing(OccAgent agent) {
		return d_occServiceMap.containsKey(agent);
	}

	public boolean canInterruptOccupant(OccAgent agent) {
		//The base queue can interrupt an agent if they are not servicing
		return !isOccupantServicing(agent) && d_occPathsMap.containsKey(agent);
	}

}
