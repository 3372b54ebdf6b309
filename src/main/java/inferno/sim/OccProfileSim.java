/*
 * Holds an occupant profile as a map from property to value and samples it onto occupants. Each
 * OccProp pairs a key and default with a seed of its own and an applier that writes one occupant
 * field. applyToOcc walks the stored values, skips those that are not occupant properties or fail
 * the filter, and hands each to applyTo, which builds a fresh Random from the occupant seed XORed
 * with the property's seed. PROFILE_PROPS_MAP indexes the static properties by key, and a
 * deserialized OccProp resolves back to the static instance through it, so identity checks still
 * hold after a saved profile is read.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Occupant;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * An occupant profile in the simulation: values (often distributions) of the occupant properties,
 * each of which a profile property of the model maps to by key, and sampled onto occupants.
 */
public class OccProfileSim implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A property that can be set on an occupant. It also serves as a filter that accepts itself only. */
	public static interface IOccProp<T> extends Predicate<IOccProp<?>> {
		/** Samples the value (with the occupant's seed) and sets it on the occupant. */
		void applyTo(Occupant occ, T value, long seed, KB kb);

		/**
		 * Lets the profile's value map, which is keyed by IPropertySet.Prop, be read with an
		 * occupant property; OccProp simply returns itself.
		 */
		IPropertySet.Prop<T> asProp();

		@Override
		default boolean test(IOccProp<?> p) {
			// Identity, not equality: passing one property as the filter of applyToOcc applies
			// that property alone.
			return p == this;
		}
	}

	/**
	 * Extends Serializable so the lambdas handed to OccProp are serializable too, letting the
	 * property be written out with a profile.
	 */
	public static interface IApplier<T> extends Serializable {
		void apply(Occupant occ, T value, Random rnd, KB kb);
	}

	public static class OccProp<T> extends IPropertySet.Prop<T> implements IOccProp<T>, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Mixed into the occupant's seed by applyTo, so each property draws from its own stream.
		 */
		private final long d_seed;
		private final IApplier<T> d_applier;

		OccProp(String key, T defVal, long seed, IApplier<T> applier) {
			super(key, defVal);
			d_seed = seed;
			d_applier = applier;
		}

		@Override
		public void applyTo(Occupant occ, T value, long seed, KB kb) {
			// A null value leaves the occupant's field as it was. With occupant seed s and
			// property seed k the draw comes from new Random(s ^ k), so the same occupant and
			// profile give the same draw for that property whatever other properties are set or in
			// what order.
			if (value != null)
				d_applier.apply(occ, value, new Random(seed ^ d_seed), kb);
		}

		@Override
		public IPropertySet.Prop<T> asProp() {
			return this;
		}

		private Object readResolve() {
			// Swaps a read copy for the static property with the same key, so the test default and
			// == checks match the constants after loading; a key not in the map keeps the copy.
			IPropertySet.Prop<?> p = PROFILE_PROPS_MAP.get(key);
			return p != null ? p : this;
		}
	}

	/** Component restrictions: the nodes the occupant may not enter (or the only ones it may, when not reject). */
	public static class CompRestrictions implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Set<ANode> nodes;
		/**
		 * True makes nodes a deny list, false an allow list.
		 */
		public final boolean reject;
		/** Elevators are used only when a behavior says so. */
		public final boolean elevatorsFromBehavior;

		public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
			this.nodes = nodes;
			this.reject = reject;
			this.elevatorsFromBehavior = elevatorsFromBehavior;
		}

		public boolean allows(ANode node) {
			// A null node always passes. With reject false and nodes {A}, A passes and every other
			// node fails; with reject true the answers flip.
			return node == null || (reject ? !nodes.contains(node) : nodes.contains(node));
		}
	}

	/** Stairs and ramps use the level's speed-density function. */
	public static class FromLevelFundamental implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		/**
		 * Keeps a single instance after deserialization, so comparisons against INSTANCE by
		 * identity still work.
		 */
		private Object readResolve() {
			return INSTANCE;
		}
	}

	/** Stairs and ramps use a function of their own. */
	public static class ConstProfileFunction implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Func1d function;

		public ConstProfileFunction(Func1d function) {
			this.function = function;
		}
	}

	/**
	 * How PROP_SPACING reads the sampled value: each type picks a different unit.
	 */
	public static enum SpacingType { AREA, COMFORT_DIST, DENSITY }

	/** Personal distance in queues: a value to sample and how to read it. */
	public static class Spacing implements Serializable {
		private static final long serialVersionUID = 1L;
		public final SpacingType type;
		public final IDistributedVal<UnitDouble> val;

		public Spacing(SpacingType type, IDistributedVal<UnitDouble> val) {
			this.type = type;
			this.val = val;
		}
	}

	/** Makes an occupant's body. */
	public static interface IShapeGen extends Serializable {
		/**
		 * PROP_SHAPE calls this with the occupant's rseed, so an occupant gets the same body from
		 * the same seed.
		 */
		Occupant.Shape generate(long seed);
	}

	/** A cylinder body; the widths and height are sampled with the seeds of the diameter and height properties. */
	public static class CylShapeGen implements IShapeGen {
		private static final long serialVersionUID = 1L;
		public final ICurve shoulderWidth;
		public final UnitDouble geomShoulderWidth;
		public final ICurve height;

		public CylShapeGen(ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height) {
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
		}

		@Override
		public Occupant.Shape generate(long seed) {
			// Width and height each get their own Random from the seed XORed with a fixed
			// constant, so one draw does not shift the other; both are read in metres.
			double w = si(shoulderWidth, new Random(seed ^ 70367L), SI.METER);
			double h = si(height, new Random(seed ^ 4823856332702527L), SI.METER);
			// The geometric width is the sampled width capped by geomShoulderWidth: a sampled 0.5
			// m with a 0.45 m cap gives halves of 0.25 and 0.225 m below; with no cap both halves
			// are equal.
			double gw = geomShoulderWidth != null ? Math.min(w, geomShoulderWidth.getValue(SI.METER)) : w;
			return new Occupant.Shape(w / 2, gw / 2, h, null);
		}
	}

	/** A vehicle body. */
	public static class PolyShapeGen implements IShapeGen {
		private static final long serialVersionUID = 1L;
		public final VehicleBody vehicle;

		public PolyShapeGen(VehicleBody vehicle) {
			this.vehicle = vehicle;
		}

		@Override
		public Occupant.Shape generate(long seed) {
			// Both radius arguments come from the vehicle, and the vehicle itself goes with the
			// shape; the seed is not used.
			return new Occupant.Shape(vehicle.radius, vehicle.radius, vehicle.height, vehicle);
		}
	}

	/**
	 * Draws one value from the distribution with the given Random and converts it to the given
	 * unit.
	 */
	private static double si(IDistributedVal<UnitDouble> v, Random rnd, Unit unit) {
		return v.getValue(rnd).getValue(unit);
	}

	/**
	 * The applier does nothing, so the name only serves getName and toString.
	 */
	public static final OccProp<String> PROP_NAME = new OccProp<>("OccProfile.NAME", "", 0, (o, v, r, kb) -> { });
	public static final OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL", null, 160705858904975L,
			(o, v, r, kb) -> o.maxVel = si(v, r, SI.METER.divide(SI.SECOND)));
	public static final OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME", null, 3772195293760533400L,
			(o, v, r, kb) -> o.accelTime = si(v, r, SI.SECOND));
	public static final OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR", null, 41361678648555699L,
			(o, v, r, kb) -> o.slowFactor = si(v, r, Unit.ONE));
	/**
	 * Samples an angle in radians and makes a horizontal unit direction from it; an angle of π/2
	 * gives roughly (0, 1, 0).
	 */
	public static final OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT", null, 0L, (o, v, r, kb) -> {
		double a = si(v, r, SI.RADIAN);
		o.orient = new Vector3d(Math.cos(a), Math.sin(a), 0);
	});
	public static final OccProp<IShapeGen> PROP_SHAPE = new OccProp<>("OccProfile.SHAPE", null, 0L,
			(o, v, r, kb) -> o.bodyShape = v.generate(o.rseed));
	/**
	 * Function properties are copied onto the occupant as given, with no sampling.
	 */
	public static final OccProp<Func1d> PROP_FUNDAMENTAL = new OccProp<>("OccProfile.FUNDAMENTAL", null, 0L, (o, v, r, kb) -> o.fundamental = v);
	public static final OccProp<Func1d> PROP_STAIR_SPEED_UP = new OccProp<>("OccProfile.SPEED_STAIR_UP", null, 0L, (o, v, r, kb) -> o.stairSpeedUp = v);
	public static final OccProp<Func1d> PROP_STAIR_SPEED_DOWN = new OccProp<>("OccProfile.SPEED_STAIR_DOWN", null, 0L, (o, v, r, kb) -> o.stairSpeedDown = v);
	public static final OccProp<Func1d> PROP_RAMP_SPEED_UP = new OccProp<>("OccProfile.SPEED_RAMP_UP", null, 0L, (o, v, r, kb) -> o.rampSpeedUp = v);
	public static final OccProp<Func1d> PROP_RAMP_SPEED_DOWN = new OccProp<>("OccProfile.SPEED_RAMP_DOWN", null, 0L, (o, v, r, kb) -> o.rampSpeedDown = v);
	/**
	 * Typed Object, so the occupant field takes whatever kind of value the profile holds,
	 * unchanged.
	 */
	public static final OccProp<Object> PROP_STAIR_FUNDAMENTAL_UP = new OccProp<>("OccProfile.FUNDAMENTAL_STAIR_UP", null, 0L, (o, v, r, kb) -> o.stairFundamentalUp = v);
	public static final OccProp<Object> PROP_STAIR_FUNDAMENTAL_DOWN = new OccProp<>("OccProfile.FUNDAMENTAL_STAIR_DOWN", null, 0L, (o, v, r, kb) -> o.stairFundamentalDown = v);
	public static final OccProp<Object> PROP_RAMP_FUNDAMENTAL_UP = new OccProp<>("OccProfile.FUNDAMENTAL_RAMP_UP", null, 0L, (o, v, r, kb) -> o.rampFundamentalUp = v);
	public static final OccProp<Object> PROP_RAMP_FUNDAMENTAL_DOWN = new OccProp<>("OccProfile.FUNDAMENTAL_RAMP_DOWN", null, 0L, (o, v, r, kb) -> o.rampFundamentalDown = v);
	public static final OccProp<SpeedInSmokeSim> PROP_SPEED_IN_SMOKE = new OccProp<>("speedInSmoke", null, 0L, (o, v, r, kb) -> o.speedInSmoke = v);
	public static final OccProp<ICurve> PROP_SOCIAL_DIST = new OccProp<>("OccProfile.PROP_SOCIAL_DIST", null, 756474136765175587L,
			(o, v, r, kb) -> o.socialDistance = si(v, r, SI.METER));
	public static final OccProp<Predicate<Occupant>> PROP_SOCIAL_DIST_FILTER = new OccProp<>("OccProfile.PROP_SOCIAL_DIST_FILTER", null, 0L,
			(o, v, r, kb) -> o.socialDistFilter = v);
	public static final OccProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new OccProp<>("OccProfile.RESTRICTED_COMPONENTS", null, 0L,
			(o, v, r, kb) -> o.restrictions = v);
	public static final OccProp<Predicate<AttractorSim>> PROP_ATTRACTOR_RESTRICTIONS = new OccProp<>("OccProfile.ATTRACTOR_RESTRICTIONS", null, 0L,
			(o, v, r, kb) -> o.attractorRestrictions = v);
	public static final OccProp<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY = new OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY", null, 574529506091934536L,
			(o, v, r, kb) -> o.attractorSusceptibility = si(v, r, Unit.ONE));
	/**
	 * Urn properties draw one entry from the urn with the property's Random.
	 */
	public static final OccProp<IUrn<Set<Tag>>> PROP_TAGS = new OccProp<>("OccProfileSim.TAGS", null, 0L, (o, v, r, kb) -> o.initialTags = v.getValue(r));
	public static final OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL", null, 59846346733L, (o, v, r, kb) -> o.avatar = v.getValue(r));
	public static final OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR", null, 0L, (o, v, r, kb) -> o.color = v);
	public static final OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", null, 14614216L,
			(o, v, r, kb) -> o.outputTimeHistory = v.getValue(r) ? 1 : 0);
	public static final OccProp<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = new OccProp<>("OccProfile.ESCALATOR_PREF", null, -6968375068520378298L,
			(o, v, r, kb) -> o.escalatorPref = v.getValue(r));
	public static final OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS", null, 1527562427425878947L,
			(o, v, r, kb) -> o.obeyOnewayDoors = v.getValue(r));
	public static final OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE", null, 281103528794162L,
			(o, v, r, kb) -> o.requiresAssistance = v.getValue(r));
	public static final OccProp<Double> PROP_REDUCTION_FACTOR = new OccProp<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST", null, 0L,
			(o, v, r, kb) -> o.reductionFactor = v);
	public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL", null, 691837209914168L,
			(o, v, r, kb) -> o.priority = v.getValue(r));
	public static final OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME", null, 4501553410181778L,
			(o, v, r, kb) -> o.persistTime = si(v, r, SI.SECOND));
	public static final OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>("OccProfile.COLLISION_RESPONSE_TIME", null, 2872109906997839L,
			(o, v, r, kb) -> o.collisionResponseTime = si(v, r, SI.SECOND));
	/**
	 * Reads the sampled value in a unit chosen by the spacing type.
	 */
	public static final OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING", null, 685236812626031156L, (o, v, r, kb) -> {
		o.spacingType = v.type;
		// COMFORT_DIST is read in metres, AREA in square metres and DENSITY per square metre; a
		// DENSITY spacing drawn as 2 is stored as 2 per m².
		o.spacingValue = si(v.val, r, v.type == SpacingType.COMFORT_DIST ? SI.METER : v.type == SpacingType.AREA ? SI.METER.pow(2) : Unit.ONE.divide(SI.METER.pow(2)));
	});
	public static final OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<>("OccProfile.BOUNDARY_LAYER", null, 265469670362069667L,
			(o, v, r, kb) -> o.boundaryLayer = si(v, r, SI.METER));
	public static final OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", null, 725907575970042L,
			(o, v, r, kb) -> o.localQueueTimeFactor = si(v, r, Unit.ONE));
	public static final OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", null, 625208248450526L,
			(o, v, r, kb) -> o.localTravelTimeFactor = si(v, r, Unit.ONE));
	public static final OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR", null, 686610875145200458L,
			(o, v, r, kb) -> o.tailTimeFactor = si(v, r, Unit.ONE));
	public static final OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", null, 9478288431L,
			(o, v, r, kb) -> o.currDoorPref = si(v, r, Unit.ONE));
	public static final OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", null, 18843351117539L,
			(o, v, r, kb) -> o.currRoomDistPenalty = si(v, r, SI.METER));
	public static final OccProp<ICurve> PROP_ELEVATOR_WAIT_TIME = new OccProp<>("OccProfile.ELEVATOR_WAIT_TIME", null, 0L,
			(o, v, r, kb) -> o.elevatorWaitTime = si(v, r, SI.SECOND));
	public static final OccProp<ICurve> PROP_ELEVATOR_WAIT_TIME_MAX = new OccProp<>("OccProfile.ELEVATOR_WAIT_TIME_MAX", null, 0L,
			(o, v, r, kb) -> o.elevatorWaitTimeMax = si(v, r, SI.SECOND));
	/**
	 * Shares its seed with PROP_ATTRACTOR_SUSCEPTIBILITY, so for one occupant both draw from
	 * identically seeded Randoms and give equal values when their curves are the same.
	 */
	public static final OccProp<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = new OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", null, 574529506091934536L,
			(o, v, r, kb) -> o.attractorSusceptibilityIdle = si(v, r, Unit.ONE));
	public static final OccProp<IUrn<Set<String>>> PROP_ANIMS_MOVING = new OccProp<>("OccProfile.MOVE_ANIMS", null, 1252506382136L,
			(o, v, r, kb) -> o.moveAnims = v.getValue(r));
	public static final OccProp<IUrn<Set<String>>> PROP_ANIMS_IDLE = new OccProp<>("OccProfile.IDLE_ANIMS", null, 113466752117554L,
			(o, v, r, kb) -> o.idleAnims = v.getValue(r));
	/**
	 * A fixed Float copied as given, with no sampling.
	 */
	public static final OccProp<Float> PROP_REAC_TIME = new OccProp<>("OccProfileSim.REAC_TIME", null, 0L, (o, v, r, kb) -> o.reacTime = v);

	/** The occupant properties by key (the key of the model's profile property that maps to each). */
	public static final Map<Object, IPropertySet.Prop<?>> PROFILE_PROPS_MAP;
	static {
		// This block must stay below every PROP_ field: static initializers run in text order, and
		// the array would otherwise hold nulls. The keys in the array are distinct, so each
		// property gets its own entry in array order.
		Map<Object, IPropertySet.Prop<?>> map = new LinkedHashMap<>();
		for (OccProp<?> p : new OccProp<?>[] { PROP_NAME, PROP_MAXVEL, PROP_ACCEL_TIME, PROP_SLOW_FACTOR, PROP_SHAPE, PROP_FUNDAMENTAL,
				PROP_STAIR_SPEED_UP, PROP_STAIR_SPEED_DOWN, PROP_RAMP_SPEED_UP, PROP_RAMP_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_UP,
				PROP_STAIR_FUNDAMENTAL_DOWN, PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_FUNDAMENTAL_DOWN, PROP_SPEED_IN_SMOKE, PROP_SOCIAL_DIST,
				PROP_SOCIAL_DIST_FILTER, PROP_RESTRICTED_COMPONENTS, PROP_ATTRACTOR_RESTRICTIONS, PROP_ATTRACTOR_SUSCEPTIBILITY, PROP_TAGS,
				PROP_OCCMODEL, PROP_COLOR, PROP_PRINT_EXTRA_OUTPUT, PROP_ESCALATOR_PREF, PROP_OBEY_ONEWAY_DOORS, PROP_REQUIRES_ASSISTANCE,
				PROP_REAC_TIME, PROP_INIT_ORIENT, PROP_REDUCTION_FACTOR, PROP_PRIORITY_LEVEL, PROP_PERSIST_TIME, PROP_COLLISION_RESPONSE_TIME,
				PROP_SPACING, PROP_BOUNDARY_LAYER, PROP_LOCAL_QUEUE_TIME_FACTOR, PROP_LOCAL_TRAVEL_TIME_FACTOR, PROP_TAIL_TIME_FACTOR,
				PROP_CURR_DOOR_PREF, PROP_CURRENT_ROOM_DIST_PENALTY, PROP_ELEVATOR_WAIT_TIME, PROP_ELEVATOR_WAIT_TIME_MAX,
				PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, PROP_ANIMS_MOVING, PROP_ANIMS_IDLE })
			map.put(p.key, p);
		// Read-only, since readResolve and every lookup by key share this map.
		PROFILE_PROPS_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * The profile's own values in the order first set; getProperty falls back to a default for a
	 * missing property, but applyToOcc visits only the entries here, so an unset property leaves
	 * the occupant's field untouched.
	 */
	private final Map<IPropertySet.Prop<?>, Object> d_values = new LinkedHashMap<>();

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Setting a property again replaces its value but keeps its first position. A null is
		// stored as an entry, so getProperty then returns null, not the default, and applyTo skips
		// it.
		d_values.put(prop, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		// Uses containsKey rather than a null check, so a property set to null reads as null
		// instead of its default.
		return d_values.containsKey(prop) ? (T)d_values.get(prop) : prop.defVal;
	}

	public String getName() {
		// Gives the empty-string default when no name is set.
		return getProperty(PROP_NAME);
	}

	/**
	 * Samples the profile's properties that pass the filter onto the occupant, each with the seed
	 * XORed with the property's own seed (as the model samples them).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void applyToOcc(Occupant occ, Random rnd, long seed, Predicate<? super IOccProp<?>> filter, KB kb) {
		// Entry order does not change the sampled values, because each property seeds its own
		// Random and writes its own fields.
		for (Map.Entry<IPropertySet.Prop<?>, Object> e : d_values.entrySet()) {
			// Skips entries keyed by plain properties that are not occupant properties, and those
			// the filter rejects; passing PROP_SHAPE as the filter applies only the body shape.
			if (!(e.getKey() instanceof IOccProp) || !filter.test((IOccProp<?>)e.getKey()))
				continue;
			((IOccProp)e.getKey()).applyTo(occ, e.getValue(), seed, kb);
		}
	}

	@Override
	public String toString() {
		// Shows the profile by its name, which is the empty string when none is set.
		return getName();
	}
}
