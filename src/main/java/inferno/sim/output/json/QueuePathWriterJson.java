/*
 * Records, on each frame, the state of every path of every base queue and, at the end, regroups
 * the frames by path. writeFrame stores the time and, per path name, current and total occupant
 * counts, average completion time and the names and ids of those waiting. consolidate reads the
 * frames back and pivots them into path, then field, then time.
 */
package inferno.sim.output.json;

import inferno.data2.QPath;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

/**
 * Write queue path info. Disabled if no queue has any paths.
 */
public class QueuePathWriterJson extends AJsonInfoWriter {
    public static boolean isWriterEnabled(KB kb) {
        // Enabled when at least one base queue has a path; with no queues, or only empty path
        // lists, it is off.
        return kb.getBaseQueues().stream().anyMatch(bq -> !bq.getPaths().isEmpty());
    }

    public QueuePathWriterJson(KB kb) {
        super(kb, true);
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_queue_paths_json));
    }

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> timeStep = new LinkedHashMap<>();

        timeStep.put(Keys.TIME.get(), t);

        LinkedHashMap<String, Object> pathsMap = new LinkedHashMap<>();
        // Paths from all base queues are flattened into one list, in queue order and then path
        // order.
        List<QPath> paths = getKb().getBaseQueues().stream().flatMap(bq -> bq.getPaths().stream()).toList();

        for(QPath path : paths) {
            // The waiting list is read once, so the count, names and ids written in this frame
            // describe the same occupants.
            List<OccAgent> curOccs = path.getWaitingOccupants();
            theUtil.mapPutSubObject(pathsMap, path.getName(), Keys.CUR_COUNT.get(), curOccs.size());
            theUtil.mapPutSubObject(pathsMap, path.getName(), Keys.TOTAL_COUNT.get(), path.getVisitedOccCount());
            theUtil.mapPutSubObject(pathsMap, path.getName(), Keys.AVG_WAIT_TIME.get(), path.getAverageCompletionTime());
            theUtil.mapPutSubObject(pathsMap, path.getName(), Keys.OCCS.get(), curOccs.stream().map(agent -> agent.getName()).toArray());
            theUtil.mapPutSubObject(pathsMap, path.getName(), Keys.OCC_IDS.get(), curOccs.stream().map(agent -> agent.getId()).toArray());
        }

        timeStep.put(Keys.PATHS.get(), pathsMap);

        getWriter().add(timeStep);
    }

    @Override
    public void consolidate() {
        ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();

        for( Map<String, Object> frame : tempData ) {
			// writeFrame stored time as a double; here it becomes the innermost string key, e.g.
			// 12.5 becomes "12.5".
			double time = (double) frame.get(Keys.TIME.get());
			Map<String, Object> paths = (Map) frame.get(Keys.PATHS.get());
			
			for(Map.Entry<String, Object> entry : paths.entrySet()) {
				String name = entry.getKey();
				Map<String, Object> data = (Map) entry.getValue();

				// Reusing the path's map from earlier frames lets each field gather one value per
				// time; a path missing from a frame simply has no entry for that time.
				LinkedHashMap<String, Object> existingPathData = finalData.containsKey(name) ? (LinkedHashMap<String, Object>)finalData.get(name) : new LinkedHashMap<>();
				for(Map.Entry<String, Object> vals : data.entrySet()) {
					theUtil.mapPutSubObject(existingPathData, vals.getKey(), String.valueOf(time), vals.getValue());
				}

				finalData.put(name, existingPathData);
			}
		}

        getWriter().add(finalData);
    }

    private enum Keys implements Supplier<String> {
        PATHS("paths"),
        TIME("time"),
        CUR_COUNT ("curCount"),
        TOTAL_COUNT ("totalCount"),
        AVG_WAIT_TIME ("avgWaitTime"),
        OCCS("occs"),
        OCC_IDS("occIDs");

        private final String d_val;

        private Keys(String val) {
            this.d_val = val;
        }

        @Override
        public String toString() {
            return d_val;
        }

        @Override
        public String get() {
            return d_val;
        }
    }
}
