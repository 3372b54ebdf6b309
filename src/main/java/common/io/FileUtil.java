/*
 * Builds File objects for a run's input and result files by joining a root name with a fixed
 * suffix inside a given directory. Every getter only computes a name; nothing is created, checked
 * or opened on disk. Most results are dir/rootFn plus one suffix constant. The views and geometry
 * files instead move up to the parent directory when there is more than one variation, and
 * getSuffixFn accepts any suffix for files that have no dedicated getter.
 */
package common.io;

import java.io.File;

/**
 * All file names are relative to the relevant input/output directory.
 */

public class FileUtil
{
	/**
	 * Suffixes are appended to the root name with no separator added, so root "model" plus this
	 * one gives "model_doors.csv".
	 */
	public static final String SUFFIX_DOORS              = "_doors.csv";
	public static final String SUFFIX_ROOMS              = "_rooms.csv";
	public static final String SUFFIX_OCCUPANTS          = "_occupants.csv";
	public static final String SUFFIX_OCCUPANTS_DETAILED = "_occupants_detailed.csv";
	public static final String SUFFIX_SD_TRANSIENT       = "_sd_transient.csv";
	public static final String SUFFIX_SD_ACCUMULATED     = "_sd_accumulated.csv";
	public static final String SUFFIX_GROUP_INFO         = "_groups.csv";
	public static final String SUFFIX_ATTRACTORS	     = "_triggers.csv";
	public static final String SUFFIX_OCCTARGETS	     = "_occtargets.csv";
	public static final String SUFFIX_DT_INFO            = "_dt.csv";
	public static final String SUFFIX_QUEUES             = "_queues.csv";
	public static final String SUFFIX_QUEUE_PATHS        = "_queue_paths.csv";
	public static final String SUFFIX_QUEUE_SERVICES     = "_queue_services.csv";
	public static final String SUFFIX_OCCUPANT_PARAMS	 = "_occupant_params.csv";
	public static final String SUFFIX_REGIONS            = "_measurement-regions.csv";
	//TODO singular?
	public static final String SUFFIX_OCCUPANTS_INDIVIDUAL = "_occupant_{id}.csv";
	//TODO shared
	public static final String SUFFIX_SUMMARY            = "_summary.txt";
	public static final String SUFFIX_SUMMARY_JSON       = "_summary.json";
	public static final String SUFFIX_PERFORMANCE        = "_performance.txt";
	public static final String SUFFIX_STUCK              = "_stuck.txt";
	/**
	 * Suffixes beginning with a dot act as file extensions, so root "model" gives "model.pfr".
	 */
	public static final String SUFFIX_RESULTS            = ".pfr";
	public static final String SUFFIX_OCC_HISTORY        = ".pfd";
	public static final String SUFFIX_GEOM_HISTORY       = ".pfg";
	public static final String SUFFIX_GEOM               = ".geom";
	public static final String SUFFIX_VIEWS              = "_views.json";
	//TODO remove json and make CSV?
	public static final String SUFFIX_DOORS_JSON            = "_doors.json";
	public static final String SUFFIX_MEASUREMENT_REGIONS_JSON = "_measurement-regions.json";
	public static final String SUFFIX_ROOMS_JSON              = "_rooms.json";
	public static final String SUFFIX_SD_TRANSIENT_JSON       = "_sd_transient.json";
	public static final String SUFFIX_SD_ACCUMULATED_JSON     = "_sd_accumulated.json";
	public static final String SUFFIX_OCC_TARGETS_JSON        = "_occtargets.json";
	public static final String SUFFIX_ATTRACTORS_JSON         = "_triggers.json";
	public static final String SUFFIX_OCC_PARAMS_JSON        = "_occupant_params.json";
	public static final String SUFFIX_OCC_CUMMULATIVE_JSON    = "_occupants.json";
	public static final String SUFFIX_OCC_INDIVIDUAL_JSON     = "_occupant_{id}.json";
	//TODO remove output json?
	public static final String SUFFIX_OCC_DETAILED_JSON       = "_occupants_detailed.json";
	public static final String SUFFIX_COMBINED_JSON           = "_out.json";

	public static final String SUFFIX_GROUPS_JSON             = "_groups.json";
	public static final String SUFFIX_QUEUES_JSON             = "_queues.json";
	public static final String SUFFIX_QUEUE_PATHS_JSON        = "_queue_paths.json";
	public static final String SUFFIX_QUEUE_SERVICES_JSON     = "_queue_services.json";
	public static final String SUFFIX_SIMULATIONS           = "_simulations.json";

	
	/**
	 * The input file is the root name plus ".txt" inside dir, so dir "case" and root "lobby" give
	 * case/lobby.txt.
	 */
	public static File getInputFn(File dir, String rootFn) {
		return new File(dir,rootFn+".txt");
	}

