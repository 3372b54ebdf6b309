/*
 * Builds, on each frame, a full per-occupant summary of cumulative statistics and writes it as one
 * JSON object keyed by occupant id. It first picks the user-defined tags that have ever been added
 * or removed. Then, for every agent ever in the run, it reads times, distances, trigger, target
 * and queue figures from the shared stats and tag data. Times are formatted to three decimals and
 * tag times to two, while counts are written as returned. consolidate does nothing, so the stored
 * frames stay as written.
 */
package inferno.sim.output.json;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Param;
import inferno.sim.output.OccDataCumulativeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class OccDataCumulativeWriterJson extends AJsonInfoWriter {
    /**
     * Always enabled.
     */
    public static boolean isWriterEnabled(KB kb) {
        return true;
    }

    public OccDataCumulativeWriterJson(KB kb) {
        super(kb, false);
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_occ_cummulative_json));
    }

    @Override
    public void writeFrame(double t) {
        // Rebuilt from scratch each frame out of cumulative values, so every frame is a complete
        // summary rather than a change since the previous one.
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
        List<OccDataCumulativeWriter.TagSummary> tagSummaries = new ArrayList<>();
        // Predefined tags are skipped, as are tags whose flags show they were never added or
        // removed, so only tags with data get an entry.
        for(Tag tag : getKb().getTags()) {
            if (tag.isPredefined()) {
                continue;
            }
            boolean everTagged = tag.getAnyWereEverTagged();
            boolean everUntagged = tag.getAnyWereEverUntagged();
            if (!everTagged && !everUntagged) {
                continue;
            }
            tagSummaries.add(new OccDataCumulativeWriter.TagSummary(tag, everTagged, everUntagged));
        }
        
        OccStats stats = getKb().getOccStats();
        // The predefined exited tag supplies each agent's exit time as its last-tagged time.
        Tag exitTag = getKb().getPredefTag(PredefTag.EXITED); 
        for(OccAgent oa : stats.getAllAgentsEver(getKb())) {            
            // The id string is both the outer key and the value of the id field.
            String occId = String.valueOf(oa.getId());
            theUtil.mapPutSubObject(finalData, occId, Keys.ID.get(), String.valueOf(oa.getId()));
            theUtil.mapPutSubObject(finalData, occId, Keys.NAME.get(), oa.getOcc().name);
            
            theUtil.mapPutSubObject(finalData, occId, Keys.EXIT_TIME.get(), 
                formatDouble(exitTag.getInfo(oa).tLastTagged, 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.ACTIVE_TIME.get(), 
                formatDouble(stats.getActiveTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_TOTAL.get(), 
                formatDouble(stats.getSlowTimeTotal(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_MAX_CONT.get(), 
                formatDouble(stats.getSlowTimeMc(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_LEVEL.get(), 
                formatDouble(stats.getOpenSlowTimeTotal(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_STAIR.get(), 
                formatDouble(stats.getStairsSlowTimeTotal(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_RAMP.get(), 
                formatDouble(stats.getRampsSlowTimeTotal(oa), 3));
            theUtil.mapPutSubObject(finalData,occId,  Keys.START_TIME.get(), 
                formatDouble(stats.getStartTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.FINISH_TIME.get(), 
                formatDouble(stats.getFinishTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.DISTANCE.get(), 
                formatDouble(stats.getTravelDistance(oa), 3));
            // Counts for triggers, targets and completed queues go in as returned; the time and
            // distance values pass through formatDouble.
            theUtil.mapPutSubObject(finalData, occId, Keys.TRIGGER_USAGE.get(), 
                stats.getNumAttractorsUsed(oa));
            theUtil.mapPutSubObject(finalData, occId, Keys.TRIGGER_TIME.get(), 
                formatDouble(stats.getTotalAttractorTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.TARGETS_USAGE.get(), 
                stats.getNumOccTargetsUsed(oa));
            theUtil.mapPutSubObject(finalData, occId, Keys.TARGETS_TIME.get(), 
                formatDouble(stats.getTotalOccTargetTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.QUEUE_NUM_COMPLETED.get(), 
                stats.getNumQueuesCompleted(oa, getKb()));
            theUtil.mapPutSubObject(finalData, occId, Keys.QUEUE_TIME.get(), 
                formatDouble(stats.getTotalBaseQueueTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.QUEUE_SERVICE_TIME.get(), 
                formatDouble(stats.getTotalServiceTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.QUEUE_PATH_TIME.get(), 
                formatDouble(stats.getTotalPathTime(oa), 3));
            theUtil.mapPutSubObject(finalData, occId, Keys.QUEUE_CURRENT_TIME.get(), 
                formatDouble(stats.getCurrentQueueTime(oa, getKb()), 3));
            LinkedHashMap<String, Object> tags = new LinkedHashMap<>();            
            for(OccDataCumulativeWriter.TagSummary tag: tagSummaries) {
                // Tag names are camel-cased to form the key inside this agent's tags object.
                String tagName = theUtil.toCamelCase(tag.tag.name);
                Tag.Info tagInfo = tag.tag.getInfo(oa);
                // Which fields a tag gets depends on its summary flags, which are the same for
                // every agent, not on this agent's own info. A tag both added and removed gets
                // usage time accumulated to t plus its last added and last removed times. An
                // only-added tag gets last added, and an only-removed tag gets last removed.
                if (tag.tagged && tag.untagged) {
                    theUtil.mapPutSubObject(tags, tagName, Keys.TAG_TOTAL_USAGE.get(), 
                        formatDouble(tagInfo.getTAccum(t), 2));
                    theUtil.mapPutSubObject(tags, tagName, Keys.TAG_ADDED_TIME.get(), 
                        formatDouble(tagInfo.tLastTagged, 2));
                    theUtil.mapPutSubObject(tags, tagName, Keys.TAG_REMOVED_TIME.get(), 
                        formatDouble(tagInfo.tLastUntagged, 2));
                }
                else if (tag.tagged) {
                    theUtil.mapPutSubObject(tags, tagName, Keys.TAG_ADDED_TIME.get(), 
                        formatDouble(tagInfo.tLastTagged, 2));
                }
                else if (tag.untagged) {
                    theUtil.mapPutSubObject(tags, tagName, Keys.TAG_REMOVED_TIME.get(), 
                        formatDouble(tagInfo.tLastUntagged, 2));
                }                              
            }
            // Every agent gets a tags object, left empty when no tag qualifies.
            theUtil.mapPutSubObject(finalData, occId, Keys.TAGS.get(), tags);
        }
        getWriter().add(finalData);
    }

    @Override
    public void consolidate() {}

    /**
     * JSON field names for the per-occupant summary; get and toString both return the stored text.
     */
    private enum Keys implements Supplier<String> {
        ID("id"),
        NAME("name"),
        EXIT_TIME("exitTime"),
        ACTIVE_TIME("activeTime"),
        CONGESTION_TIME_TOTAL("congestionTimeTotal"),
        CONGESTION_TIME_MAX_CONT("congestionTimeMaxContinuous"),
        CONGESTION_TIME_LEVEL("congestionTimeLevel"),
        CONGESTION_TIME_STAIR("congestionTimeStair"),
        CONGESTION_TIME_RAMP("congestionTimeRamp"),
        START_TIME("startTime"),
        FINISH_TIME("finishTime"), 
        DISTANCE("distance"),
        TAGS("tags"),
        TAG_TOTAL_USAGE("usageTime"),
        TAG_ADDED_TIME("lastAdded"),
        TAG_REMOVED_TIME("lastRemoved"),
        TRIGGER_USAGE("numTriggersUsed"),
        TRIGGER_TIME("triggerTime"),
        TARGETS_USAGE("numTargetsUsed"),
        TARGETS_TIME("targetTime"),
        QUEUE_NUM_COMPLETED("numQueuesCompleted"),
        QUEUE_TIME("queueTime"),
        QUEUE_SERVICE_TIME("queueServiceTime"),
        QUEUE_PATH_TIME("queuePathTime"),
        QUEUE_CURRENT_TIME("queueCurrentTime");

        private final String d_val;

        private Keys(String val) {
            this.d_val = val;
        }

        @Override
        public String toString() {
            return d_val.toString();
        }

        @Override
        public String get() {
            return d_val;
        }
    }
}
