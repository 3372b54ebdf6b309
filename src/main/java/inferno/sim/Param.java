/*
 * Holds every setting of a simulation run as public fields with defaults, and derives output file
 * paths from a base input name and directory when constructed. Other code reads and writes these
 * fields by name through reflection: set parses a text value according to the field's declared
 * type, and get returns the boxed value. Two runtime annotations tag the file-path fields; they
 * decide which strings set resolves against a directory, which paths deserialization rewrites, and
 * which files getOuputFiles reports. The I/O streams are transient, so readObject restores them
 * after the other fields are read.
 */
package inferno.sim;

import common.io.FileUtil;

import inferno.io.InfernoOIS;
import inferno.sim.path.PathGen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.geometry.Util;

public class Param implements Serializable {
	/**
	 * Fixed at 1; changing it makes previously serialized Param objects fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Marks String fields that hold file paths; set resolves these against its absolutePath
	 * argument, which needs RUNTIME retention to be visible through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IOFile {
	}
	/**
	 * Marks paths the run writes; readObject rewrites these through InfernoOIS and getOuputFiles
	 * returns them, both found by reflection at run time.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OutputFile {}

	public double max_time = 0;
	public boolean show_vis = false;

	// Output files
		@IOFile
		@OutputFile
	public String out_occ_time_history = "vis.pfd";
		@IOFile
		@OutputFile
	public String out_geom_time_history  = "geomvis.pfg";
		@IOFile
		@OutputFile
	public String out_summary = "summary.txt";
		@IOFile
		@OutputFile
	public String out_summary_json = "summary.json";
		@IOFile
		@OutputFile
	public String out_performance = "performance.txt";
		@IOFile
		@OutputFile
	public String out_stuck = "stuck.txt";
		@IOFile
		@OutputFile
	public String out_room_usage = "rooms.csv";
		@IOFile
		@OutputFile
	public String out_door_usage = "doors.csv";
		@IOFile
		@OutputFile
	public String out_occ_cumulative = "occupants.csv";
		@IOFile
		@OutputFile
	public String out_occ_detailed = "occupants_detailed.csv";
		/**
		 * The literal {id} token is kept in the string; nothing in this class substitutes it.
		 */
		@IOFile
		@OutputFile
	public String out_occ_individual = "occupant_{id}.csv";
		@IOFile
		@OutputFile
	public String out_sd_transient = "sd_transient.csv";
		@IOFile
		@OutputFile
	public String out_sd_accumulated = "sd_accumulated.csv";
		@IOFile
		@OutputFile
	public String out_group_info = "groups.csv";
		@IOFile
		@OutputFile
	public String out_attractor_info = "triggers.csv";
		@IOFile
		@OutputFile
	public String out_occtargets_info = "occtargets.csv";
		@IOFile
		@OutputFile
	public String out_dt_info = "dt.csv";
		@IOFile
		@OutputFile
	public String out_occ_params = "occupant_params.csv";
		/**
		 * The constructor never reassigns this field, so it keeps the relative name clear.csv
		 * unless set changes it.
		 */
		@IOFile
		@OutputFile
	public String out_clear_times = "clear.csv";
		@IOFile
		@OutputFile
	public String out_queues_info = "queues.csv";
		@IOFile
		@OutputFile
	public String out_queue_paths_info = "queue_paths.csv";
		@IOFile
		@OutputFile
	public String out_queue_service_info = "queue_services.csv";

		@IOFile
		@OutputFile
	public String out_snapshot_base = "snapshot";

		@IOFile
		@OutputFile
	public String out_results = "results.pfr";
		@IOFile
		@OutputFile
	public String out_combined_json = "out.json";
		@IOFile
		@OutputFile
	public String out_doors_json = "doors.json";
		@IOFile
		@OutputFile
	public String out_measurement_regions_json = "meaurement_regions.json";
		@IOFile
		@OutputFile
	public String out_rooms_json = "rooms.json";

		@IOFile
		@OutputFile
	public String out_sd_transient_json = "sd_transient.json";
		@IOFile
		@OutputFile
	public String out_sd_accumulated_json = "sd_accumulated.json";

		@IOFile
		@OutputFile
	public String out_occtargets_json = "occtargets.json";
		@IOFile
		@OutputFile
	public String out_attractors_json = "triggers.json";
		@IOFile
		@OutputFile
	public String out_occ_params_json = "occupant_params.json";
		@IOFile
		@OutputFile
	public String out_occ_detailed_json = "occupants_detailed.json";
		@IOFile
		@OutputFile
	public String out_occ_cummulative_json = "occupants.json";
		@IOFile
		@OutputFile
	public String out_occ_individual_json = "occupant_{id}.json";
		@IOFile
		@OutputFile
	public String out_groups_json = "groups.json";

