package inferno.sim;

import common.data.EscalatorPreference;
import common.geom.Trig;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Mesh;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.seekarea.ISeekArea;
import inferno.elevator.Elevator;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.OccTargetSteeringBehavior;
import inferno.sim.steering.Shortest;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An occupant taking part in the simulation: it carries out its behavior's goals one after the
 * other, walks the shortest path to where its steering leads at the speed its profile, the
 * terrain and the crowd allow, asks doors to let it through, keeps clear of other occupants, and
 * records its statistics.
 */
public class OccAgent implements ITpSource, Serializable {
	private static final long serialVersionUID = 1L;

	public static enum PathFilterType { POINT_TO_POINT }

	/** How an occupant turns to a direction: a forced direction (a moving vehicle faces its motion), or the angle and rate. */
	public static record TurnInfo(Vector3d forcedOrient, double angle, double turningRate) implements Serializable {
	}

	/** How fast occupants turn (rad/s). */
	private static final double TURNING_RATE = Math.PI;
	/** Speed factor on stairs when the profile gives no stair speed. */
	private static final double DEFAULT_STAIR_FACTOR = 0.5;
	/** How far ahead of a door occupants ask to pass it, beyond their radius. */
	static final double DOOR_REQUEST_DIST = 1.0;
	/** A corner of the path closer than this counts as passed. */
	private static final double WAYPOINT_TOL = 0.1;
	/** Seconds over which its speed is averaged to tell whether it is slow (the program's default Congestion Averaging Time). */
	private static final double SLOW_AVERAGING_TIME = 10.0;
	/** How far a member following its group's leader keeps behind it, beyond their bodies or its social distance from it. */
	private static final double FOLLOW_GAP = 0.5;

	/** The occupant's behavior as it is carried out, with the triggers that interrupt it. */
	public static class AiCore implements Serializable {
		private static final long serialVersionUID = 1L;

		private BehaviorSim d_behavior;
		private int d_goalIx;
		private IGoalInstance d_current;
		private ISteeringBehavior d_steering;
		private ISeekArea d_area;
		private AttractorSim d_attractor;
		/** Behaviors put aside for a trigger or a Change Behavior: the behavior, the goal to restart and the trigger. */
		private final Deque<Object[]> d_stack = new ArrayDeque<>();
		/** Triggers the occupant knows of: when it first became aware, how often, and when it decides. */
		private final Map<AttractorSim, double[]> d_awareness = new IdentityHashMap<>();

		AiCore(BehaviorSim behavior) {
			d_behavior = behavior;
		}

		public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
			return Optional.ofNullable(d_attractor);
		}

