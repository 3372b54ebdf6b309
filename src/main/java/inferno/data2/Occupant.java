package inferno.data2;

import common.data.EscalatorPreference;

import inferno.sim.BehaviorSim;
import inferno.sim.Func1d;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/** An occupant's data: who it is, its sampled profile values, and where it is. */
public class Occupant implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The body of an occupant: a cylinder, or a vehicle's outline. */
	public static class Shape implements Serializable {
		private static final long serialVersionUID = 1L;
		private final double d_radius;
		private final double d_geomRadius;
		private final double d_height;
		public final VehicleBody vehicle;

		public Shape(double radius, double geomRadius, double height, VehicleBody vehicle) {
			d_radius = radius;
			d_geomRadius = geomRadius;
			d_height = height;
			this.vehicle = vehicle;
		}

		/** The radius kept from other occupants. */
		public double getRadius() {
			return d_radius;
		}

		/** The radius kept from walls (the body squeezed through narrow geometry). */
		public double getGeomRadius() {
			return d_geomRadius;
		}

		public double getHeight() {
			return d_height;
		}
	}

	public int id;
	public String name;
	public OccProfileSim parentProfile;
	public BehaviorSim behavior;
	public long rseed;
	public long orientSeed;
	public OccGroup occupantGroup;

	// location
	public Tri tri;
	public Point3d loc;
	public Vector3d orient = new Vector3d(1, 0, 0);
	public Vector3d vel = new Vector3d();
	public ANode curNode;
	public QPath qpath;

	// sampled profile values
	public double maxVel = 1.19;
	public double accelTime = 1.1;
	public double slowFactor = 0.1;
	public float reacTime = 0.5f;
	public Shape bodyShape = new Shape(0.2279, 0.2279, 1.8288, null);
	public Func1d fundamental;
	public Func1d stairSpeedUp, stairSpeedDown, rampSpeedUp, rampSpeedDown;
	public Object stairFundamentalUp, stairFundamentalDown, rampFundamentalUp, rampFundamentalDown;
	public SpeedInSmokeSim speedInSmoke;
	public double socialDistance;
	public Predicate<Occupant> socialDistFilter;
	public OccProfileSim.CompRestrictions restrictions;
	public Predicate<AttractorSim> attractorRestrictions;
	public double attractorSusceptibility = 1.0;
	public Set<Tag> initialTags = Collections.emptySet();
	public String avatar;
	public Point3f color;
	public EscalatorPreference escalatorPref = EscalatorPreference.STAND_ANYWHERE;
	public boolean obeyOnewayDoors = true;
	public boolean requiresAssistance;
	public int outputTimeHistory;
	public double reductionFactor = 0.7;
	public int priority;
	public double persistTime = 1.0;
	public double collisionResponseTime = 1.5;
	/** Personal distance: how the profile gives it, and the sampled value (m, m² per occupant or occupants per m²). */
	public OccProfileSim.SpacingType spacingType = OccProfileSim.SpacingType.COMFORT_DIST;
	public double spacingValue = 0.08;
	public double boundaryLayer = 0.15;
	// door choice: the cost factors, the preference for the current door and the distance that doubles the travel cost
	public double localQueueTimeFactor = 1, localTravelTimeFactor = 1, tailTimeFactor = 1, currDoorPref = 0.35, currRoomDistPenalty = 35;
	public double elevatorWaitTime, elevatorWaitTimeMax;
	public double attractorSusceptibilityIdle = 0.05;
	/** Animations for the results viewer, carried only. */
	public Set<String> moveAnims, idleAnims;

	// results
	public double tStarted = Double.NaN;
	public double tFinished = Double.NaN;
	public double totalDistanceMeters;
	private boolean d_done;

	/** The edge-to-edge gap kept to others in queues and at restricted speed; from a density or area as a hexagonal packing. */
	public double getPersonalDistance() {
		if (spacingType == OccProfileSim.SpacingType.COMFORT_DIST)
			return spacingValue;
		double density = spacingType == OccProfileSim.SpacingType.AREA ? 1 / spacingValue : spacingValue;
		return Math.max(2 / (Math.sqrt(density) * Math.pow(12, 0.25)) - 2 * bodyShape.getRadius(), 0);
	}

	public int getId() {
		return id;
	}

	public Point3d getDisplayLoc() {
		return loc;
	}

	public boolean isDone() {
		return d_done;
	}

	public void setDone(double t) {
		d_done = true;
		tFinished = t;
	}

	@Override
	public String toString() {
		return name;
	}
}
