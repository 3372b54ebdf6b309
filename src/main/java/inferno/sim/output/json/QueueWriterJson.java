/*
 * Records eight live statistics for each queue from the knowledge base's non-phantom recursive
 * queue list once per frame: current, serving, on-path and traveling counts, the completed total,
 * and average complete, service and path times. The calls come in order: open, then writeFrame
 * once per output time, then consolidate. consolidate reads the saved frames back and pivots them
 * into finalData[queue][metric][time string].
 */
package inferno.sim.output.json;

import inferno.data2.QMetaQueue;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class QueueWriterJson extends AJsonInfoWriter
{
    /**
     * True whenever the model has any base queue, even one with no service points.
     */
    public static boolean isWriterEnabled( KB kb )
    {
        return !kb.getBaseQueues()
                 .isEmpty();
    }

    /**
     * JSON key names; get() and toString() return the same literal.
     */
    private static enum Keys implements Supplier<String>
    {
        QUEUES( "queues" ),
        TIME( "time" ),
        CURR_COUNT( "currCount" ),
        TOTAL_COMPLETED( "totalCompleted" ),
        AVG_COMPLETE_TIME( "avgCompleteTime" ),
        AVG_SERVICE_TIME( "avgServiceTime" ),
        AVG_PATH_TIME( "avgPathTime" ),
        CURR_SERVICE_COUNT( "currServiceCount" ),
        CURR_PATH_COUNT( "currPathCount" ),
        CURR_PATH_TRAVELING_COUNT( "currPathTravelingCount" );

        private final String d_val;

        private Keys( String val )
        {
            d_val = val;
        }

        @Override
        public String toString()
        {
            return d_val;
        }

        @Override
        public String get()
        {
            return d_val;
        }

    }

    public QueueWriterJson( KB kb )
    {
        super( kb, true );
    }

    @Override
    public void open( double t, Param params ) throws IOException
    {
        getWriter().open( t, new File( params.out_queues_json ) );
    }

    @Override
    public void writeFrame( double t )
    {
        LinkedHashMap<String, Object> timeStep = new LinkedHashMap<>();
        timeStep.put( Keys.TIME.get(), t );

        LinkedHashMap<String, Object> queuesMap = new LinkedHashMap<>();
        // Queues are keyed by name, so two queues with the same name write into one entry.
        ArrayList<QMetaQueue> queues = getKb().getNonPhantomRecursiveQueueList();
        for ( QMetaQueue q : queues )
        {
            // Each value is nested under the queue name and then the metric key; consolidate casts
            // each queue entry to a Map.
            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.CURR_COUNT.get(), q.getCurrentOccCount() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.TOTAL_COMPLETED.get(), q.getCompletedOccCount() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.AVG_COMPLETE_TIME.get(), q.getAverageCompleteTime() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.AVG_SERVICE_TIME.get(), q.getAverageServiceTime() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.AVG_PATH_TIME.get(), q.getAveragePathTime() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.CURR_SERVICE_COUNT.get(), q.getCurrServicingOccCount() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.CURR_PATH_COUNT.get(), q.getCurrPathOccCount() );

            theUtil.mapPutSubObject( queuesMap, q.getName(), Keys.CURR_PATH_TRAVELING_COUNT.get(), q.getCurOccTravelingCount() );
        }

        timeStep.put( Keys.QUEUES.get(), queuesMap );
        getWriter().add( timeStep );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void consolidate()
    {
        // Times are read back as doubles and turned into strings, so t=3.0 becomes the key "3.0".
        ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();

        for ( Map<String, Object> frame : tempData )
        {
            double time = (double)frame.get( Keys.TIME.get() );
            Map<String, Object> paths = (Map<String, Object>)frame.get( Keys.QUEUES.get() );
            for ( Map.Entry<String, Object> entry : paths.entrySet() )
            {
                String name = entry.getKey();
                Map<String, Object> data = (Map<String, Object>)entry.getValue();
                // Reusing the accumulated map lets each frame add its time point to every metric
                // series of the queue.
                LinkedHashMap<String, Object> existingQData = finalData.containsKey( name )
                        ? (LinkedHashMap<String, Object>)finalData.get( name )
                        : new LinkedHashMap<>();

                for ( Map.Entry<String, Object> vals : data.entrySet() )
                    theUtil.mapPutSubObject( existingQData, vals.getKey(), String.valueOf( time ), vals.getValue() );

                // Needed when the queue is first seen; for a known queue it puts back the same
                // map.
                finalData.put( name, existingQData );
            }
        }

        getWriter().add( finalData );
    }
}
