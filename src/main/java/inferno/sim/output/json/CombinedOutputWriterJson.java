/*
 * Builds one JSON document by reading back the JSON files written by other output writers and
 * placing each under its own top-level key. Per-step writes are ignored. consolidate walks the
 * Keys constants in declaration order, and each constant loads its file. The occupants section
 * also merges initial parameters, detailed histories and social-distancing data into each
 * occupant's entry by id. A file that is missing or fails to parse contributes an empty object.
 */
package inferno.sim.output.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.theUtil;

/**
 * 
 * This writer generates a combined output file, with data merged from other files.
 *
 */
public class CombinedOutputWriterJson extends AJsonInfoWriter
{

	/**
	 * Checks if this writer is enabled.
	 * @return boolean
	 */
	public static boolean isWriterEnabled(KB kb)
	{
		return true;
	}

	/**
	 * Each constant pairs an output key with a function that builds that section from the KB's
	 * parameters.
	 */
	private enum Keys
	{
		TRIGGERS("triggers", kb -> getJsonFromFile(kb.getParams().out_attractors_json)),
		DOORS("doors", kb -> getJsonFromFile(kb.getParams().out_doors_json)),
		GROUPS("groups", kb -> getJsonFromFile(kb.getParams().out_groups_json)),
		MEASUREMENT_REGIONS("measurementRegions", kb -> getJsonFromFile(kb.getParams().out_measurement_regions_json)),
		OCCUPANTS("occupants", kb -> {
			// The cumulative occupant file is the base map, and all other occupant data is merged
			// into it by occupant id. Without this file the whole section is empty.
			Map<String, Object> occGeneralData = getJsonFromFile(kb.getParams().out_occ_cummulative_json);

			// getJsonFromFile turns its own failures into empty maps, so null here can only come
			// from Gson yielding a null parse result.
			if (occGeneralData == null)
			{
				return new LinkedHashMap<>();
			}

			if (OccParamsWriterJson.isWriterEnabled(kb))
			{
				Map<String, Object> occParamData = getJsonFromFile(kb.getParams().out_occ_params_json);
				if (occParamData == null) occParamData = new LinkedHashMap<>();
				for (Map.Entry<String, Object> entry : occParamData.entrySet())
				{
					String occId = entry.getKey();
					// Stores each occupant's parameters under an initialParams sub-key, found
					// through that occupant's id.
					theUtil.mapPutSubObject(occGeneralData, occId, "initialParams", entry.getValue());
				}
			}

			if (AOccDataWriterJson.isWriterEnabled(kb))
			{
				// Detailed data comes either from one combined file or from each file named by
				// OccDataWriterMultipleJson.getAllFileNames. Both paths merge it under a detailed
				// sub-key.
				if (kb.getParams().occ_csv_file_as_one) {
					Map<String, Object> occDetailedData = getJsonFromFile(kb.getParams().out_occ_detailed_json);
					if (occDetailedData == null) occDetailedData = new LinkedHashMap<>();
					for (Map.Entry<String, Object> entry : occDetailedData.entrySet())
					{
						String occId = entry.getKey();
						theUtil.mapPutSubObject(occGeneralData, occId, "detailed", entry.getValue());
					}
				}
				else
				{
					for (String fn : OccDataWriterMultipleJson.getAllFileNames(kb)){
						Map<String, Object> occDetailedData = getJsonFromFile(fn);
						if (occDetailedData == null) occDetailedData = new LinkedHashMap<>();
						for (Map.Entry<String, Object> entry : occDetailedData.entrySet())
						{
							String occId = entry.getKey();
							theUtil.mapPutSubObject(occGeneralData, occId, "detailed", entry.getValue());
						}
					}
				}
			}

			if (SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb))
			{
				Map<String, Object> sdAccum = getJsonFromFile(kb.getParams().out_sd_accumulated_json);
				if (sdAccum == null) sdAccum = new LinkedHashMap<>();
				Map<String, Object> sdTrans = getJsonFromFile(kb.getParams().out_sd_transient_json);
				if (sdTrans == null) sdTrans = new LinkedHashMap<>();
				// Transient values are nested into the accumulated map first, so each occupant's
				// socialDistancing entry carries both.
				for (Map.Entry<String, Object> entry : sdTrans.entrySet())
				{
					String occId = entry.getKey();
					theUtil.mapPutSubObject(sdAccum, occId, "transient", entry.getValue());
				}

				for (Map.Entry<String, Object> entry : sdAccum.entrySet())
				{
					String occId = entry.getKey();
					theUtil.mapPutSubObject(occGeneralData, occId, "socialDistancing", entry.getValue());
				}
			}

			return occGeneralData;
		}),
		TARGETS("targets", kb -> getJsonFromFile(kb.getParams().out_occtargets_json)),
		ROOMS("rooms", kb -> getJsonFromFile(kb.getParams().out_rooms_json)),
		QUEUES("queues", kb -> getJsonFromFile(kb.getParams().out_queues_json)),
		QUEUE_PATHS("queuePaths", kb -> getJsonFromFile(kb.getParams().out_queue_paths_json)),
		QUEUE_SERVICES("queueServices", kb -> getJsonFromFile(kb.getParams().out_queue_services_json));

		private final String key;
		private final Function<KB, Map<String, Object>> formatter;

		private Keys(String key, Function<KB, Map<String, Object>> formatter)
		{
			this.key = key;
			this.formatter = formatter;
		}

		public Object apply(KB kb)
		{
			return formatter.apply(kb);
		}

		@Override
		public String toString()
		{
			return key;
		}
	}

	private final static Logger LOGGER = Logger.getLogger(CombinedOutputWriterJson.class.getName());

	public CombinedOutputWriterJson(KB kb)
	{
		super(kb, false);
	}

	@Override
	public void open(double t, Param params) throws IOException
	{
		getWriter().open(t, new File(params.out_combined_json));
	}
	/** The combined data is written in consolidate. */
	@Override
	public void writeFrame(double t)
	{
		
	}

	@Override
	public void consolidate()
	{
		LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
		// LinkedHashMap keeps the Keys declaration order in the written document.
		for (Keys k : Keys.values())
		{
			finalData.put(k.toString(), k.apply(getKb()));
		}
		// The other writers' files are read at this point, so they need to be complete; any file
		// not yet written reads as an empty object.
		getWriter().add(finalData);
	}

	private static Map<String, Object> getJsonFromFile(String jsonFilePath)
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeSpecialFloatingPointValues()
				.create();
		// A missing file silently gives an empty map. Any other failure is logged first and also
		// gives an empty map, so one bad file never stops the combined output.
		try (FileReader reader = new FileReader(jsonFilePath))
		{
			// Convert JSON File to Java Object
			return gson.fromJson(reader, LinkedHashMap.class);
		}
		catch (FileNotFoundException e)
		{
			return new LinkedHashMap<>();
		}
		catch (Exception e)
		{
			TeciLogging.log(LOGGER, e);
			return new LinkedHashMap<>();
		}
	}
}