	/**
	 * With more than one variation the views file sits in dir's parent, so variation directories
	 * under one parent resolve to the same file. For example, dir "runs/v2" and root "model" give
	 * runs/model_views.json for count 3, and runs/v2/model_views.json for count 1 or 0. If dir has
	 * no parent, getParent returns null and the result is the bare file name, relative to the
	 * working directory.
	 */
	public static File getViewsFn(File dir, String sharedRootFn, int variationCount) {
		if (variationCount > 1)
			return new File(dir.getParent(), sharedRootFn + SUFFIX_VIEWS);
		else
			return new File(dir,sharedRootFn+SUFFIX_VIEWS);
	}

	/**
	 * Node file names use the rooms suffix, so root "model" gives model_rooms.csv.
	 */
	public static File getNodesFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_ROOMS);
	}
	
	public static File getDoorsFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_DOORS);
	}
	
	public static File getRegionsFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_REGIONS);
	}
	
	public static File getOccsFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_OCCUPANTS);
	}

	public static File getOccsDetailedFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_OCCUPANTS_DETAILED);
	}

	public static File getOccParamsFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_OCCUPANT_PARAMS);
	}

	public static File getOccFn(File dir, String rootFn) {
		// The returned name keeps the literal "{id}" from the suffix, as in
		// "model_occupant_{id}.csv"; no identifier is substituted here, so a caller must replace
		// it.
		return new File(dir,rootFn+SUFFIX_OCCUPANTS_INDIVIDUAL);
	}
	
	public static File getResultsFn(File dir, String rootFn) {
		return new File(dir,rootFn + SUFFIX_RESULTS);
	}

	/**
	 * Unlike the other getters, this adds no suffix: the result is just dir/rootFn.
	 */
	public static File getSnapshotBase(File dir, String rootFn) {
		return new File(dir, rootFn);
	}

	public static File getOccHistFn(File dir, String rootFn) {
		return new File(dir,rootFn+SUFFIX_OCC_HISTORY);
	}
	
	public static File getGeomHistFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_GEOM_HISTORY);
	}
	
	public static File getSummaryFn(File dir, String rootFn) {
		return new File(dir,rootFn + SUFFIX_SUMMARY);
	}

	public static File getSummaryJsonFn(File dir, String rootFn) {
		return new File(dir,rootFn+ SUFFIX_SUMMARY_JSON);
	}

	public static File getPerformanceFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_PERFORMANCE);
	}
	
	/**
	 * Chooses the directory by the same rule as getViewsFn: a variationCount above 1 uses dir's
	 * parent, otherwise dir itself.
	 */
	public static File getVisFn(File dir, String sharedRootFn, int variationCount) {
		if (variationCount > 1)
			return new File(dir.getParent(), sharedRootFn + SUFFIX_GEOM);
		else
			return new File(dir,sharedRootFn + SUFFIX_GEOM);
	}

	public static File getCombinedJsonFn(File dir, String rootFn) {		
		return new File(dir, rootFn + SUFFIX_COMBINED_JSON);
	}

	public static File getDoorsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_DOORS_JSON);
	}

	public static File getMeasurementRegionsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_MEASUREMENT_REGIONS_JSON);
	}

	public static File getRoomsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_ROOMS_JSON);
	}

	public static File getSdTransientJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_SD_TRANSIENT_JSON);
	}

	public static File getOccTargetsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCC_TARGETS_JSON);
	}

	public static File getAttractorsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_ATTRACTORS_JSON);
	}

	public static File getOccParamsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCC_PARAMS_JSON);
	}

	public static File getOccDetailedJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCC_DETAILED_JSON);
	}

	public static File getGroupsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_GROUPS_JSON);
	}

	public static File getQueuesJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_QUEUES_JSON);
	}

	public static File getQueuePathsJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_QUEUE_PATHS_JSON);
	}

	public static File getQueueServicesJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_QUEUE_SERVICES_JSON);
	}

	/**
	 * General form of the getters above: any suffix, including constants without a getter of their
	 * own, is appended unchanged. For example, SUFFIX_SD_ACCUMULATED_JSON with root "model" gives
	 * dir/model_sd_accumulated.json.
	 */
	public static File getSuffixFn(File dir, String rootFn, String suffix) {
		return new File(dir, rootFn + suffix);
	}

}
