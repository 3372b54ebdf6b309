/*
 * Samples every queue service point once per frame, recording whether it is in use, how many
 * occupants have visited, the average completion time and who is being served, as one JSON object
 * per time step. The calls come in order: open, then writeFrame once per output time, then
 * consolidate. consolidate reads those saved frames back and regroups them into one time series
 * per service and metric, keyed by the time as a string.
 */
package inferno.sim.output.json;

import inferno.data2.QServicePoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class QueueServiceWriterJson extends AJsonInfoWriter
{
    /**
     * True only when at least one base queue has a service point, so a model whose queues have no
     * service points produces no file.
     */
    public static boolean isWriterEnabled( KB kb )
    {
        return kb.getBaseQueues()
                 .stream()
                 .anyMatch( bq -> !bq.getServicePoints().isEmpty() );
    }

    /**
     * JSON key names; get() and toString() both return the literal string, so either can be used
     * to build or read a key.
     */
    private static enum Keys implements Supplier<String>
    {
        SERVICES( "services" ),
        TIME( "time" ),
        IN_USE( "inUse" ),
        AVG_WAIT_TIME( "avgWaitTime" ),
        TOTAL_COUNT( "totalCount" ),
        OCC( "occ" ),
        OCC_ID( "occID" );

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

    public QueueServiceWriterJson( KB kb )
    {
        super( kb, true );
    }

    @Override
    public void open( double t, Param params ) throws IOException
    {
        getWriter().open( t, new File( params.out_queue_services_json ) );
    }

    @Override
    public void writeFrame( double t )
    {
        LinkedHashMap<String, Object> timeStep = new LinkedHashMap<>();
        timeStep.put( Keys.TIME.get(), t );

        LinkedHashMap<String, Object> servicesMap = new LinkedHashMap<>();
        // Flattens the service points of all base queues in queue order; services with the same
        // name share one entry in servicesMap.
        List<QServicePoint> services = getKb().getBaseQueues()
                                              .stream()
                                              .flatMap( bq -> bq.getServicePoints()
                                                                .stream() )
                                              .toList();

        for ( QServicePoint service : services )
        {
            // The servicing occupant is null while the service is idle; wrapping it lets both
            // arrays below fall back to an empty array.
            Optional<OccAgent> curOcc = Optional.ofNullable( service.getServicingOcc() );

            // Each metric is nested under the service name, which consolidate relies on when it
            // casts each service entry to a Map.
            theUtil.mapPutSubObject( servicesMap, service.getName(), Keys.IN_USE.get(), service.getIsOccupantServicing() );
            theUtil.mapPutSubObject( servicesMap, service.getName(), Keys.TOTAL_COUNT.get(), service.getVisitedOccCount() );
            theUtil.mapPutSubObject( servicesMap, service.getName(), Keys.AVG_WAIT_TIME.get(),
                                     service.getAverageCompletionTime() );
            // When the served occupant belongs to a group, every member's name is listed, not just
            // the one at the service; a group of three gives three names, a lone occupant gives
            // one.
            Object[] names = curOcc.map( occ -> occ.getGroup()
                                                   .isPresent()
                    ? occ.getGroup()
                         .get()
                         .getMembers()
                         .stream()
                         .map( agent -> agent.getName() )
                         .toArray()
                    : List.of( occ.getName() )
                          .toArray() )
                                   .orElse( new Object[0] );
            theUtil.mapPutSubObject( servicesMap, service.getName(), Keys.OCC.get(), names );

            // Ids are built the same way as the names, so a served group reports every member's
            // id.
            Object[] ids = curOcc.map( occ -> occ.getGroup()
                                                 .isPresent()
                    ? occ.getGroup()
                         .get()
                         .getMembers()
                         .stream()
                         .map( agent -> agent.getId() )
                         .toArray()
                    : List.of( occ.getId() )
                          .toArray() )
                                 .orElse( new Object[0] );
            theUtil.mapPutSubObject( servicesMap, service.getName(), Keys.OCC_ID.get(), ids );
        }

        timeStep.put( Keys.SERVICES.get(), servicesMap );
        getWriter().add( timeStep );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void consolidate()
    {
        // Frames come back as parsed JSON, so the time is cast to double. Each value lands at
        // finalData[service][metric][String.valueOf(time)]; for example, inUse true for "Desk" at
        // t=1.5 becomes Desk.inUse."1.5" = true.
        ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();

        for ( Map<String, Object> frame : tempData )
        {
            double time = (double)frame.get( Keys.TIME.get() );
            Map<String, Object> paths = (Map<String, Object>)frame.get( Keys.SERVICES.get() );
            for ( Map.Entry<String, Object> entry : paths.entrySet() )
            {
                String name = entry.getKey();
                Map<String, Object> data = (Map<String, Object>)entry.getValue();
                // Reuses the map already built for this service, so later frames add times to it
                // instead of replacing earlier ones.
                LinkedHashMap<String, Object> existingPathData = finalData.containsKey( name )
                        ? (LinkedHashMap<String, Object>)finalData.get( name )
                        : new LinkedHashMap<>();

                for ( Map.Entry<String, Object> vals : data.entrySet() )
                    theUtil.mapPutSubObject( existingPathData, vals.getKey(), String.valueOf( time ), vals.getValue() );

                // Needed when the service is first seen; for an existing one it puts back the same
                // map.
                finalData.put( name, existingPathData );
            }
        }

        getWriter().add( finalData );
    }
}
