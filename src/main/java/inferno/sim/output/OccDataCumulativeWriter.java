package inferno.sim.output;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Utility methods to write out the cumulative occ data file. */
public class OccDataCumulativeWriter {
	/** Helper class to summarize whether a tag was ever tagged or untagged */
	public static class TagSummary {
		public TagSummary(Tag tag, boolean tagged, boolean untagged) {
			this.tag = tag; this.tagged = tagged; this.untagged = untagged;
		}
		public final Tag tag;
		public final boolean tagged;
		public final boolean untagged;
	}
	
	/* ------------
	 * Public Methods
	 * -----------*/
	
	/** Opens the specified file to write out the cumulative occ data into. */
	public static CSVWriter open(Param params) throws FileNotFoundException {
		CSVWriter out = new CSVWriter();
		out.open(Output.openTxtStream(new SerializedOutputStream( 
				params.out_occ_cumulative)));
		return out;
	}
	
	/** Closes the occ data cumulative CSV writer. */
	public static void close(CSVWriter out) { out.close(); }
	
	/** Writes out the cumulative data of all the stats to one row per occ */
	public static void write(CSVWriter out, KB kb, OccStats stats) {
		// Tag columns are decided once here, so the header and every data row walk the same tags
		// in the same order.
		List<TagSummary> tagSummaries = new ArrayList<>();

		for(Tag tag : kb.getTags()) {
			//filter out predefined tags
			if(tag.isPredefined()) { continue; }
			
			boolean everTagged = tag.getAnyWereEverTagged();
			boolean everUntagged = tag.getAnyWereEverUntagged();
			// A tag that was never tagged or untagged for any agent gets no columns at all.
			if(!(everTagged || everUntagged)) { continue; }
			
			tagSummaries.add(new TagSummary(tag, everTagged, everUntagged));
		}
		
		// Supplies the exit time column: each agent's last time tagged with this tag.
		Tag exitTag = kb.getPredefTag(PredefTag.EXITED);
		
		//Header row
		out.add("id"); //agent id
		out.add("name"); //default occ name
		out.add("exit time(s)"); //the last time the agent was tagged with "exited"
		out.add("active time(s)");
		out.add("congestion time total(s)"); //how long the agent was in congestion area
		out.add("congestion time max continuous(s)"); //the maximum continuous time the agent was in congestion area
		out.add(String.format("%s congestion time", Tri.Terrain.OPEN.description));
		out.add(String.format("%s congestion time", Tri.Terrain.STAIR.description));
		out.add(String.format("%s congestion time", Tri.Terrain.RAMP.description));
		out.add("start time(s)");
		out.add("finish time(s)");
		out.add("distance (m)"); //distance traveled
		out.add("num triggers used");
		out.add("trigger time(s)");
		out.add("num occ targets used");
		out.add("occ target time(s)");
		out.add("num queues completed");
		out.add("queue time(s)"); //time spent in queue
		out.add("queue service time(s)"); //time spent in service point
		out.add("queue path time(s)"); //time spent in service path
		out.add("queue current time(s)");
		
		//Output individual tags
		for(TagSummary tag : tagSummaries) {
			String name = tag.tag.name;
			// Each tag gets 3 columns if it was both tagged and untagged, otherwise 1. The row
			// loop must add the same count in the same order.
			if(tag.tagged && tag.untagged) { 
				out.add(String.format("%s time total(s)", name));
				out.add(String.format("tag:%s time last(s)", name));
				out.add(String.format("untag:%s time last(s)", name));
			} else if(tag.tagged) {
				out.add(String.format("%s time(s)", name));
			} else if(tag.untagged) {
				out.add(String.format("untag:%s time(s)", name));
			}
		}
		// The header is flushed on its own before any agent rows are written.
		out.nextRow(); out.flush();
		
		//Occ data rows
		final double currTime = kb.getCurrentSimTime();
		for(OccAgent oa : stats.getAllAgentsEver(kb)) {
			out.add(oa.getId()); //agent id
			out.add(oa.getOcc().name); //name
			// Times and distance take the trailing 3; counts and ids are added without it.
			out.add(exitTag.getInfo(oa).tLastTagged, 3);
			out.add(stats.getActiveTime(oa), 3);
			out.add(stats.getSlowTimeTotal(oa), 3);
			out.add(stats.getSlowTimeMc(oa), 3);
			out.add(stats.getOpenSlowTimeTotal(oa), 3);
			out.add(stats.getStairsSlowTimeTotal(oa), 3);
			out.add(stats.getRampsSlowTimeTotal(oa), 3);
			out.add(stats.getStartTime(oa), 3);
			out.add(stats.getFinishTime(oa), 3);
			out.add(stats.getTravelDistance(oa), 3);
			// Fills the "num triggers used" column from the attractor counters, and the next line
			// fills "trigger time(s)".
			out.add(stats.getNumAttractorsUsed(oa));
			out.add(stats.getTotalAttractorTime(oa), 3);
			out.add(stats.getNumOccTargetsUsed(oa));
			out.add(stats.getTotalOccTargetTime(oa), 3);
			out.add(stats.getNumQueuesCompleted(oa, kb));
			out.add(stats.getTotalBaseQueueTime(oa), 3);
			out.add(stats.getTotalServiceTime(oa), 3);
			out.add(stats.getTotalPathTime(oa), 3);
			out.add(stats.getCurrentQueueTime(oa, kb), 3);
			for(TagSummary tag : tagSummaries) {
				Tag.Info ti = tag.tag.getInfo(oa);
				// Both-ways tags write accumulated time, then last tagged, then last untagged.
				// This matches the three header columns.
				if(tag.tagged && tag.untagged) { 
					out.add(ti.getTAccum(currTime), 3); 
				} 
				if(tag.tagged) {
					out.add(ti.tLastTagged, 3);
				} 
				if(tag.untagged) {
					// A last-untagged time of exactly 0 is written as NaN.
					out.add(ti.tLastUntagged == 0 ? Double.NaN : 
						ti.tLastUntagged, 3);
				}
			}
			
			out.nextRow();
		}
		
		out.flush();
	}
}
