/*
 * Declares the scenario-wide simulation settings as typed property constants, each with a key, a
 * default value and display text, registered into the shared PROP_TYPES definition set. Values
 * live in each instance's PropertySet and are read and written through the inherited get and set
 * calls. Related properties are also grouped into composite properties for display. Two methods
 * turn the navigation mesh settings into the refinement options and maximum edge length used by
 * the mesh builder, and the constructor can zero the snapshot interval from a user preference.
 */
package merlin.data;

import static merlin.Intl.intl;
import static merlin.MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT;
import static merlin.data.MerlinData.SCENARIO_MARKER;
import static merlin.geom.Geometry.AREA_UNIT;
import static merlin.geom.Geometry.LENGTH_UNIT;
import static org.jscience.physics.units.NonSI.DEGREE_ANGLE;
import static org.jscience.physics.units.NonSI.INCH;
import static org.jscience.physics.units.NonSI.MINUTE;
import static org.jscience.physics.units.NonSI.PERCENT;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.MILLI;
import static org.jscience.physics.units.SI.SECOND;
import static org.jscience.physics.units.Unit.ONE;

import merlin.MerlinPrefs;
import merlin.actions.InfernoGeomBuilder.Param;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * One instance holds every simulation setting in d_props; its name is fixed and cannot be changed.
 */
public class SimParams extends AMerlinObj {

	/**
	 * Fixed serialization id; changing it stops previously serialized instances from being read
	 * back.
	 */
	static final long serialVersionUID = 8116442157363966490L;