		@IOFile
		@OutputFile
	public  String out_queues_json = "queues.json";
		@IOFile
		@OutputFile
	public  String out_queue_paths_json = "queue_paths.json";
		@IOFile
		@OutputFile
	public  String out_queue_services_json = "queue_services.json";
	
	
	
	
	
	@IOFile
	public String imported_geom = "importedgeom." + "geom";

	// Input files
	@IOFile
	public String views = "views.json";
	@IOFile
	public String input = "input.txt";
	@IOFile
	public String in_simulations = "_simulations.json";
	        
        public String scenario = "<default>";
    
    
	public String dir;

	// Streams are not serialized; readObject resets them
	public transient PrintStream out = System.out, err = System.err;
	public transient InputStream in = System.in;

	
	public double dt_init = 0.025; // occupant timestep
	public double dt_vis = 0.25; // save animation frame
	public double dt_wall_meta = 0.5; // quadtree and tessellation updates
	public double dt_csv_data = 5.0;
	public double dt_snapshot = 120.;

	public PathGen.PathCleanup path_cleanup = PathGen.PathCleanup.IF_NECESSARY;

	public int slower = 0; // slow-down ratio

	public boolean handle_collisions = false; // simple rule to push occs apart
	public boolean force_separation = false; // calculate force-based push-away
	public boolean reactive_steering = true; // update local env for group planner
	public boolean inertia = true;

	public boolean vel_from_density = true;
	public double specific_flowrate_max = 1.32;

	public boolean door_flow_from_density = true; // manage door flow based on density
	public double door_flow_density_min = 1.9;
	public double door_flow_density_max = 3.0;

	@Deprecated
	public boolean print_performance = false;
	public double density_max = 3.55;
	/**
	 * One inch, converted to meters by Util.inchesToMeters.
	 */
	public double max_trim_error = Util.inchesToMeters(1.);
	public double elevator_call_distance = 0.5; // how far a stop can be before elevator becomes unavailable
	public double min_repath_dt = 1.;
	public double max_repath_dt = 4.;
	public double local_tail_tol_frac = 0.1;
	public double local_speed_avg_time = 2.0;
	public double door_queue_update_interval = 0.1;
	public double max_pathspeed_history = 5.0;
	public double pathspeed_history_freq = 4.;

	public double door_flowrate_f0 = 0.05; // [seconds] IMPULSE PARAM: occ may begin to transit member of door group after this time
	
	public double door_flowrate_Q = 0.5; // [persons] SATURATION PARAM: after this many persons transit door, stop flowing

	public boolean realtime = false;
	public double boundary_layer = 0.15;
	public boolean shutdown_empty = true;
	public double low_speed_threshold = .25; // meters/second
	public double low_speed_averaging_time = 5.0; // seconds

	public boolean occ_csv_file_as_one = false;
	public boolean write_occ_params_file = true;

	public boolean social_distance_csv_output = false;
	public double social_distance_value = 2.0;

	public boolean measurement_region_seekspeed = false;

	public boolean smvDataEnable = false;
	public String smvDataFilePath = null;
	public long smvDataLastModified = 0L;
	public double smvFDSTimeOffset = 0.0;
	public double smvHypoxiaLimit = 0.195;

	public double min_flowrate_factor = 0.10;

	/**
	 * 15 × 60 = 900, fifteen minutes written in seconds.
	 */
	public double attr_default_idle_time = 15.0 * 60.0;
	
	public double occtarget_conflict_resolve_time = 5.0; // [sec]
    
        public boolean enable_json_output = false;
        
