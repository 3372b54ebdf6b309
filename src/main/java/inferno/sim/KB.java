package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Mesh;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.IGoal;
import inferno.elevator.ElevatorModel;
import inferno.io.fdsout.KbLink;
import inferno.sim.occsource.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * The knowledge base: everything a simulation knows and changes (mesh, components, occupants and
 * agents, behaviors, queues, triggers, tags, timed events, outputs) and the stepping of all of it
 * by one time step.
 */
public class KB implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(KB.class.getName());

	/** A timed event, in time order, then in the order added. */
	private static class Event implements Serializable, Comparable<Event> {
		private static final long serialVersionUID = 1L;
		final double t;
		final long seq;
		final EngineOp op;

		Event(double t, long seq, EngineOp op) {
			this.t = t;
			this.seq = seq;
			this.op = op;
		}

		@Override
		public int compareTo(Event o) {
			int c = Double.compare(t, o.t);
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}

	private final Param d_params;
	private Mesh d_mesh;
	private double d_time;
	private double d_dt;

	private final List<ANode> d_nodes = new ArrayList<>();
	private final List<Occupant> d_occs = new ArrayList<>();
	private final List<OccAgent> d_allAgents = new ArrayList<>();
	private final List<OccAgent> d_agents = new ArrayList<>();
	private final Map<Integer, OccAgent> d_agentsById = new HashMap<>();
	private int d_nextOccId;

	private final List<Tag> d_tags = new ArrayList<>();
	private final Map<PredefTag, Tag> d_predefTags = new EnumMap<>(PredefTag.class);

	private final List<QBaseQueue> d_baseQueues = new ArrayList<>();
	private final List<QMetaQueue> d_metaQueues = new ArrayList<>();

	private final List<AttractorSim> d_rootAttractors = new ArrayList<>();
	private final List<AttractorSim> d_activeAttractors = new ArrayList<>();
	private final OccTarget.Targets d_occTargets = new OccTarget.Targets();
	private final List<OccSource> d_occSources = new ArrayList<>();
	private final List<OccGroup> d_groups = new ArrayList<>();
	private List<OccGroupType> d_groupTypes = new ArrayList<>();
	private Collection<AssistedEvacTeam> d_aeTeams = new ArrayList<>();
	private final List<Camera> d_cameras = new ArrayList<>();
	private final List<Blockage> d_blockages = new ArrayList<>();
	private final List<AnimatedGeom> d_animatedGeoms = new ArrayList<>();
	private final ElevatorModel d_elevators = new ElevatorModel();
	private final PriorityQueue<Event> d_events = new PriorityQueue<>();
	private long d_eventSeq;

	private final OccStats d_occStats = new OccStats();
	private final OccEnvData d_occEnvData = new OccEnvData();
	private transient KbLink d_fdsData;
	private boolean d_initialized;
	private Output d_output;

	private transient ExecutorService d_threadPool;
	private transient Map<Long, List<OccAgent>> d_grid;

	public KB(Param params) {
		d_params = params;
		d_dt = params.dt_init;
		for (PredefTag pt : PredefTag.values()) {
			Tag tag = new Tag(pt.name, pt.desc, EnumSet.of(Tag.Options.PREDEFINED));
			d_predefTags.put(pt, tag);
			d_tags.add(tag);
		}
	}

	// ---- core ----

	public Param getParams() {
		return d_params;
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	public void setMesh(Mesh mesh) {
		d_mesh = mesh;
	}

	public double getCurrentSimTime() {
		return d_time;
	}

	public double getDt() {
		return d_dt;
	}

	/** A random source for the occupant that changes with the simulation time (same seed, same draws). */
	public Random getTimeBasedRandom(Occupant occ, long salt) {
		long seed = occ.rseed * 0x9E3779B97F4A7C15L + salt;
		seed ^= Double.doubleToLongBits(d_time) * 0xC2B2AE3D27D4EB4FL;
		return new Random(seed);
	}

	public synchronized ExecutorService getThreadPool() {
		if (d_threadPool == null)
			d_threadPool = Executors.newFixedThreadPool(Engine.getNumProcThreads(), r -> {
				Thread t = new Thread(r, "inferno-worker");
				t.setDaemon(true);
				return t;
			});
		return d_threadPool;
	}

	Output getOutput() {
		return d_output;
	}

	void setOutput(Output output) {
		d_output = output;
	}

	// ---- components ----

	public void addNode(ANode node) {
		d_nodes.add(node);
	}

	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		List<ANode> doors = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.isDoor())
				doors.add(n);
		return doors;
	}

	/** Doors that limit their flow (occupants queue at them). */
	public List<ANode> getQueuingDoors() {
		List<ANode> doors = new ArrayList<>();
		for (ANode n : d_nodes)
			if (isQueueingDoor(n))
				doors.add(n);
		return doors;
	}

	public boolean hasQueueingDoors() {
		return d_nodes.stream().anyMatch(this::isQueueingDoor);
	}

	public boolean isQueueingDoor(ANode node) {
		return node.doorQueue != null && node.doorQueue.isQueueing();
	}

	public ElevatorModel getElevatorModel() {
		return d_elevators;
	}

	public void addCamera(Camera camera) {
		d_cameras.add(camera);
	}

	public void addBlockage(Blockage b) {
		d_blockages.add(b);
	}

	public List<Blockage> getBlockages() {
		return d_blockages;
	}

	public void addAnimatedGeom(AnimatedGeom g) {
		d_animatedGeoms.add(g);
	}

	/** Finds, for each occupant radius, the edges too narrow for it (radii within tol share a result). */
	public void trimMeshes(double tol, List<Double> radii) {
		if (d_mesh != null)
			d_mesh.trim(tol, radii);
	}

	public void addEvent(double t, EngineOp op) {
		d_events.add(new Event(t, d_eventSeq++, op));
	}

	// ---- occupants ----

	int nextOccId() {
		return d_nextOccId++;
	}

	/** Adds an occupant; it becomes an agent when the knowledge base is initialized, or at once after that. */
	public void addOccupant(Occupant occ) {
		d_occs.add(occ);
		if (d_initialized)
			addAgent(occ);
	}

	private OccAgent addAgent(Occupant occ) {
		OccAgent agent = new OccAgent(occ);
		d_allAgents.add(agent);
		d_agents.add(agent);
		d_agentsById.put(occ.id, agent);
		occ.tStarted = d_time;
		occ.curNode = null;
		if (occ.tri != null)
			agent.teleport(this, agent.getLoc());
		for (Tag tag : occ.initialTags)
			tag.tag(d_time, agent);
		if (occ.occupantGroup != null)
			occ.occupantGroup.addAgent(agent);
		d_occEnvData.addOccupant(occ, d_time);
		return agent;
	}

	public List<Occupant> getOccs() {
		return d_occs;
	}

	public OccAgent getAgent(int id) {
		return d_agentsById.get(id);
	}

	/** The agents still in the simulation. */
	public List<OccAgent> getAgents() {
		return d_agents;
	}

	public List<OccAgent> getActiveAgents() {
		return d_agents;
	}

	public List<OccAgent> getAllAgentsEver() {
		return d_allAgents;
	}

	/** The id of the first occupant whose profile or behavior is the given one. */
	public int idOfFirstOccUsing(Object profileOrBehavior) {
		for (Occupant o : d_occs)
			if (o.parentProfile == profileOrBehavior || o.behavior == profileOrBehavior)
				return o.id;
		return Integer.MAX_VALUE;
	}

	/** The agents whose bounds pass the test and the filter (only those still in the simulation, if active). */
	public List<OccAgent> findOccs(ITest<AABox> test, Predicate<? super OccAgent> filter, boolean active) {
		List<OccAgent> result = new ArrayList<>();
		for (OccAgent a : active ? d_agents : d_allAgents) {
			Point3d p = a.getPos();
			double r = a.getOcc().bodyShape.getRadius();
			AABox box = new AABox(p.x - r, p.y - r, p.z, p.x + r, p.y + r, p.z + a.getOcc().bodyShape.getHeight());
			if (test.test(box) && filter.test(a))
				result.add(a);
		}
		return result;
	}

	/** Agents that may stand within the distance of the point (from a grid of this step). */
	List<OccAgent> getNeighbors(Point3d p, double dist) {
		List<OccAgent> result = new ArrayList<>();
		if (d_grid == null)
			return result;
		long i0 = (long)Math.floor((p.x - dist) / GRID), i1 = (long)Math.floor((p.x + dist) / GRID);
		long j0 = (long)Math.floor((p.y - dist) / GRID), j1 = (long)Math.floor((p.y + dist) / GRID);
		for (long i = i0; i <= i1; i++)
			for (long j = j0; j <= j1; j++) {
				List<OccAgent> l = d_grid.get((i << 32) ^ (j & 0xffffffffL));
				if (l != null)
					result.addAll(l);
			}
		return result;
	}

	private static final double GRID = 1.0;

	private void buildGrid() {
		d_grid = new HashMap<>();
		for (OccAgent a : d_agents) {
			Point3d p = a.getPos();
			long i = (long)Math.floor(p.x / GRID), j = (long)Math.floor(p.y / GRID);
			d_grid.computeIfAbsent((i << 32) ^ (j & 0xffffffffL), k -> new ArrayList<>()).add(a);
		}
	}

	/** The occupant's behavior ended: it stays where it is, no longer active. */
	public void finishAgent(OccAgent agent) {
		agent.getOcc().setDone(d_time);
		release(agent);
	}

	/** Takes the occupant out of the simulation. */
	public void removeAgent(OccAgent agent) {
		if (agent.isDone())
			return;
		getPredefTag(PredefTag.REMOVED).tag(d_time, agent);
		finishAgent(agent);
		agent.getOcc().curNode = null;
	}

	/** The occupant left the model through the exit door (at the end of the current step). */
	public void exitAgent(OccAgent agent, ANode door) {
		double t = d_time + d_dt;
		getPredefTag(PredefTag.EXITED).tag(t, agent);
		ANode room = agent.getOcc().curNode;
		if (room != null) {
			room.recordLeave(agent, t);
			room.recordExit();
			for (Tag tag : room.getOccTags())
				tag.untag(t, agent);
		}
		if (door != null)
			door.recordExit();
		agent.getOcc().curNode = null;
		agent.getOcc().setDone(t);
		release(agent);
	}

	private void release(OccAgent agent) {
		d_occTargets.release(agent);
		agent.detachAssistant();
		if (agent.getClient() != null)
			agent.getClient().detachAssistant();
		for (ANode n : d_nodes)
			if (n.doorQueue != null)
				n.doorQueue.release(agent);
		for (QBaseQueue q : d_baseQueues)
			q.markRemoveOccupant(agent);
		for (var e : d_elevators.getElevators())
			e.cancel(agent);
	}

	// ---- groups, teams, sources ----

	public void addOccupantGroups(Collection<OccGroup> groups) {
		d_groups.addAll(groups);
	}

	public void setOccupantGroupTypes(List<OccGroupType> types) {
		d_groupTypes = types;
	}

	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> teams) {
		d_aeTeams = new ArrayList<>(teams);
	}

	public void addOccSource(OccSource source) {
		d_occSources.add(source);
	}

	public boolean checkOccSourcesFinished() {
		for (OccSource s : d_occSources)
			if (!s.isFinished(this))
				return false;
		return true;
	}

	// ---- tags ----

	public List<Tag> getTags() {
		return d_tags;
	}

	public void addTags(Collection<Tag> tags) {
		for (Tag t : tags)
			if (!d_tags.contains(t))
				d_tags.add(t);
	}

	public Tag getPredefTag(PredefTag tag) {
		return d_predefTags.get(tag);
	}

	/** The tags that mark an occupant as having completed its evacuation. */
	public Collection<Tag> getCompletionTags() {
		List<Tag> result = new ArrayList<>();
		for (PredefTag pt : PredefTag.values())
			if (pt.isCompletion())
				result.add(getPredefTag(pt));
		return result;
	}

	/** The first time the agent got one of the tags, NaN if it never did. */
	public double getTagTime(OccAgent agent, Collection<Tag> tags) {
		double t = Double.NaN;
		for (Tag tag : tags) {
			double tt = tag.getInfo(agent).tLastTagged;
			if (Double.isFinite(tt) && !(tt >= t))
				t = tt;
		}
		return t;
	}

	/** Agents that completed their evacuation, with the time they did. */
	public Collection<Pair<OccAgent, Double>> getCompletedOccs() {
		Collection<Tag> tags = getCompletionTags();
		List<Pair<OccAgent, Double>> result = new ArrayList<>();
		for (OccAgent a : d_allAgents) {
			double t = getTagTime(a, tags);
			if (!Double.isNaN(t))
				result.add(new Pair<>(a, t));
		}
		return result;
	}

	/** Tags that components put on the occupants in them. */
	public Set<Tag> getNodeOccTags() {
		Set<Tag> tags = new LinkedIdentityHashSet<>();
		for (ANode n : d_nodes)
			tags.addAll(n.getOccTags());
		return tags;
	}

	/** Tags that the behaviors of triggers may put on occupants. */
	public Set<Tag> getAttractorOccTags() {
		Set<Tag> tags = new LinkedIdentityHashSet<>();
		for (AttractorSim a : d_rootAttractors)
			if (a.props.behavior != null)
				for (IGoal g : a.props.behavior.deepFlatten(IGoal.class))
					g.getTagRefs(tags::add);
		return tags;
	}

	// ---- queues ----

	public void addBaseQueue(QBaseQueue q) {
		d_baseQueues.add(q);
	}

	public void addMetaQueue(QMetaQueue q) {
		d_metaQueues.add(q);
	}

	public List<QBaseQueue> getBaseQueues() {
		return d_baseQueues;
	}

	/** Every queue reported in the outputs: the queue groups and the queues (not the phantom groups of actions). */
	public ArrayList<QMetaQueue> getNonPhantomRecursiveQueueList() {
		ArrayList<QMetaQueue> result = new ArrayList<>();
		for (QMetaQueue q : d_metaQueues)
			if (!q.isPhantom())
				result.add(q);
		result.addAll(d_baseQueues);
		return result;
	}

	public Optional<QBaseQueue> getOccQueue(OccAgent agent) {
		for (QBaseQueue q : d_baseQueues)
			if (q.containsOcc(agent))
				return Optional.of(q);
		return Optional.empty();
	}

	// ---- triggers and targets ----

	/** Adds a trigger of the model; placed triggers are active from the start. */
	public void addAttractor(AttractorSim attr) {
		d_rootAttractors.add(attr);
		if (attr.props.type == AttractorSim.PlaceType.PLACED)
			d_activeAttractors.add(attr);
	}

	public List<AttractorSim> getRootAttractors() {
		return d_rootAttractors;
	}

	public List<AttractorSim> getActiveAttractors() {
		return d_activeAttractors;
	}

	public boolean isAttractorActive(AttractorSim attr) {
		return d_activeAttractors.contains(attr);
	}

	public void addActiveAttractor(AttractorSim attr) {
		if (!d_activeAttractors.contains(attr)) {
			attr.setCreationTime(d_time);
			d_activeAttractors.add(attr);
		}
	}

	/** Takes the trigger out, with the instances made from it. */
	public void removeActiveAttractor(AttractorSim attr) {
		d_activeAttractors.removeIf(a -> a == attr || a.template == attr);
	}

	public OccTarget.Targets getOccTargets() {
		return d_occTargets;
	}

	public List<OccTarget> getAllOccTargets() {
		return d_occTargets.getAll();
	}

	// ---- statistics and outside data ----

	public OccStats getOccStats() {
		return d_occStats;
	}

	public OccEnvData getOccEnvData() {
		return d_occEnvData;
	}

	/** The fire simulation results the occupants are exposed to, or null. */
	public KbLink getFdsOutputData() {
		if (d_fdsData == null && d_params.smvDataEnable && d_params.smvDataFilePath != null) {
			try {
				d_fdsData = new KbLink(d_params);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Could not read the fire simulation results: " + e.getMessage(), e);
				d_params.smvDataEnable = false;
			}
		}
		return d_fdsData;
	}

	// ---- running ----

	/** Makes the agents of the occupants and readies the simulation to run. */
	public void init(ITaskProgress progress) {
		if (d_initialized)
			return;
		progress.setMessage("Initializing simulation");
		d_initialized = true;
		d_elevators.init(this);
		for (Occupant occ : d_occs)
			addAgent(occ);
		d_occEnvData.init(this);
		countOccupants();
	}

	public boolean isInitialized() {
		return d_initialized;
	}

	/** Whether every occupant is done (or waits until the end) and no source will add more. */
	public boolean isEvacuationDone() {
		for (OccAgent a : d_agents)
			if (!a.isDone() && !a.isWaitingUntilEnd())
				return false;
		return checkOccSourcesFinished();
	}

	private void countOccupants() {
		Map<ANode, Integer> counts = new HashMap<>();
		for (OccAgent a : d_allAgents)
			if (a.getOcc().curNode != null)
				counts.merge(a.getOcc().curNode, 1, Integer::sum);
		for (ANode n : d_nodes)
			if (!n.isDoor())
				n.setNumOccupants(counts.getOrDefault(n, 0));
	}

	/** Advances the simulation by one time step. */
	void step(double dt) {
		d_dt = dt;
		while (!d_events.isEmpty() && d_events.peek().t <= d_time + 1e-9)
			d_events.poll().op.apply(this);
		for (OccSource s : d_occSources)
			s.update(this, dt);
		countOccupants();
		buildGrid();
		d_elevators.update(this, dt);
		for (OccAgent a : new ArrayList<>(d_agents))
			a.step(this, dt);
		d_agents.removeIf(OccAgent::isDone);
		countOccupants();
		for (QBaseQueue q : d_baseQueues)
			q.update(this, dt);
		for (ANode n : d_nodes)
			if (n.doorQueue != null)
				n.doorQueue.update(this, 5.0);
		updateQueueStats(dt);
		if (getFdsOutputData() != null)
			d_occEnvData.update(this, d_time, d_params.smvFDSTimeOffset);
		d_time += dt;
	}

	private void updateQueueStats(double dt) {
		for (QBaseQueue q : d_baseQueues)
			for (OccAgent a : d_agents) {
				if (!q.containsOcc(a))
					continue;
				OccStats.PerAgentData s = a.getStats();
				s.baseQueueTime.merge(q, dt, Double::sum);
				for (QMetaQueue m = q.getParent(); m != null; m = m.getParent())
					s.metaQueueTime.merge(m, dt, Double::sum);
				Optional<QServicePoint> sp = q.getOccService(a);
				if (sp.isPresent())
					s.serviceTime.merge(sp.get(), dt, Double::sum);
				Optional<QPath> path = q.getOccPath(a);
				if (path.isPresent())
					s.pathTime.merge(path.get(), dt, Double::sum);
			}
	}

	/** Makes a new occupant (its id from the knowledge base) for an adder or source. */
	public Occupant newOccupant() {
		Occupant occ = new Occupant();
		occ.id = nextOccId();
		return occ;
	}
}