	/**
	 * Root definition set that every property below registers into through attrStoreAsPlainOldData
	 * or attrStoreAsComposite. Static fields initialize in textual order, so this must stay above
	 * all of them or they would see null. The two lambdas read d_props and replace it with a fresh
	 * PropertySet.
	 */
	public static final PropertyDefs<SimParams> PROP_TYPES = PropertyDefs.defsRoot(SimParams.class, PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()));

	/**
	 * Switch that pairs with RUNTIME_MAX; the formatter shows Enabled or Disabled instead of true
	 * or false.
	 */
	public static final DisplayProp<Boolean> RUNTIME_MAX_FLAG = DisplayProps.build("SimParams.RUNTIME_MAX_FLAG", true, intl("Enable Time Limit"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue((v) -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default is 60 * 60 = 3600 seconds, which is one hour of simulation time.
	 */
	public static final DisplayProp<UnitDouble> RUNTIME_MAX = DisplayProps.build("SimParams.RUNTIME_MAX", new UnitDouble(60 * 60, SECOND), intl("Time Limit"), "", 1).
			attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> SHOW_RUNTIME_VIS = DisplayProps.build("SimParams.SHOW_RUNTIME_VIS", false, intl("Show Runtime Visualization"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Modes for refining navigation mesh faces; the chosen mode decides which of the NAVMESH_PROPS
	 * values the two mesh methods read.
	 */
	public enum NavMeshRefinement {
		NONE(intl("None"), intl("None")),
		EDGE_LENGTH(intl("Edge Length"), intl("Constrain edge length")),
		TRIANGLE_AREA(intl("Triangle Area"), intl("Constrain triangle area"));

		/**
		 * Short localized label for the mode.
		 */
		public final String name;
		/**
		 * Localized description; NAVMESH_REFINEMENT uses it as the displayed value.
		 */
		public final String desc;

		private NavMeshRefinement(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/**
	 * Defaults to NONE, in which case neither MAX_EDGE_LENGTH, MIN_ANGLE nor MAX_TRIANGLE_AREA is
	 * read.
	 */
	public static final DisplayProp<NavMeshRefinement> NAVMESH_REFINEMENT =
			DisplayProps.build("SimParams.NAVMESH_REFINEMENT",
					NavMeshRefinement.class, NavMeshRefinement.NONE, intl("Navigation Mesh Refinement"), "")
					.attrAddMarkers(SCENARIO_MARKER).attrFormatValue((v) -> v.desc).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Read only by getMeshBuilderParams in EDGE_LENGTH mode, as the maximum edge length passed to
	 * the builder.
	 */
	public static final DisplayProp<UnitDouble> MAX_EDGE_LENGTH = DisplayProps.build("SimParams.MAX_EDGE_LENGTH", new UnitDouble(2.5, METER), intl("Max Edge Length"), "", 0)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Read only in EDGE_LENGTH mode, where getFaceRefinementOptions passes its raw value rather
	 * than a unit-converted one.
	 */
	public static final DisplayProp<UnitDouble> MIN_ANGLE = DisplayProps.build("SimParams.MIN_ANGLE", new UnitDouble(0.0, DEGREE_ANGLE), intl("Min Angle"), "", 7)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Read only in TRIANGLE_AREA mode, both for the face options and to derive the maximum edge
	 * length.
	 */
	public static final DisplayProp<UnitDouble> MAX_TRIANGLE_AREA = DisplayProps.build("SimParams.MAX_TRIANGLE_AREA", new UnitDouble(2.0, METER.pow(2)), intl("Maximum Triangle Area"), "", 4)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default step of 0.025 s gives 40 simulation steps per second of simulated time.
	 */
	public static final DisplayProp<UnitDouble> DT_SIM = DisplayProps.build("SimParams.DT_SIM", new UnitDouble(0.025, SECOND), intl("Time Step Size"), "", 1).attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * Default 0.25 s means 3D output is written once every 10 steps at the default DT_SIM.
	 */
	public static final DisplayProp<UnitDouble> DT_VIS = DisplayProps.build("SimParams.DT_VIS", new UnitDouble(0.25, SECOND), intl("3D Output Freq."), "", 1).attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> DT_STATUS = DisplayProps.build("SimParams.DT_STATUS", new UnitDouble(0.5, SECOND), intl("Runtime Output Freq."), "", 1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> DT_CSV = DisplayProps
			.build("SimParams.DT_CSV", new UnitDouble(1.0, SECOND), intl("Data Output Freq."), intl("Controls how frequently (in sim time) output files are updated during the simulation."), 1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default of 120 s; the constructor sets it to 0 s when the snapshot preference is off inside
	 * a running application.
	 */
	public static final DisplayProp<UnitDouble> DT_SNAPSHOT = DisplayProps.build("SimParams.DT_SNAPSHOT", new UnitDouble(120.0, SECOND), intl("Snapshot Interval"), "", 1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> DT_STEER_UPDATE = DisplayProps.build("SimParams.DT_STEER_UPDATE", new UnitDouble(0.1, SECOND), intl("Steering update interval"), "", 1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Formatter shows Enabled or Disabled rather than the raw boolean.
	 */
	public static final DisplayProp<Boolean> HANDLE_COLLISIONS = DisplayProps.build("SimParams.HANDLE_COLLISIONS", true, intl("Collision Handling"), "")
			.attrAddMarkers(SCENARIO_MARKER).attrFormatValue(v -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> FORCE_SEPARATION = DisplayProps.build("SimParams.FORCE_SEPARATION", false, intl("Enable Forced Separation"),
			intl("Agents will always attempt to maintain personal distance (from profile) spacing."))
			.attrAddMarkers(SCENARIO_MARKER).attrFormatValue(v -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The boolean selects between two behavior modes, shown as Steering when true and SFPE when
	 * false.
	 */
	public static final DisplayProp<Boolean> REACTIVE_STEERING = DisplayProps
			.build("SimParams.REACTIVE_STEERING", true, intl("Behavior Mode"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(v -> v ? intl("Steering") : intl("SFPE"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> USE_PROFILE_FUNDAMENTAL = DisplayProps
			.build("SimParams.USE_PROFILE_FUNDAMENTAL", false, intl("Speed-Density Profile"), intl("Controls density/speed relationship"))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Plain typed property with no display label or scenario marker, but still stored with the
	 * other settings.
	 */
	public static final TypedProp<Boolean> USE_ADVANCED_PROFILE_SPEEDS = TypedProps.build("SimParams.USE_ADVANCED_PROFILE_SPEEDS", Boolean.class, false)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Plain unitless fraction; the default 0.15 means at least 15 percent of an occupant's maximum
	 * speed.
	 */
	public static final DisplayProp<Double> MIN_SFPE_VELOCITY_FRACTION = DisplayProps.build("SimParams.MIN_SFPE_VELOCITY_FRACTION",
			0.15, intl("Minimum Speed Fraction"), "<html>" + intl("Sets the minimum speed of occupants as a fraction of their maximum<br>speed for a given egress component."))
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Deprecated but still registered in PROP_TYPES, so its key stays defined for stored values.
	 */
	@Deprecated
	public static final TypedProp<Boolean> INERTIA = TypedProps.build("SimParams.INERTIA", Boolean.class, true)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> USE_DOOR_QUEUES = DisplayProps.build("SimParams.USE_DOOR_QUEUES", false, intl("Limit Door Flow Rate"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The unit is people per second per meter, built from the dimensionless unit given the
	 * alternate label pers.
	 */
	public static final DisplayProp<UnitDouble> SPECIFIC_FLOW_STEERING = DisplayProps
			.build("SimParams.SPECIFIC_FLOW_STEERING", new UnitDouble(1.32, ONE.alternate("pers").divide(SECOND).divide(METER)), intl("Specific Flow"), "", 12)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> DENSITY_MAX = DisplayProps.build("SimParams.DENSITY_MAX", new UnitDouble(1.88, SIUS.unit(3)), intl("Max Room Density"),
			intl("Controls the maximum number of occupants that may occupy a room at a time, ignoring initial loads."), 3)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default is 150 millimeters.
	 */
	public static final DisplayProp<UnitDouble> DOOR_BOUNDARY_LAYER = DisplayProps
			.build("SimParams.DOOR_BOUNDARY_LAYER", new UnitDouble(150.0, MILLI(METER)), intl("Boundary Layer"), "", 0)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Unitless factor with a default of 0.10.
	 */
	public static final DisplayProp<Double> MIN_FLOWRATE_FACTOR = DisplayProps
			.build("SimParams.MIN_FLOWRATE_FACTOR", 0.10, intl("Minimum flowrate factor"), "<html>"
					+ intl("Controls the minimum flowrate occupants will observe at doors.<br>Lower values will allow occupants to recognize low-flow doors<br>but may cause excessive queue-switching."))
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The formatter shows the two policies by name instead of true or false.
	 */
	public static final DisplayProp<Boolean> DOOR_FLOW_DENSITY_FLAG = DisplayProps.build("SimParams.DOOR_FLOW_DENSITY_FLAG", true, intl("Flow Rates at High Density"), "")
			.attrAddMarkers(SCENARIO_MARKER).attrFormatValue((v) -> v ? intl("Use a Calculated Specific Flow") : intl("Always Use Max Specific Flow"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Deprecated but still registered with a default of 0.6.
	 */
	@Deprecated
	public static final TypedProp<Double> ELEVATOR_SIZE_FACTOR = TypedProps.build("SimParams.ELEVATOR_SIZE_FACTOR", Double.class, 0.6)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default tolerance is one inch.
	 */
	public static final DisplayProp<UnitDouble> MAX_TRIM_ERROR = DisplayProps.build("SimParams.MAX_TRIM_ERROR", new UnitDouble(1.0, INCH), intl("Max Agent Radius Trim Error"), "", 0)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Works together with LOW_SPEED_AVERAGING_TIME: the velocity averaged over that trailing
	 * window is compared against this threshold.
	 */
	public static final DisplayProp<UnitDouble> LOW_SPEED_THRESHOLD = DisplayProps
			.build("SimParams.LOW_SPEED_THRESHOLD", new UnitDouble(0.25, METER.divide(SECOND)), intl("Congestion Velocity"),
					"<html>" + intl("A velocity threshold for determining whether an occupant is experiencing congestion.<br>"
							+ "If their average velocity is less than this value, they are experiencing congestion."),
					5)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> LOW_SPEED_AVERAGING_TIME = DisplayProps
			.build("SimParams.LOW_SPEED_AVERAGING_TIME", new UnitDouble(10, SECOND), intl("Congestion Averaging Time"),
					"<html>" + intl("The trailing time period over which to average an occupant's velocity to determine<br>congestion."),
					1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * True means per-occupant detail goes into one merged file, and false means one file per
	 * occupant.
	 */
	public static final DisplayProp<Boolean> OCC_CSV_FILE_MERGE = DisplayProps
			.build("SimParams.OCC_CSV_FILE_MERGE", true, intl("Detailed Occupant Data"),
					"<html>" + intl("If \"Output Detailed Data\" is turned on per-occupant, this<br>determines how to generate the resulting output files."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue((v) -> v ? intl("Merge into one file") : intl("Create one file per occupant"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> WRITE_JSON_FILES = DisplayProps
			.build("SimParams.WRITE_JSON_FILES", false, intl("Write JSON Output Files"),
					intl("Writes output files to an additional JSON format. Useful for accessing simulation data programmatically"))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> WRITE_OCCUPANT_PARAMS_FILE = DisplayProps
			.build("SimParams.WRITE_OCCUPANT_PARAMS_FILE", true, intl("Write Occupant Parameter File"),
					intl("Writes an output file containing resolved occupant profile parameters for each occupant."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> WRITE_SOCIAL_DISTANCE = DisplayProps.build("SimParams.WRITE_SOCIAL_DISTANCE", false, intl("Enable Interpersonal Distance Reporting"), "")
			.attrAddMarkers(SCENARIO_MARKER).attrFormatValue((v) -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Distance reported on when WRITE_SOCIAL_DISTANCE is enabled; the two are grouped in
	 * SOCIAL_DISTANCE_PROPS.
	 */
	public static final DisplayProp<UnitDouble> SOCIAL_DISTANCE = DisplayProps
			.build("SimParams.SOCIAL_DISTANCE", new UnitDouble(2, METER), intl("Reference Distance"), intl("Used to measure accumulated contact over time."), 0).attrAddMarkers(SCENARIO_MARKER).
			attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> MEASUREMENT_REGION_SEEK_SPEED = DisplayProps
			.build("SimParams.MEASUREMENT_REGION_SEEK_SPEED", true, intl("Include Seek Speed in Measurement Region Files"),
					intl("In measurement region output files, includes a column that indicates the occupant speed relative to seek direction."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Plain double with no unit attached, unlike the UnitDouble settings.
	 */
	public static final DisplayProp<Double> EDGE_ERROR = DisplayProps
			.build("SimParams.EDGE_ERROR", 0.1, intl("Curve error"),
					intl("Sets the amount of error when converting curved CAD lines to straight lines when generating model elements."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Double> FACE_ERROR = DisplayProps
			.build("SimParams.FACE_ERROR", 0.1, intl("Face error"),
					intl("Sets the amount of error when converting curved CAD faces to polygons when generating model elements."))
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> SMV_DATA_ENABLE = DisplayProps.build("SimParams.SMV_DATA_ENABLE", false, intl("Enable FDS Integration"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrFormatValue(v -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Deprecated but still registered with a default of false.
	 */
	@Deprecated
	public static final TypedProp<Boolean> SMV_SMOKE_SLOW_ENABLE = TypedProps.build("SimParams.SMV_SMOKE_SLOW_ENABLE", Boolean.class, false)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default is null, so no Smokeview file is named until one is set.
	 */
	public static final DisplayProp<String> SMV_DATA_FILE_NAME = DisplayProps.build("SimParams.SMV_DATA_FILE_NAME", String.class, null, intl("Smokeview File"), "").attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> FDS_SIM_TIME_OFFSET = DisplayProps
			.build(SimParams.FDS_SIM_TIME_OFFSET, new UnitDouble(0.0, SECOND), intl("FDS Simulation Time Offset"),
					"<html>" + intl("The time that FDS results should start in the Pathfinder simulation. Negative<br>values will start the FDS results before the Pathfinder simulation begins."),
					1)
			.attrAddMarkers(SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default is an oxygen concentration of 19.5 percent.
	 */
	public static final DisplayProp<UnitDouble> HYPOXIA_LIMIT = DisplayProps.build("SimParams.HYPOXIA_LIMIT", new UnitDouble(19.5, PERCENT), intl("Hypoxia FED Threshold"),
			intl("The oxygen concentration at hypoxia contributes to FED."), 10)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<Boolean> ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS = DisplayProps
			.build("SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS", false, intl("Enable visualized sideways movement of vehicles"),
					"<html>"
							+ intl(
									"Enables the visualization of vehicles moving sideways without changing the simulation.<br>NOTE: Sideways movement must still be enabled per vehicle shape."))
			.attrAddMarkers(SCENARIO_MARKER).attrFormatValue(v -> v ? intl("Enabled") : intl("Disabled"))
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Default is 15 minutes.
	 */
	public static final DisplayProp<UnitDouble> ATTRACTOR_DEFAULT_IDLE_TIME = DisplayProps
			.build("SimParams.ATTRACTOR_DEFAULT_IDLE_TIME", new UnitDouble(15, MINUTE), intl("Default Trigger Idle Time"),
					"<html>" + intl("Used to determine when an occupant should use a trigger if they<br>do not know how long they will be waiting."), 1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> OCC_TARGET_CONFLICT_RESOLVE_TIME = DisplayProps
			.build("SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME", new UnitDouble(5, SECOND), intl("Occupant Target Resolve Time"),
					"<html>" + intl(
							"The maximum amount of time an occupant can spend trying to reserve<br>an <b>Occupant Target</b> when there are conflicting requests for the<br>targets. This is used with the <b>Goto Occupant Target</b> behavior<br>action.<p>"
									+ "Lower values may increase the time to complete a simulation<br>but will allow occupants to reserve their targets in shorter simulation<br>time."),
					1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> DYNAMIC_TARGET_SEARCH_DT = DisplayProps
			.build("SimParams.DYNAMIC_TARGET_SEARCH_DT", new UnitDouble(0.25, SECOND), intl("Goto Occupant Search Interval"),
					"<html>" + intl(
							"For a <b>Goto Occupant</b> behavior action, if a destination occupant is not<br>found, this parameter defines the amount of simulation time until another<br>search is performed.<p>"
									+ "Lower values may increase the time to complete a simulation if there are<br>many potential destination occupants, but will allow occupants to respond<br>more quickly to changes in the model."),
					1)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Groups the behavior settings into one composite property, stored through
	 * attrStoreAsComposite. It must come after its members, because static initialization runs in
	 * textual order and earlier references would be null.
	 */
	static final CompositeProp BEHAVIOR_PROPS = CompositeProps.build(
			REACTIVE_STEERING,
			DOOR_FLOW_DENSITY_FLAG, DT_STEER_UPDATE,
			HANDLE_COLLISIONS, FORCE_SEPARATION,
			USE_DOOR_QUEUES, DOOR_BOUNDARY_LAYER,
			SPECIFIC_FLOW_STEERING, MIN_FLOWRATE_FACTOR,
			DENSITY_MAX, USE_PROFILE_FUNDAMENTAL,
			MIN_SFPE_VELOCITY_FRACTION
	).attrAddMarkers(SCENARIO_MARKER).attrStoreAsComposite(PROP_TYPES).attrFinish();

	/**
	 * Keeps the reporting switch together with its reference distance.
	 */
	static final CompositeProp SOCIAL_DISTANCE_PROPS = CompositeProps.build(
			WRITE_SOCIAL_DISTANCE, SOCIAL_DISTANCE
	).attrAddMarkers(SCENARIO_MARKER).attrStoreAsComposite(PROP_TYPES).attrFinish();

	/**
	 * Puts the refinement mode next to the three values it chooses between.
	 */
	static final CompositeProp NAVMESH_PROPS = CompositeProps.build(
			NAVMESH_REFINEMENT, MAX_TRIANGLE_AREA, MAX_EDGE_LENGTH, MIN_ANGLE)
			.attrAddMarkers(SCENARIO_MARKER).attrStoreAsComposite(PROP_TYPES).attrFinish();

	/**
	 * Groups the FDS and Smokeview integration settings.
	 */
	static final CompositeProp SMV_PROPS = CompositeProps.build(
			SMV_DATA_ENABLE, SMV_DATA_FILE_NAME, FDS_SIM_TIME_OFFSET, HYPOXIA_LIMIT
	).attrAddMarkers(SCENARIO_MARKER).attrStoreAsComposite(PROP_TYPES).attrFinish();

	/**
	 * Backing store for every property value. The field initializer runs before the constructor
	 * body, so set() in the constructor has a set to write into. The PROP_TYPES setter lambda may
	 * replace it with a new PropertySet.
	 */
	private PropertySet d_props = new PropertySet();

	/**
	 * The preference is read only when an application is running; if Application.getApp() is null,
	 * DT_SNAPSHOT keeps its 120 s default.
	 */
	public SimParams() {
		if (Application.getApp() != null && !MerlinPrefs.getBoolean(BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT)) {
			set(DT_SNAPSHOT, new UnitDouble(0.0, SECOND));
		}
	}

	/**
	 * Restores from a newly built instance, so the snapshot preference check in the constructor is
	 * applied again as part of the reset.
	 */
	public void reset() {
		restoreFrom(new SimParams());
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * The default label sits with NONE, so any unlisted mode falls back to NO_REFINEMENT.
	 * EDGE_LENGTH passes only the minimum angle, because the edge length limit goes separately
	 * through getMeshBuilderParams. TRIANGLE_AREA converts the area to Geometry.AREA_UNIT before
	 * passing it.
	 */
	public Face.RefinementOptions getFaceRefinementOptions() {
		switch (get(NAVMESH_REFINEMENT)) {
			default:
			case NONE:
				return Face.NO_REFINEMENT;
			case EDGE_LENGTH:
				return new Face.RefinementOptions(get(MIN_ANGLE).getRawValue());
			case TRIANGLE_AREA:
				return new Face.RefinementOptions(get(MAX_TRIANGLE_AREA).get(Geometry.AREA_UNIT), 0);
		}
	}

	/**
	 * Combines the face options with a maximum edge length that depends on the same refinement
	 * mode. NONE uses Double.MAX_VALUE meters, so edges are in practice unlimited.
	 */
	public Param getMeshBuilderParams() {
		Face.RefinementOptions refOptions = getFaceRefinementOptions();
		UnitDouble maxEdgeLen;
		switch (get(NAVMESH_REFINEMENT)) {
			default:
			case NONE:
				maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
				break;
			case EDGE_LENGTH:
				maxEdgeLen = get(MAX_EDGE_LENGTH);
				break;
			case TRIANGLE_AREA:
				// The area is read in AREA_UNIT, and the derived length is wrapped in LENGTH_UNIT.
				double area = get(MAX_TRIANGLE_AREA).get(AREA_UNIT);
				// This is the side of an equilateral triangle with the given area: s = 2 * sqrt(A)
				// / 3^0.25, written as sqrt(A) * 2 / 3 * 3^0.75. The expression evaluates left to
				// right as doubles, so 2 / 3 is not integer division. For the default A = 2.0:
				// sqrt(2) = 1.4142, times 2 / 3 gives 0.9428, and times 3^0.75 = 2.2795 gives
				// about 2.149.
				double len = Math.sqrt(area) * 2 / 3 * Math.pow(3, 0.75);
				maxEdgeLen = new UnitDouble(len, LENGTH_UNIT);
				break;
		}

		return new Param(maxEdgeLen, refOptions);
	}

	@Override
	public String getName() {
		// Always the same localized name, whatever the stored properties hold.
		return intl("Simulation Parameters");
	}

	@Override
	public void setName(String newValue) {
		// the name is fixed
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}
}