        // frequency of search for target-seeking occupants that have no target
        public double dynamictarget_search_dt = 0.25;

	
	/**
	 * Initialize the parameters, deriving the output file names from the base name and directory
	 * @param baseName
	 * @param simulations
	 * @param scenario
	 * @param dir
	 */
	public Param(String baseName, String simulations, String scenario, String dir){
		// Strips one trailing lower-case ".txt", e.g. "model.txt" gives "model", "model.txt.txt"
		// gives "model.txt", and "model" stays unchanged; a null baseName throws
		// NullPointerException here.
		String rootFn = baseName.replaceAll("\\.txt$", "");
		// input receives the stripped root, not the name that was passed in.
		this.input = rootFn;
		this.scenario = scenario;
		this.dir = dir;
		
		// Every derived output path below is built under this directory; a null dir makes the File
		// constructor throw NullPointerException.
		File dirf = new File(dir);
		// Stored exactly as given, without resolving it against dir.
		this.in_simulations = simulations;
		
		
		// Get the output filenames from the util library
		this.out_room_usage = FileUtil.getNodesFn(dirf, rootFn).getPath();
		this.out_door_usage = FileUtil.getDoorsFn(dirf, rootFn).getPath();
		this.out_occ_cumulative = FileUtil.getOccsFn(dirf, rootFn).getPath();
		this.out_occ_detailed = FileUtil.getOccsDetailedFn(dirf, rootFn).getPath();
		this.out_occ_params = FileUtil.getOccParamsFn(dirf, rootFn).getPath();
		this.out_occ_individual = FileUtil.getOccFn(dirf, rootFn).getPath();
		
		// getSuffixFn receives the suffix literally, including its leading underscore and
		// extension.
		this.out_sd_transient = FileUtil.getSuffixFn(dirf, rootFn, "_sd_transient.csv").getPath();
		this.out_sd_accumulated = FileUtil.getSuffixFn(dirf, rootFn, "_sd_accumulated.csv").getPath();

		this.out_group_info = FileUtil.getSuffixFn(dirf, rootFn, "_groups.csv").getPath();
		this.out_attractor_info = FileUtil.getSuffixFn(dirf, rootFn, "_triggers.csv").getPath();
		this.out_occtargets_info = FileUtil.getSuffixFn(dirf, rootFn, "_occtargets.csv").getPath();
		this.out_dt_info = FileUtil.getSuffixFn(dirf, rootFn, "_dt.csv").getPath();
		
		this.out_queues_info = FileUtil.getSuffixFn(dirf, rootFn, "_queues.csv").getPath();
		this.out_queue_paths_info = FileUtil.getSuffixFn(dirf, rootFn, "_queue_paths.csv").getPath();
		this.out_queue_service_info = FileUtil.getSuffixFn(dirf, rootFn, "_queue_services.csv").getPath();

		this.out_combined_json = FileUtil.getCombinedJsonFn(dirf, rootFn).getPath();
		this.out_doors_json = FileUtil.getDoorsJsonFn(dirf, rootFn).getPath();
		this.out_rooms_json = FileUtil.getRoomsJsonFn(dirf, rootFn).getPath();
		this.out_attractors_json = FileUtil.getAttractorsJsonFn(dirf, rootFn).getPath();
		this.out_summary_json = FileUtil.getSummaryJsonFn(dirf, rootFn).getPath();
		this.out_occ_cummulative_json = FileUtil.getSuffixFn(dirf, rootFn, "_occupants.json").getPath();
		this.out_occ_individual_json = FileUtil.getSuffixFn(dirf, rootFn, "_occupant_{id}.json").getPath();
		this.out_occ_detailed_json = FileUtil.getOccDetailedJsonFn(dirf, rootFn).getPath();
		
		this.out_measurement_regions_json = FileUtil.getMeasurementRegionsJsonFn(dirf, rootFn).getPath();
		
		this.out_sd_transient_json = FileUtil.getSdTransientJsonFn(dirf, rootFn).getPath();
		this.out_sd_accumulated_json = FileUtil.getSuffixFn(dirf, rootFn, "_sd_accumulated.json").getPath();
		
		this.out_occtargets_json = FileUtil.getOccTargetsJsonFn(dirf, rootFn).getPath();
		this.out_occ_params_json = FileUtil.getOccParamsJsonFn(dirf, rootFn).getPath();
		this.out_groups_json = FileUtil.getGroupsJsonFn(dirf, rootFn).getPath();
		this.out_queues_json = FileUtil.getQueuesJsonFn(dirf, rootFn).getPath();
		this.out_queue_paths_json = FileUtil.getQueuePathsJsonFn(dirf, rootFn).getPath();
		this.out_queue_services_json = FileUtil.getQueueServicesJsonFn(dirf, rootFn).getPath();

		
		this.out_summary = FileUtil.getSummaryFn(dirf, rootFn).getPath();
		this.out_performance = FileUtil.getPerformanceFn(dirf, rootFn).getPath();
		this.out_stuck = FileUtil.getSuffixFn(dirf, rootFn, "_stuck.txt").getPath();
		this.out_snapshot_base = FileUtil.getSnapshotBase(dirf, rootFn).getPath();
		
		this.out_occ_time_history = FileUtil.getOccHistFn(dirf, rootFn).getPath();
		this.out_geom_time_history = FileUtil.getGeomHistFn(dirf, rootFn).getPath();
		this.out_results = FileUtil.getResultsFn(dirf, rootFn).getPath();
	}	
	