		public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
			if (d_steering instanceof OccTargetSteeringBehavior s && s.getCurrentTarget() != null)
				return Optional.of(s.getCurrentTarget());
			for (OccTarget t : kb.getOccTargets().getAll())
				if (kb.getOccTargets().getHolder(t) == agent)
					return Optional.of(t);
			return Optional.empty();
		}

		public IGoalInstance getCurrent() {
			return d_current;
		}

		public ISteeringBehavior getSteering() {
			return d_steering;
		}

		private void endCurrent(KB kb, OccAgent agent) {
			if (d_current instanceof ISeekGoalInstance s)
				s.interrupt(kb, agent);
			d_current = null;
			d_steering = null;
		}

		/**
		 * Starts the behavior at its first goal, leaving the current goal; the occupant resumes after
		 * the goal that made the change once the behavior's goals are done (Resume Prior).
		 */
		public void setBehavior(KB kb, OccAgent agent, BehaviorSim behavior) {
			endCurrent(kb, agent);
			d_stack.push(new Object[] { d_behavior, d_goalIx + 1, d_attractor });
			d_behavior = behavior;
			// the goal index is advanced past the goal that made the change
			d_goalIx = -1;
		}

		/** Interrupts the behavior to follow the trigger's, then resumes the interrupted goal. */
		void takeAttractor(KB kb, OccAgent agent, AttractorSim attr) {
			endCurrent(kb, agent);
			d_stack.push(new Object[] { d_behavior, d_goalIx, d_attractor });
			d_attractor = attr;
			d_behavior = attr.props.behavior;
			d_goalIx = 0;
		}

		/** Runs the behavior's goals until one takes time. */
		void update(KB kb, OccAgent agent) {
			// A trigger taken out of the simulation is given up unless its behavior must be completed
			if (d_attractor != null && !kb.isAttractorActive(d_attractor) && !d_attractor.props.requiresCompletion) {
				endCurrent(kb, agent);
				d_goalIx = Integer.MAX_VALUE;
			}
			for (int guard = 0; guard < 1000 && !agent.isDone(); guard++) {
				if (d_current == null) {
					List<IGoal> goals = d_behavior != null ? d_behavior.getGoals() : List.of();
					if (d_goalIx >= goals.size()) {
						if (!d_stack.isEmpty()) {
							Object[] frame = d_stack.pop();
							d_behavior = (BehaviorSim)frame[0];
							d_goalIx = (Integer)frame[1];
							d_attractor = (AttractorSim)frame[2];
							continue;
						}
						kb.finishAgent(agent);
						return;
					}
					IGoal goal = goals.get(d_goalIx);
					d_current = goal.begin(kb, agent);
					if (d_current == null) {
						d_goalIx++;
						continue;
					}
					if (d_current instanceof ISeekGoalInstance s) {
						if (d_area != null) {
							d_area.leave(kb, agent);
							d_area = null;
						}
						d_steering = s.generateSteeringBehavior(kb, agent);
					}
				}
				if (d_current instanceof ISeekGoalInstance s) {
					ISeekArea a = s.update(kb, agent);
					if (a != null)
						d_area = a;
				}
				if (!d_current.isReached(kb, agent))
					return;
				if (d_current instanceof ISeekGoalInstance s) {
					ISeekArea a = s.end(kb, agent);
					if (a != null)
						d_area = a;
				}
				d_current = null;
				d_steering = null;
				d_goalIx++;
			}
		}

		/** Looks at the active triggers and takes one the occupant is aware of, when the dice say so. */
		void updateAttractors(KB kb, OccAgent agent) {
			double t = kb.getCurrentSimTime();
			for (AttractorSim attr : kb.getActiveAttractors()) {
				AttractorSim.Props props = attr.props;
				int rank = d_attractor != null ? d_attractor.props.rank : Integer.MIN_VALUE;
				if (attr == d_attractor || props.rank <= rank && d_attractor != null)
					continue;
				Occupant occ = agent.getOcc();
				if (props.occFilter != null && !props.occFilter.test(occ)
						|| occ.attractorRestrictions != null && !occ.attractorRestrictions.test(attr.template != null ? attr.template : attr))
					continue;
				double[] aw = d_awareness.get(attr);
				if (attr.canSee(kb, agent)) {
					if (aw == null || Double.isNaN(aw[0])) {
						if (aw == null)
							d_awareness.put(attr, aw = new double[] { t, 0, Double.NaN });
						aw[0] = t;
						aw[1]++;
					}
				} else if (aw != null && !props.rememberOutsideAwareness) {
					aw[0] = Double.NaN;
				}
				if (aw == null || Double.isNaN(aw[0]) && !props.rememberOutsideAwareness || aw[1] < props.awarenessCount
						|| t - (Double.isNaN(aw[0]) ? t : aw[0]) < props.awarenessTime)
					continue;
				if (Double.isNaN(aw[2]))
					aw[2] = t + props.decisionTime.getDelay(kb, agent);
				if (t < aw[2] || aw[2] == Double.NEGATIVE_INFINITY)
					continue;
				// decided once; the same trigger is not considered again
				aw[2] = Double.NEGATIVE_INFINITY;
				// a waiting occupant takes its susceptibility while waiting
				double chance = attr.getInfluence(t)
						* (props.ignoreOccSusc ? 1 : agent.isWaiting(kb) ? occ.attractorSusceptibilityIdle : occ.attractorSusceptibility);
				if (kb.getTimeBasedRandom(occ, 0x27d4eb2dL ^ attr.getId()).nextDouble() >= chance)
					continue;
				if (d_current != null && !d_current.canInterrupt(kb, agent))
					continue;
				takeAttractor(kb, agent, attr);
				return;
			}
		}
	}

	private final Occupant d_occ;
	private final AiCore d_ai;
	private final OccStats.PerAgentData d_stats = new OccStats.PerAgentData();
	private boolean d_waitingUntilEnd;
	private OccAgent d_assistant;
	private OccAgent d_client;
	/** Whether its assistant has come to its place (attachedPosition), from where they move together. */
	private boolean d_assistantPlaced;
	private AssistedEvacTeam d_assistTeam;
	private Elevator d_elevatorInUse;
	private ITargetPtSupplier d_lookAt;
	private ITpSource d_lookTarget;
	private double d_tLookSearch = Double.NEGATIVE_INFINITY;

	// movement
	private PathGen.IPathGoal d_pathGoal;
	private List<TriPoint> d_path;
	private List<WingedEdge> d_pathEdges;
	private int d_pathIx;
	private double d_tPlanned = Double.NEGATIVE_INFINITY;
	private boolean d_pathFailed;
	private final Vector3d d_vel = new Vector3d();
	private double d_avgSpeed;
	/** How far it had walked at the ends of its last steps (time, distance), back over the congestion averaging time. */
	private final Deque<double[]> d_walked = new ArrayDeque<>();
	/** When it last set off from rest: at its start, or after a wait. */
	private double d_tSetOff;
	private double d_slowTime;
	/** When it began to wait for its group (NaN: it doesn't). */
	private double d_tGroupWait = Double.NaN;
	/**
	 * Whether it keeps its personal distance from others: always with forced separation, else while
	 * it queues at a door or the density slows it.
	 */
	private boolean d_spaced;
	/** Until when it is raised above those in its way, for making no progress. */
	private double d_tPersist = Double.NEGATIVE_INFINITY;
	/**
	 * Who holds it back (null: nobody): one in its way or that it would crowd where it last tried to
	 * step, or the leader or member of its group it waits for or keeps behind.
	 */
	private OccAgent d_heldBy;

	public OccAgent(Occupant occ) {
		d_occ = occ;
		d_ai = new AiCore(occ.behavior);
		d_avgSpeed = occ.maxVel;
	}

	public Occupant getOcc() {
		return d_occ;
	}

	public int getId() {
		return d_occ.id;
	}

	public String getName() {
		return d_occ.name;
	}

	public Optional<OccGroup> getGroup() {
		return Optional.ofNullable(d_occ.occupantGroup);
	}

	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	@Override
	public TriPoint getTriPoint() {
		return getLoc();
	}

	public Point3d getPos() {
		return d_occ.loc;
	}

	public double getGeometryRadius() {
		return d_occ.bodyShape.getGeomRadius();
	}

	public Vector3d getDirFacing() {
		return d_occ.orient;
	}

	public VehicleBody getVehicle() {
		return d_occ.bodyShape.vehicle;
	}

	public boolean isDone() {
		return d_occ.isDone();
	}

	public boolean isActive() {
		return !d_occ.isDone() && !Double.isNaN(d_occ.tStarted);
	}

	/** Whether the occupant has moved slower than its slow factor of its speed, on average over the last seconds. */
	public boolean isSlow(KB kb) {
		return isActive() && d_avgSpeed < d_occ.slowFactor * d_occ.maxVel;
	}

	/** Whether the occupant stands idle by choice (waiting, or standing at its spot). */
	public boolean isWaiting(KB kb) {
		IGoalInstance current = d_ai.getCurrent();
		IGoalInstance.IdleInfo idle = current != null ? current.getIdleInfo(kb, this) : null;
		return idle != null && idle.idle;
	}

	public boolean isSocialDistancingEnabled() {
		return d_occ.socialDistance > 0;
	}

	public double getSocialDistance() {
		return d_occ.socialDistance;
	}

	/**
	 * Whether it keeps its social distance from the other: one its filter accepts, outside its
	 * group unless the group keeps it among its members too.
	 */
	public boolean keepsSocialDistance(OccAgent o) {
		OccGroup g = d_occ.occupantGroup;
		return d_occ.socialDistFilter != null && d_occ.socialDistFilter.test(o.d_occ) && (g == null || g != o.d_occ.occupantGroup || g.respectSocialDist);
	}

	public OccStats.PerAgentData getStats() {
		return d_stats;
	}

	/** The velocity the occupant moved with in the last step. */
	public Vector3d getVelAdjusted(KB kb) {
		return new Vector3d(d_vel);
	}

	public AiCore getAiCore() {
		return d_ai;
	}

	public void setWaitingUntilEnd(boolean waiting) {
		d_waitingUntilEnd = waiting;
	}

	/** Whether the occupant waits until the end of the simulation (and has nothing left to do). */
	public boolean isWaitingUntilEnd() {
		return d_waitingUntilEnd;
	}

	public void setLookAt(ITargetPtSupplier target) {
		d_lookAt = target;
		d_lookTarget = null;
		d_tLookSearch = Double.NEGATIVE_INFINITY;
	}

	public void setElevatorInUse(Elevator e) {
		d_elevatorInUse = e;
	}

	/** The next door on the occupant's path, or null. */
	public ANode getNextDoor() {
		if (d_pathEdges != null)
			for (WingedEdge e : d_pathEdges)
				if (e.door != null)
					return e.door;
		return null;
	}

	/** Whether the last path search for the occupant found no path. */
	public boolean isPathFailed() {
		return d_pathFailed;
	}

	// ---- assistance ----

	public OccAgent getAssistant() {
		return d_assistant;
	}

	public OccAgent getClient() {
		return d_client;
	}

	public AssistedEvacTeam getAssistTeam() {
		return d_assistTeam;
	}

	/** The assistant attaches to this occupant and stays with it. */
	public void attachAssistant(OccAgent assistant, AssistedEvacTeam team) {
		d_assistant = assistant;
		d_assistTeam = team;
		d_assistantPlaced = false;
		assistant.d_client = this;
	}

	public void detachAssistant() {
		if (d_assistant != null)
			d_assistant.d_client = null;
		d_assistant = null;
		d_assistTeam = null;
	}

	// ---- speeds ----

	/** Time to walk the distance starting at speed v, accelerating at acc up to vmax. */
	public static double calcTravelTime(double v, double vmax, double acc, double d) {
		if (vmax <= 0)
			return Double.POSITIVE_INFINITY;
		if (acc <= 0 || v >= vmax)
			return d / vmax;
		double dAcc = (vmax * vmax - v * v) / (2 * acc);
		if (d <= dAcc)
			return (-v + Math.sqrt(v * v + 2 * acc * d)) / acc;
		return (vmax - v) / acc + (d - dAcc) / vmax;
	}

	/**
	 * The speed of the occupant where it stands, walking in the direction (null: on the level): its
	 * speed, times the terrain's factor (stairs and ramps up or down by their slope), times its
	 * speed-density factor at the density, changed by the component's speed modifier.
	 */
	public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir) {
		Tri tri = occ.tri;
		double v = occ.maxVel;
		Func1d fundamental = occ.fundamental;
		if (tri != null && tri.terrain != Tri.Terrain.OPEN) {
			boolean up = dir == null || dir.z >= 0;
			double slope = getSlope(tri);
			Func1d speed;
			Object fund;
			if (tri.terrain == Tri.Terrain.STAIR) {
				speed = up ? occ.stairSpeedUp : occ.stairSpeedDown;
				fund = up ? occ.stairFundamentalUp : occ.stairFundamentalDown;
				v *= speed != null ? speed.eval(slope) : DEFAULT_STAIR_FACTOR;
			} else {
				speed = up ? occ.rampSpeedUp : occ.rampSpeedDown;
				fund = up ? occ.rampFundamentalUp : occ.rampFundamentalDown;
				v *= speed != null ? speed.eval(slope) : 1.0;
			}
			if (fund instanceof OccProfileSim.ConstProfileFunction c)
				fundamental = c.function;
		}
		if (kb != null && kb.getParams().vel_from_density && fundamental != null && density > 0)
			v *= fundamental.eval(density);
		if (tri != null) {
			SpeedModifier m = tri.getSpeedModifier();
			if (m.type == SpeedModifier.Type.CONSTANT && occ.escalatorPref == EscalatorPreference.WALK)
				v += m.value;
			else
				v = m.apply(v);
		}
		return Math.max(0, v);
	}

	/** The slope of a stair or ramp: the stair's rise over run, else the triangle's own. */
	private static double getSlope(Tri tri) {
		ANode node = tri.getNode();
		double slope = node != null ? node.getStairSlope() : Double.NaN;
		if (!Double.isNaN(slope))
			return slope;
		double nz = Math.abs(tri.normal.z);
		return nz > 1e-9 ? Math.hypot(tri.normal.x, tri.normal.y) / nz : 0;
	}

	public double getMaxStartAccel(KB kb) {
		return d_occ.accelTime > 0 ? d_occ.maxVel / d_occ.accelTime : Double.POSITIVE_INFINITY;
	}

	/** How the occupant turns from its orientation to the desired one. */
	public TurnInfo getTurnInfo(KB kb, Vector3d vel, Vector3d orient, Vector3d desiredOrient, Vector3d desiredVel) {
		Vector3d forced = null;
		if (getVehicle() != null && vel.length() > 1e-6) {
			forced = new Vector3d(vel);
			forced.normalize();
		}
		return new TurnInfo(forced, Math.abs(Trig.angle(orient, desiredOrient)), TURNING_RATE);
	}

	// ---- paths ----

	/**
	 * The path steps the occupant may take: those the base filter and node filter accept, into
	 * components its restrictions allow (elevator cars only of the elevator it rides; that one
	 * also where its elevators are used only in Goto Elevators), through
	 * one-way doors only their way (unless it ignores them).
	 */
	public Predicate<PathChange> generatePathFilter(KB kb, Predicate<PathChange> base, Predicate<ANode> nodeFilter, PathFilterType type) {
		ANode here = d_occ.curNode;
		OccProfileSim.CompRestrictions restr = d_occ.restrictions;
		boolean obeyOneway = d_occ.obeyOnewayDoors;
		Elevator riding = d_elevatorInUse;
		return c -> {
			if (!base.test(c))
				return false;
			ANode to = c.to != null ? c.to.getNode() : null;
			if (to != null && to != here) {
				// elevators used only in Goto Elevators: the one it rides is allowed
				boolean ridden = to.getElevator() != null && to.getElevator() == riding;
				if (!nodeFilter.test(to) || restr != null && !restr.allows(to) && !(restr.elevatorsFromBehavior && ridden))
					return false;
				if (to.getElevator() != null && !ridden)
					return false;
			}
			ANode door = c.edge.door;
			if (door != null) {
				if (restr != null && !restr.allows(door))
					return false;
				if (obeyOneway && door.doorQueue != null && !door.doorQueue.allowsDirection(c.dx(), c.dy()))
					return false;
			}
			return true;
		};
	}

	private void plan(KB kb, PathGen.IPathGoal goal) {
		d_pathGoal = goal;
		d_tPlanned = kb.getCurrentSimTime();
		d_pathIx = 1;
		d_pathEdges = new ArrayList<>();
		PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), d_occ.tri, null, null, d_occ.loc, goal, getGeometryRadius(),
				d_occ.boundaryLayer, Double.MAX_VALUE, Shortest.getPathFilter(kb, this, false), d_pathEdges);
		d_pathFailed = !result.isSuccessful();
		d_path = d_pathFailed ? null : result.getPoints();
	}

	// ---- stepping ----

	/** Moves the occupant on by one time step. */
	void step(KB kb, double dt) {
		if (isDone())
			return;
		d_stats.tActive += dt;
		d_ai.updateAttractors(kb, this);
		d_ai.update(kb, this);
		if (isDone())
			return;
		if (d_client != null && d_client.attachedPosition() != null) {
			// its client moves it along
			updateStats(kb, dt);
			return;
		}
		ISteeringBehavior s = d_ai.getSteering();
		PathGen.IPathGoal goal = s != null ? s.getPathGoal(kb, this) : null;
		Vector3d facing = s != null ? s.getFacing(kb, this) : null;
		// a member of a group with a leader follows it, keeping a little behind; one ahead of it waits for it, and goes on
		// along the leader's way, out of it, once the leader comes half as near, and keeps on while it comes on, or at once in
		// a doorway or where the leader is held back (a queue moves the group itself); held back by the one it waits for or
		// keeps behind, it goes on where it goes first of those holding one another back in a ring; waiting, it stands on its way
		OccAgent leader = d_occ.occupantGroup != null ? d_occ.occupantGroup.getLeader() : null, held = d_heldBy;
		d_heldBy = null;
		boolean waits = false;
		if (goal != null && leader != null && leader != this && !leader.isDone() && kb.getOccQueue(this).isEmpty()) {
			double d = followGap(leader);
			// keeping its social distance in the group, it keeps as far from the members nearer the leader
			d_heldBy = leader;
			for (OccAgent m : d_occ.occupantGroup.getMembers())
				if (m != this && m != leader && !m.isDone() && keepsSocialDistance(m)
						&& dist2D(m.getPos(), leader.getPos()) < dist2D(getPos(), leader.getPos()) && followGap(m) < d) {
					d = followGap(m);
					d_heldBy = m;
				}
			if (aheadOf(leader)) {
				// on its way along the leader's, it walks on while the one it waits for comes on
				boolean onItsWay = d_vel.lengthSquared() > 0 && d_pathGoal != null && d_pathGoal.equals(leader.d_pathGoal);
				waits = d > FOLLOW_GAP / 2 && kb.getCurrentSimTime() >= leader.d_tPersist && !inDoorway()
						&& !goesFirst(d_heldBy, kb.getCurrentSimTime()) && !(onItsWay && d_heldBy.d_vel.x * (d_occ.loc.x - d_heldBy.d_occ.loc.x)
								+ d_heldBy.d_vel.y * (d_occ.loc.y - d_heldBy.d_occ.loc.y) > 0);
				goal = leader.d_pathGoal;
			} else {
				// going first of a ring of two with the one it waits for, it goes on along the leader's way, not into its spot
				waits = d <= FOLLOW_GAP && !goesFirst(d_heldBy, kb.getCurrentSimTime());
				goal = d <= FOLLOW_GAP && !waits && d_heldBy.d_heldBy == this ? leader.d_pathGoal : new PathGen.PointGoal(leader.getLoc());
			}
			held = d_heldBy;
			if (waits && Double.isNaN(d_tGroupWait))
				d_tGroupWait = kb.getCurrentSimTime();
		}
		Point3d before = new Point3d(d_occ.loc), place = attachedPosition();
		if (goal == null || d_occ.requiresAssistance && d_assistant == null) {
			stand();
		} else if (waits || place != null && !d_assistantPlaced) {
			// it turns to its way while it waits for its group, or while its assistant comes to its place
			if (d_path == null || !goal.equals(d_pathGoal))
				plan(kb, goal);
			if (d_path != null && d_pathIx < d_path.size())
				facing = new Vector3d(d_path.get(d_pathIx).p.x - d_occ.loc.x, d_path.get(d_pathIx).p.y - d_occ.loc.y, 0);
		} else {
			walk(kb, dt, goal, held);
		}
		if (isDone())
			return;
		d_vel.sub(d_occ.loc, before);
		d_vel.scale(1 / dt);
		d_occ.vel.set(d_vel);
		updateStats(kb, dt);
		turn(kb, dt, facing);
		place = attachedPosition();
		if (place != null) {
			before.set(d_assistant.d_occ.loc);
			// the assistant walks round it to its place (as near as the mesh lets it come) at its own speed, then moves with it
			TriPoint spot = kb.getMesh().projectToMesh(place);
			if (!d_assistantPlaced) {
				// the spot turns with it
				d_assistant.plan(kb, new PathGen.PointGoal(spot));
				d_assistant.walk(kb, dt, d_assistant.d_pathGoal, null);
			} else
				d_assistant.moveTo(kb, place);
			d_assistantPlaced |= dist2D(d_assistant.d_occ.loc, spot.p) < 1e-6;
			d_assistant.d_vel.sub(d_assistant.d_occ.loc, before);
			d_assistant.d_vel.scale(1 / dt);
			d_assistant.d_occ.vel.set(d_assistant.d_vel);
			d_assistant.d_occ.orient = new Vector3d(d_occ.orient);
		}
	}

	/**
	 * Where its assistant stands while they move together: the first attached position of its
	 * vehicle, in the vehicle's frame (turned with it); null without an assistant or such a position.
	 */
	private Point3d attachedPosition() {
		VehicleBody v = getVehicle();
		if (d_assistant == null || d_assistant.isDone() || v == null || v.attachedAgentPositions.isEmpty())
			return null;
		Point3d a = v.attachedAgentPositions.get(0);
		double h = Math.atan2(d_occ.orient.y, d_occ.orient.x), c = Math.cos(h), s = Math.sin(h);
		return new Point3d(d_occ.loc.x + c * a.x - s * a.y, d_occ.loc.y + s * a.x + c * a.y, d_occ.loc.z);
	}

	private void stand() {
		d_pathGoal = null;
		d_path = null;
	}

	/** Turns to the look-at target, else to where it walks, else to the steering's facing. */
	private void turn(KB kb, double dt, Vector3d facing) {
		Vector3d want = null;
		if (d_lookAt != null) {
			if (kb.getCurrentSimTime() >= d_tLookSearch) {
				d_tLookSearch = kb.getCurrentSimTime() + kb.getParams().dynamictarget_search_dt;
				d_lookTarget = d_lookAt.get(kb, this);
			}
			TriPoint tp = d_lookTarget != null ? d_lookTarget.getTriPoint() : null;
			if (tp != null)
				want = new Vector3d(tp.p.x - d_occ.loc.x, tp.p.y - d_occ.loc.y, 0);
		}
		if (want == null && Math.hypot(d_vel.x, d_vel.y) > 1e-3)
			want = new Vector3d(d_vel.x, d_vel.y, 0);
		if (want == null && facing != null)
			want = new Vector3d(facing);
		if (want == null || want.length() < 1e-9)
			return;
		want.normalize();
		double angle = Trig.angle(d_occ.orient, want);
		double max = TURNING_RATE * dt;
		if (Math.abs(angle) <= max) {
			d_occ.orient = want;
		} else {
			double a = Math.atan2(d_occ.orient.y, d_occ.orient.x) + Math.signum(angle) * max;
			d_occ.orient = new Vector3d(Math.cos(a), Math.sin(a), 0);
		}
	}

	private double density() {
		ANode node = d_occ.curNode;
		if (node == null || node.getMesh().isEmpty())
			return 0;
		double area = node.getArea();
		return area > 0 ? node.getNumOccupants() / area : 0;
	}

	/**
	 * Whether a member of its group lags too far behind this occupant (joined to it by no chain of
	 * members each within the group's distance of the next, and more than that behind on its path),
	 * which then waits for it. Where the group has a leader, only the leader waits, for any member
	 * so parted from it but those ahead of it (they follow it, or wait for it ahead).
	 */
	private OccAgent waitForGroup(double t) {
		OccGroup group = d_occ.occupantGroup;
		if (group == null || !Double.isFinite(group.maxDist))
			return null;
		OccAgent leader = group.getLeader();
		if (leader != null && leader != this && !leader.isDone())
			return null;
		double mine = remainingPath(), max = group.getMaxDist();
		List<OccAgent> joined = new ArrayList<>(List.of(this));
		for (int i = 0; i < joined.size(); i++)
			for (OccAgent m : group.getMembers())
				if (!m.isDone() && !joined.contains(m) && m.getPos().distance(joined.get(i).getPos()) <= max)
					joined.add(m);
		for (OccAgent m : group.getMembers())
			if (!m.isDone() && !joined.contains(m) && (leader == this ? !m.aheadOf(this) : m.remainingPath() > mine + max)
					&& !goesFirst(m, t))
				return m;
		return null;
	}

	/** How far it stands from the other beyond their bodies, or beyond its social distance from it where it keeps that. */
	private double followGap(OccAgent o) {
		return dist2D(getPos(), o.getPos()) - Math.max(d_occ.bodyShape.getRadius() + o.d_occ.bodyShape.getRadius(),
				keepsSocialDistance(o) ? d_occ.socialDistance : 0);
	}

	/** Whether its body stands over a door of the triangle it is on or of those next to it. */
	private boolean inDoorway() {
		for (WingedEdge e : d_occ.tri.edges)
			for (WingedEdge w : e.isOpen() ? e.getOther(d_occ.tri).edges : new WingedEdge[] { e })
				if (w.door != null && Mesh.dist2D(d_occ.loc, w.p1(), w.p2()) < d_occ.bodyShape.getRadius())
					return true;
		return false;
	}

	/** Whether it stands in front of the other, as the other walks to the next corner of its way. */
	private boolean aheadOf(OccAgent o) {
		Point3d c = o.d_path != null && o.d_pathIx < o.d_path.size() ? o.d_path.get(o.d_pathIx).p : null, p = o.d_occ.loc;
		return c != null && (d_occ.loc.x - p.x) * (c.x - p.x) + (d_occ.loc.y - p.y) * (c.y - p.y) > 0;
	}

	/** The factor on its speed while it waits for its group: it slows down to a stop over the group's slowdown time. */
	private double groupSlowdown(double t) {
		if ((d_heldBy = waitForGroup(t)) == null) {
			d_tGroupWait = Double.NaN;
			return 1;
		}
		if (Double.isNaN(d_tGroupWait))
			d_tGroupWait = t;
		double time = d_occ.occupantGroup.slowdownTime;
		return time > 0 ? Math.max(0, 1 - (t - d_tGroupWait) / time) : 0;
	}

	private double remainingPath() {
		if (d_path == null)
			return 0;
		double len = 0;
		Point3d p = d_occ.loc;
		for (int i = d_pathIx; i < d_path.size(); i++) {
			len += p.distance(d_path.get(i).p);
			p = d_path.get(i).p;
		}
		return len;
	}

	/**
	 * Walks on along its path; held is the one holding it back as it comes (the one of its group it
	 * waits for or keeps behind, or who held it back where it last tried to step).
	 */
	private void walk(KB kb, double dt, PathGen.IPathGoal goal, OccAgent held) {
		Param p = kb.getParams();
		double t = kb.getCurrentSimTime();
		if (d_path == null || !goal.equals(d_pathGoal) || t - d_tPlanned >= p.max_repath_dt
				|| d_slowTime >= p.min_repath_dt && t - d_tPlanned >= p.min_repath_dt)
			plan(kb, goal);
		if (d_path == null)
			return;
		d_heldBy = null;
		while (d_pathIx < d_path.size() - 1 && dist2D(d_occ.loc, d_path.get(d_pathIx).p) < WAYPOINT_TOL)
			d_pathIx++;
		if (d_pathIx >= d_path.size() || dist2D(d_occ.loc, d_path.get(d_pathIx).p) < 1e-6)
			return;
		Point3d wp = d_path.get(d_pathIx).p;
		Vector3d dir = new Vector3d(wp.x - d_occ.loc.x, wp.y - d_occ.loc.y, wp.z - d_occ.loc.z);
		double dist = Math.hypot(dir.x, dir.y);
		// the speed is along the slope: the triangle's rise over the plan distance in the walking direction
		Vector3d n = d_occ.tri.normal;
		double rise = Math.abs(n.z) > 1e-9 ? (n.x * dir.x + n.y * dir.y) / (n.z * dist) : 0;
		double v = getMaxVel(kb, d_occ, density(), dir);
		d_spaced = p.force_separation || v < getMaxVel(kb, d_occ, 0, dir);
		if (d_assistant != null)
			v = Math.min(v, d_assistant.getOcc().maxVel);
		if (d_client != null && d_client.attachedPosition() == null)
			v = Math.min(v, getMaxVel(kb, d_client.getOcc(), 0, dir));
		v = applySmoke(kb, v);
		v *= groupSlowdown(t);
		// speeding up from rest its first steps are a few millimetres: they take it clear of nobody holding it back; raised,
		// the first of two holding each other back passes without creeping
		boolean creeping = p.inertia && d_occ.accelTime > 0 && d_vel.length() + getMaxStartAccel(kb) * dt < v
				&& !(t < d_tPersist && goesFirst(held, t) && held.d_heldBy == this);
		if (creeping)
			v = d_vel.length() + getMaxStartAccel(kb) * dt;
		d_spaced |= requestUpcomingDoor(kb, v * dt);
		double step = Math.min(v * dt / Math.hypot(1, rise), dist);
		if (step <= 0)
			return;
		Point3d target = new Point3d(d_occ.loc.x + dir.x / dist * step, d_occ.loc.y + dir.y / dist * step, d_occ.loc.z);
		// without collision handling occupants pass through one another
		if (p.handle_collisions)
			target = avoidOthers(kb, target, v);
		if (target != null)
			d_heldBy = creeping ? held : null;
		// held back in a conflict (by one in its way or that it touches that does not walk away from it) it is raised above
		// those in its way until its persist time after it moves again, clear of those it squeezes past only for its raise (as
		// it would be unraised); not where it keeps its personal distance (in a queue it waits), nor by one of its group (it
		// keeps its distance in it); raised, it stays so while it squeezes past others, or creeps from rest in a ring
		if (target == null && !d_spaced && (d_occ.occupantGroup == null || d_heldBy.d_occ.occupantGroup != d_occ.occupantGroup)
				&& d_heldBy.d_vel.x * (d_heldBy.getPos().x - d_occ.loc.x) + d_heldBy.d_vel.y * (d_heldBy.getPos().y - d_occ.loc.y) <= 0)
			d_tPersist = Double.POSITIVE_INFINITY;
		else if (target != null && t < d_tPersist && (ring(d_heldBy) != null || !crowdsNobody(kb, d_occ.loc, target, false)))
			d_tPersist = Double.POSITIVE_INFINITY;
		else if (target != null && d_tPersist == Double.POSITIVE_INFINITY) {
			d_tPersist = Double.NEGATIVE_INFINITY;
			d_tPersist = isFree(kb, d_occ.loc, target, 0, d_occ.reductionFactor) ? t + d_occ.persistTime : Double.POSITIVE_INFINITY;
		}
		if (target == null && (target = stepBack(kb, v * dt)) == null)
			return;
		moveTo(kb, target);
		if (!isDone() && d_pathIx < d_path.size() && dist2D(d_occ.loc, wp) < 1e-6)
			d_pathIx++;
	}

	private double applySmoke(KB kb, double v) {
		if (d_occ.speedInSmoke == null || kb.getOccEnvData() == null)
			return v;
		Map<OccEnvData.QInfo, Double> values = kb.getOccEnvData().getValues(d_occ);
		if (values == null)
			return v;
		for (Map.Entry<OccEnvData.QInfo, Double> e : values.entrySet())
			if (e.getKey().fdsName != null && e.getKey().fdsName.toUpperCase().contains("VISIBILITY"))
				return d_occ.speedInSmoke.apply(v, e.getValue());
		return v;
	}

	/**
	 * Tells the next door with flow control ahead on the path that the occupant waits to pass, once
	 * it comes close; whether it queues there (on its way to it).
	 */
	private boolean requestUpcomingDoor(KB kb, double step) {
		if (d_pathEdges == null)
			return false;
		for (WingedEdge e : d_pathEdges) {
			if (e.door == null || e.door.doorQueue == null)
				continue;
			DoorQueue dq = e.door.doorQueue;
			if (dq.isQueueing() && Mesh.dist2D(d_occ.loc, e.p1(), e.p2()) <= d_occ.bodyShape.getRadius() + DOOR_REQUEST_DIST + step)
				dq.register(kb, this);
			return dq.isQueueing();
		}
		return false;
	}

	/**
	 * Directions (degrees from the desired one) tried in turn when other occupants are in the way;
	 * each gains ground, so that one held back does not step to and fro across its way.
	 */
	private static final double[] SIDESTEPS = { 0, 30, -30, 60, -60 };

	/**
	 * The target, or a step in a direction turned aside from it, that comes no closer to other
	 * occupants it would overlap: first the target or a turn of 30 degrees that keeps clear of them
	 * as far as it looks ahead (walking at its speed for its collision response time, they walking
	 * on meanwhile), then the step alone, then the step with its radius reduced by its reduction
	 * factor to move past them; where nobody holds it back but it touches others (see crowds), the
	 * step turned at right angles, else the step passing those of them coming the other way; null
	 * when every direction is blocked.
	 */
	private Point3d avoidOthers(KB kb, Point3d target, double v) {
		Point3d from = d_occ.loc;
		double mx = target.x - from.x, my = target.y - from.y, len = Math.hypot(mx, my), squeeze = d_spaced ? 1 : d_occ.reductionFactor;
		// each try: the time looked ahead, how many of the sidesteps (ahead up to 30 degrees), the factor on its radius (none
		// where it keeps its personal distance)
		for (double[] look : new double[][] { { d_occ.collisionResponseTime, 3, 1 }, { 0, SIDESTEPS.length, 1 }, { 0, SIDESTEPS.length, squeeze } }) {
			double k = len > 0 ? Math.max(1, v * look[0] / len) : 1;
			for (int i = 0; i < look[1]; i++) {
				double a = Math.toRadians(SIDESTEPS[i]), c = Math.cos(a) * k, s = Math.sin(a) * k;
				Point3d far = new Point3d(from.x + c * mx - s * my, from.y + s * mx + c * my, from.z);
				Point3d to = new Point3d(from.x + (far.x - from.x) / k, from.y + (far.y - from.y) / k, from.z);
				if (isFree(kb, from, far, look[0], look[2]) && crowdsNobody(kb, from, to, false) && (i == 0 || staysInside(kb, from, far, d_occ.bodyShape.getRadius() + d_occ.boundaryLayer)))
					return to;
			}
		}
		// held back by nobody, only kept from coming nearer those it touches: it steps round them at right angles (not back
		// across its last step)
		if (isFree(kb, from, target, 0, squeeze))
			for (int side : new int[] { 1, -1 }) {
				Point3d to = new Point3d(from.x - side * my, from.y + side * mx, from.z);
				if (d_vel.x * (to.x - from.x) + d_vel.y * (to.y - from.y) >= 0 && isFree(kb, from, to, 0, squeeze) && crowdsNobody(kb, from, to, false)
						&& staysInside(kb, from, to, d_occ.bodyShape.getRadius() * d_occ.reductionFactor))
					return to;
			}
		// held back by nobody, it passes those coming the other way that it can't go round, or those holding one another back
		// in a ring with it that it goes first of (one wedged with it that waits for it), in a moment
		d_heldBy = null;
		return isFree(kb, from, target, 0, squeeze) && crowdsNobody(kb, from, target, true) ? target : null;
	}

	/**
	 * Held back, a step (at most the given length) straight back from the one that stands nearest
	 * within the distance it keeps from it: its social distance, and its personal distance where it
	 * keeps that; null where there is none or the step is not free.
	 */
	private Point3d stepBack(KB kb, double step) {
		Point3d from = d_occ.loc;
		OccAgent nearest = null;
		double most = 0;
		for (OccAgent o : near(kb, from, from)) {
			double keep = Math.max(keepsSocialDistance(o) ? d_occ.socialDistance : 0,
					d_spaced ? d_occ.bodyShape.getRadius() + o.d_occ.bodyShape.getRadius() + d_occ.getPersonalDistance() : 0);
			if (keep - dist2D(from, o.getPos()) > most) {
				most = keep - dist2D(from, o.getPos());
				nearest = o;
			}
		}
		if (nearest == null)
			return null;
		double k = Math.min(step, most) / dist2D(from, nearest.getPos());
		Point3d to = new Point3d(from.x + (from.x - nearest.getPos().x) * k, from.y + (from.y - nearest.getPos().y) * k, from.z);
		return isFree(kb, from, to, 0, 1) && crowdsNobody(kb, from, to, false) && staysInside(kb, from, to, d_occ.bodyShape.getRadius() + d_occ.boundaryLayer) ? to : null;
	}

	/**
	 * Whether a step aside keeps off walls and off doors other than the next one on the path, and
	 * comes no closer to a wall where it is nearer than the distance to keep.
	 */
	private boolean staysInside(KB kb, Point3d from, Point3d to, double keep) {
		List<WingedEdge> crossed = new ArrayList<>();
		Tri end = kb.getMesh().trace(d_occ.tri, from, to, crossed);
		if (end == null)
			return false;
		WingedEdge next = d_pathEdges == null ? null : d_pathEdges.stream().filter(e -> e.door != null).findFirst().orElse(null);
		for (WingedEdge e : crossed)
			if (e.door != null && (next == null || e.door != next.door) || !e.isOpen())
				return false;
		// the walls of the triangle it steps onto and of those next to it
		for (WingedEdge e : end.edges)
			for (WingedEdge w : e.isOpen() ? e.getOther(end).edges : new WingedEdge[] { e })
				if (!w.isOpen() && !w.exit && Mesh.dist2D(to, w.p1(), w.p2()) < Math.min(keep, Mesh.dist2D(from, w.p1(), w.p2())))
					return false;
		return true;
	}

	/**
	 * The others near the way from one point to the other: not itself, its client or assistant once
	 * placed, nor those done or on another level.
	 */
	private List<OccAgent> near(KB kb, Point3d from, Point3d to) {
		List<OccAgent> near = kb.getNeighbors(new Point3d((from.x + to.x) / 2, (from.y + to.y) / 2, to.z),
				1.5 * dist2D(from, to) + d_occ.bodyShape.getRadius() + 1.0 + Math.max(d_occ.getPersonalDistance(), d_occ.socialDistance));
		near.removeIf(o -> o == this || o.isDone() || Math.abs(o.getPos().z - to.z) > 1.0 || o == d_client && d_client.d_assistantPlaced
				|| o == d_assistant && d_assistantPlaced);
		return near;
	}

	/**
	 * Whether moving from one point to the other brings it nearer the other occupant, where it is
	 * nearer than their radii each reduced by its reduction factor: nobody comes that near another,
	 * but an assistant as near its client as its place at the client's vehicle.
	 */
	private boolean crowds(OccAgent o, Point3d from, Point3d to) {
		double d = Mesh.dist2D(o.getPos(), from, to);
		double keep = d_occ.bodyShape.getRadius() * d_occ.reductionFactor + o.d_occ.bodyShape.getRadius() * o.d_occ.reductionFactor;
		Point3d place = o == d_client ? o.attachedPosition() : null;
		return d < (place != null ? Math.min(keep, dist2D(place, o.getPos()) - 1e-6) : keep) && d < dist2D(from, o.getPos()) - 1e-9;
	}

	/**
	 * Whether moving from one point to the other crowds nobody (see crowds), but where it passes
	 * them those coming the other way, and those holding one another back in a ring with it that
	 * it goes first of (see goesFirst), both walking on beyond each other; passing, it is held
	 * back by the one it would crowd.
	 */
	private boolean crowdsNobody(KB kb, Point3d from, Point3d to, boolean passing) {
		double t = kb.getCurrentSimTime();
		for (OccAgent o : near(kb, from, to))
			if (crowds(o, from, to) && !(passing && (o.way().dot(way()) < 0 || goesFirst(o, t))
					&& Math.min(remainingPath(), o.remainingPath()) > dist2D(from, o.getPos()))) {
				if (passing)
					d_heldBy = o;
				return false;
			}
		return true;
	}

	/**
	 * Whether it goes first of those holding one another back in a ring (see ring): it goes before
	 * each of them.
	 */
	private boolean goesFirst(OccAgent o, double t) {
		List<OccAgent> ring = ring(o);
		return ring != null && ring.stream().allMatch(h -> goesBefore(h, t, false));
	}

	/**
	 * Those holding one another back in a ring with it, from the other on: the other waits for it,
	 * held back by it or by one that waits for it in turn; null where they don't.
	 */
	private List<OccAgent> ring(OccAgent o) {
		List<OccAgent> ring = new ArrayList<>();
		for (OccAgent h = o; h != this; h = h.d_heldBy) {
			if (h == null || ring.contains(h))
				return null;
			ring.add(h);
		}
		return ring;
	}

	/** The direction to where it walks next on its path (none without a path, or standing for its group). */
	private Vector3d way() {
		if (d_path == null || d_pathIx >= d_path.size() || standsForGroup())
			return new Vector3d();
		Point3d p = d_path.get(d_pathIx).p;
		return new Vector3d(p.x - d_occ.loc.x, p.y - d_occ.loc.y, 0);
	}

	/**
	 * Whether moving from one point to the other (its radius times the factor, the others walking
	 * on for the time) brings the occupant no closer to anyone it would overlap on the way who goes
	 * before it: one farther behind gives way, so that those in front of a crowd always go on; one
	 * standing for its group goes before it as at the end of its way, but by its way where it holds
	 * it back in a ring. Its personal distance, where it keeps it, widens the overlap, and its social
	 * distance where it keeps that.
	 */
	private boolean isFree(KB kb, Point3d from, Point3d to, double time, double factor) {
		double r = d_occ.bodyShape.getRadius() * factor, t = kb.getCurrentSimTime(), gap = d_spaced ? d_occ.getPersonalDistance() : 0;
		for (OccAgent o : near(kb, from, to)) {
			double rr = r + o.getOcc().bodyShape.getRadius() + gap;
			if (keepsSocialDistance(o))
				rr = Math.max(rr, d_occ.socialDistance);
			// the way as seen from the other
			double dNew = Mesh.dist2D(o.getPos(), from, new Point3d(to.x - o.d_vel.x * time, to.y - o.d_vel.y * time, to.z));
			// its social distance it keeps from where the other walks to next as well
			Vector3d w = o.way();
			Point3d next = new Point3d(o.getPos().x + w.x, o.getPos().y + w.y, to.z);
			double dNext = keepsSocialDistance(o) ? Mesh.dist2D(next, from, to) : Double.POSITIVE_INFINITY;
			if ((dNew < rr - 1e-9 && dNew < dist2D(from, o.getPos()) || dNext < d_occ.socialDistance - 1e-9 && dNext < dist2D(from, next)) && o.goesBefore(this, t, ring(o) == null)) {
				d_heldBy = o;
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether this occupant goes before the other where they are in each other's way: one raised
	 * for making no progress before one that is not, else the higher priority level, else the one
	 * as near the end of its way or nearer; where it stands for its group, as at the end of its way
	 * when standing is given (a walker keeps its distance from it), by its way in a ring.
	 */
	private boolean goesBefore(OccAgent o, double t, boolean standing) {
		if ((t < d_tPersist) != (t < o.d_tPersist))
			return t < d_tPersist;
		if (d_occ.priority != o.d_occ.priority)
			return d_occ.priority > o.d_occ.priority;
		return (standing && standsForGroup() ? 0 : remainingPath()) <= o.remainingPath();
	}

	/** Whether it stands waiting for its group (a member for its leader or those nearer it, a leader for a member). */
	private boolean standsForGroup() {
		return !Double.isNaN(d_tGroupWait) && d_vel.lengthSquared() == 0;
	}

	/**
	 * Moves to the point over the mesh, passing (or stopping at) doors and walls, leaving through
	 * exits, but an assistant not before its client lets it go (it stays with it until then).
	 */
	private void moveTo(KB kb, Point3d target) {
		List<WingedEdge> crossed = new ArrayList<>();
		Tri end = kb.getMesh().trace(d_occ.tri, d_occ.loc, target, crossed);
		Tri from = d_occ.tri;
		for (WingedEdge e : crossed) {
			boolean leaving = e.getOther(from) == null;
			if (!e.isOpen() && !(leaving && e.exit) || leaving && d_client != null) {
				d_tPlanned = Double.NEGATIVE_INFINITY;
				return;
			}
			DoorQueue dq = e.door != null ? e.door.doorQueue : null;
			if (dq != null && (dq.isQueueing() || !dq.isOpen() || !leaving) && !dq.requestPass(kb, this, leaving ? null : e.getOther(from).getNode()))
				return;
			from = e.getOther(from);
			if (from == null)
				break;
		}
		double t = kb.getCurrentSimTime() + kb.getDt();
		Point3d old = d_occ.loc;
		from = d_occ.tri;
		for (WingedEdge e : crossed) {
			Tri into = e.getOther(from);
			int ix = d_pathEdges != null ? d_pathEdges.indexOf(e) : -1;
			if (ix >= 0)
				d_pathEdges.subList(0, ix + 1).clear();
			if (e.door != null) {
				e.door.recordEnter(t);
				e.door.recordLeave(this, t);
				if (e.door.doorQueue != null)
					e.door.doorQueue.crossed(this, into, t);
				if (d_ai.getCurrent() instanceof ISeekGoalInstance s && e.door.doorQueue != null)
					s.doorCrossed(this, e.door.doorQueue);
			}
			if (into == null) {
				d_occ.totalDistanceMeters += old.distance(target);
				kb.exitAgent(this, e.door);
				return;
			}
			from = into;
		}
		if (end == null)
			return;
		Point3d p = end.project(target);
		d_occ.totalDistanceMeters += old.distance(p);
		d_occ.loc = p;
		setTri(end, t);
	}

	/** Puts the occupant on the triangle, recording a change of component. */
	private void setTri(Tri tri, double t) {
		d_occ.tri = tri;
		ANode node = tri.getNode();
		ANode old = d_occ.curNode;
		if (node == old)
			return;
		if (old != null) {
			old.recordLeave(this, t);
			for (Tag tag : old.getOccTags())
				tag.untag(t, this);
		}
		d_occ.curNode = node;
		if (node != null) {
			node.recordEnter(t);
			for (Tag tag : node.getOccTags())
				tag.tag(t, this);
		}
	}

	/** Places the occupant (at the start, or when an elevator lets it out). */
	public void teleport(KB kb, TriPoint tp) {
		d_occ.loc = new Point3d(tp.p);
		d_path = null;
		setTri(tp.tri, kb.getCurrentSimTime());
	}

	private void updateStats(KB kb, double dt) {
		Param p = kb.getParams();
		double speed = Math.hypot(d_vel.x, d_vel.y), t = kb.getCurrentSimTime() + dt;
		d_avgSpeed += (speed - d_avgSpeed) * Math.min(1, dt / Math.max(dt, SLOW_AVERAGING_TIME));
		boolean moving = !isWaiting(kb) && d_ai.getSteering() != null;
		d_slowTime = isSlow(kb) && moving ? d_slowTime + dt : 0;
		// congestion: its average speed over the trailing averaging time it walks (not its waits) below the congestion
		// velocity; from rest at its start or after a wait it speeds up over its acceleration time (with inertia), so the
		// averaging time counts as long as the way it could have come meanwhile takes at its speed
		if (!moving)
			d_walked.clear();
		else {
			if (d_walked.isEmpty())
				d_walked.add(new double[] { d_tSetOff = kb.getCurrentSimTime(), d_occ.totalDistanceMeters - speed * dt });
			d_walked.addLast(new double[] { t, d_occ.totalDistanceMeters });
			while (d_walked.peekFirst()[0] < t - Math.max(dt, p.low_speed_averaging_time) - 1e-9)
				d_walked.pollFirst();
		}
		double[] first = d_walked.peekFirst();
		double acc = p.inertia ? d_occ.accelTime : 0;
		if (moving && (d_occ.totalDistanceMeters - first[1]) / (fromRest(t - d_tSetOff, acc, dt) - fromRest(first[0] - d_tSetOff, acc, dt))
				< p.low_speed_threshold) {
			d_stats.tSlowTotal += dt;
			Tri.Terrain terrain = d_occ.tri != null ? d_occ.tri.terrain : Tri.Terrain.OPEN;
			if (terrain == Tri.Terrain.STAIR)
				d_stats.tStairsSlowTotal += dt;
			else if (terrain == Tri.Terrain.RAMP)
				d_stats.tRampsSlowTotal += dt;
			else
				d_stats.tOpenSlowTotal += dt;
			d_stats.tSlowMaxContinuousCurrent += dt;
			d_stats.tSlowMaxContinuous = Math.max(d_stats.tSlowMaxContinuous, d_stats.tSlowMaxContinuousCurrent);
		} else {
			d_stats.tSlowMaxContinuousCurrent = 0;
		}
		d_ai.getAttractorInUse(kb, this).ifPresent(a -> d_stats.attractorTime.merge(a.template != null ? a.template : a, dt, Double::sum));
		d_ai.getOccTargetInUse(kb, this).ifPresent(o -> {
			d_stats.occTargetTimeReserved.merge(o, dt, Double::sum);
			if (o.location.p.distance(getPos()) < 0.5)
				d_stats.occTargetTimeActive.merge(o, dt, Double::sum);
		});
	}

	/** The time its speed takes for the way it could come in the time from rest, speeding up (by steps of dt) over acc. */
	private static double fromRest(double time, double acc, double dt) {
		return acc <= 0 ? time : time < acc ? time * (time + dt) / (2 * acc) : time - (acc - dt) / 2;
	}

	private static double dist2D(Point3d a, Point3d b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	@Override
	public String toString() {
		return "OccAgent[" + d_occ.id + " " + d_occ.name + "]";
	}
}