	/**
	 * ObjectInputStream calls this private hook instead of the default field restore.
	 */
	private void readObject(ObjectInputStream ois)  throws IOException, ClassNotFoundException{
		// Must run first: it fills the non-transient fields that the loop below reads and
		// rewrites.
		ois.defaultReadObject();
		
		// initialize these, because we can't read/write them
		this.out = System.out;
		this.err = System.err;
		this.in = System.in;
		try {
			// Fix the output files based on the location of input files so it will work on a different machine
			for (Field field : Param.class.getDeclaredFields()){
				if (field.isAnnotationPresent(OutputFile.class)){
					field.setAccessible(true);
					
					Object outFile = field.get(this);
					// Null paths fail this instanceof test and are left as null.
					if (outFile instanceof String){
						String fixed = InfernoOIS.adjustOutputPath(ois, (String) outFile);
						field.set(this, fixed);
					}
					
				}
			}
		} catch (Exception e){
			// Any failure stops the loop: fields already adjusted keep their new paths, the rest
			// keep their deserialized values, and deserialization still completes.
			LOGGER.log(Level.WARNING, "Error adjusting output file paths during deserialization: " + e.getMessage());
		}
	}

	private static Logger LOGGER = Logger.getLogger(Param.class.getName());

	public void set(String key, String val){
		set(key, val, null);
	}
	/**
	 * Looks up a public field by exact, case-sensitive name and converts val to that field's type;
	 * every failure ends in a RuntimeException.
	 */
	public void set(String key, String val, String absolutePath) {

		//backwards compatibility
		if (key.equalsIgnoreCase("out_time_history")) key = "out_occ_time_history";
		
		try {
			// getField finds only public fields, inherited ones included; an unknown key throws
			// NoSuchFieldException and ends up in the catch below.
			Field f = getClass().getField(key);
			Class<?> c = f.getType();
			// Dispatches on the simple type name, so only the primitives double, int, boolean and
			// long, plus String and enums, are accepted; a boxed Double would reach the final
			// exception. Booleans are read as integers: "1" gives true, "0" gives false, and
			// "true" throws NumberFormatException.
			if (c.getSimpleName().equals("double"))
				f.set(this, Double.parseDouble(val));
			else if (c.getSimpleName().equals("int"))
				f.set(this, Integer.parseInt(val));
			else if (c.getSimpleName().equals("boolean"))
				f.set(this, Integer.parseInt(val) != 0);
			else if (c.getSimpleName().equals("long"))
				f.set(this, Long.parseLong(val));
			else if (c.getSimpleName().equals("String")) {
				// Relative values are placed under absolutePath, e.g. absolutePath "/runs/a" with
				// val "out.csv" becomes "/runs/a/out.csv".
				if (absolutePath != null && f.isAnnotationPresent(Param.IOFile.class)) {
					val = new File(absolutePath, val).getAbsolutePath();
				}
				f.set(this, val);
			} else if (c.isEnum()) {
				// The text must equal a constant name exactly, e.g. "IF_NECESSARY" for
				// path_cleanup; anything else throws IllegalArgumentException.
				f.set(this, Enum.valueOf((Class<Enum>) c, val));
			} else throw new Exception("Error setting param " + key);
		} catch (Exception e) {
			// The stack trace is printed, then the failure is rethrown unchecked, keeping only the
			// original message behind the "[0985]" prefix.
			e.printStackTrace();
			throw new RuntimeException("[0985] " + e.getMessage());
		}
	}

	/**
	 * Returns primitives boxed; a null result means either an unknown or inaccessible key or a
	 * field that holds null.
	 */
	public Object get(String key) {
		try {
			return getClass().getField(key).get(this);
		} catch (Exception e) {
			System.err.println("[0986] " + e.getMessage());
			return null;
		}
	}
	
	public File[] getOuputFiles(){
		List<File> files = new ArrayList<File>();
		for (Field field : this.getClass().getFields()){
			if (field.isAnnotationPresent(OutputFile.class)){
				try {
					Object val = field.get(this);
					// The cast holds because every @OutputFile field here is a String.
					if (val != null) files.add(new File ((String)val));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		
		return files.toArray(new File[files.size()]);
	}

	
	@Override
	public String toString(){
		Map<String, Object> fieldMap = new HashMap<String, Object>();
		Field[] fields = this.getClass().getFields();

		for (Field fd : fields){
			String name = fd.getName();
			fd.setAccessible(true);
			try {
				// Skipping transient fields leaves out, err and in out of the text.
				boolean tran = Modifier.isTransient(fd.getModifiers());
				if (!tran){
					Object obj = fd.get(this);
					fieldMap.put(name, obj);
				}
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
			} catch ( IllegalAccessException e ) {
				e.printStackTrace();
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : fieldMap.entrySet()){
			// Map.Entry.toString gives each line as name=value.
			sb.append(entry.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
