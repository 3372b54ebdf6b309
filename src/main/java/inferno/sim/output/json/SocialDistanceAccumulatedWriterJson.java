/*
 * Accumulates, for each occupant, how many simulation seconds each other occupant has spent within
 * the social-distance radius of it. update is called repeatedly; it samples each active agent's
 * neighbors and adds the time since that agent's last sample to every close contact in d_data.
 * writeFrame then turns every tracked agent's totals into one JSON object per frame through the
 * per-key formatters in Keys. The output needs no consolidation, so consolidate does nothing.
 * d_data and d_lastUpdate are the shared state between the two calls.
 */
package inferno.sim.output.json;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.output.SocialDistanceTransientWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.UnorderedPair;

public class SocialDistanceAccumulatedWriterJson extends AJsonInfoWriter
{
    /**
     * Minimum simulation seconds between two samples of the same agent, unless update is forced.
     */
    private static final double                                       UPDATE_INTERVAL = 0.5;

    /**
     * Used both as the neighbor search radius and as the cutoff a measured distance must not
     * exceed.
     */
    private final double                                              d_detectionRadius;
    /**
     * Agent to (contact to accumulated seconds). Each agent's map records only its own view of its
     * contacts, so a pair's two directions are kept apart.
     */
    private final ConcurrentMap<OccAgent, Map<OccAgent, Double>>      d_data;
    /**
     * Simulation time of each agent's last sample; an agent's dt is measured from this.
     */
    private final ConcurrentMap<OccAgent, Double>                     d_lastUpdate;

    /**
     * Turned on by the social-distance CSV output flag in the parameters.
     */
    public static boolean isWriterEnabled( KB kb )
    {
        return kb.getParams().social_distance_csv_output;
    }

    /**
     * Each constant pairs a JSON key with a function of the knowledge base, the agent and its
     * contact map; writeFrame emits them in declaration order.
     */
    private static enum Keys
    {
        ID( "id",
            ( kb, occ, data ) -> String.valueOf( occ.getOcc()
                                                    .getId() ) ),
        NAME( "name",
              ( kb, occ, data ) -> occ.getOcc()
                                      .name ),
        /**
         * Reports the configured social-distance parameter rounded to 2 decimals with meter units,
         * not the radius passed to the constructor.
         */
        DETECTION_RADIUS( "detectionRadius",
                          ( kb, occ, data ) -> AJsonInfoWriter.convertToMapWithUnits( SI.METER,
                                                                                      formatDouble( kb.getParams().social_distance_value, 2 ) ) ),
        /**
         * Occupants without a group get the string "None" instead of an id.
         */
        GROUP_ID( "groupId",
                  ( kb, occ, data ) -> occ.getOcc().occupantGroup != null
                          ? occ.getOcc().occupantGroup.getID()
                          : "None" ),
        SD( "sd",
            ( kb, occ, data ) -> {
                // no value is reported for this key
                return null;
            } ),
        LONGEST_OCC( "longestExposure",
                     ( kb, occ, data ) -> {
                         LinkedHashMap<String, Object> longestExposure = new LinkedHashMap<>();

                         List<OccAgent> contacts = new ArrayList<>( data.keySet() );
                         // Sorting by descending accumulated time puts the longest contact first.
                         contacts.sort( ( first, second ) -> -Double.compare( data.get( first ),
                                                                              data.get( second ) ) );

                         // An agent with no recorded contacts reports null for this key.
                         if ( contacts.size() == 0 )
                         {
                             return null;
                         }

                         OccAgent longest = contacts.get( 0 );
                         longestExposure.put( "id", String.valueOf( longest.getId() ) );
                         longestExposure.put( "name", longest.getName() );
                         longestExposure.put( "time",
                                              formatDouble( data.get( longest ), 2 ) );

                         return longestExposure;
                     } ),
        /**
         * Counts contacts with at least 60 s; for totals {A: 75, B: 40} it gives exposed true,
         * count 1 and ids holding only A's id.
         */
        OCCS_OVER_60_s( "exposureOver60",
                        ( kb, occ, data ) -> {
                            LinkedHashMap<String, Object> over60Data = new LinkedHashMap<>();
                            Pair<Integer, List<String>> exposureData = filterByExposureTime( data, 60 );

                            over60Data.put( "exposed", exposureData.v1 > 0 );
                            over60Data.put( "count", exposureData.v1 );
                            over60Data.put( "ids", exposureData.v2 );

                            return over60Data;
                        } ),
        /**
         * Same as the 60 s entry but with a 300 s threshold; 299.5 s does not count.
         */
        OCCS_OVER_300_s( "exposureOver300", ( kb, occ, data ) -> {
            LinkedHashMap<String, Object> over300Data = new LinkedHashMap<>();
            Pair<Integer, List<String>> exposureData = filterByExposureTime( data, 300 );

            over300Data.put( "exposed", exposureData.v1 > 0 );
            over300Data.put( "count", exposureData.v1 );
            over300Data.put( "ids", exposureData.v2 );

            return over300Data;
        } );

        private final String key;
        private final TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter;

        Keys( String key,
              TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter )
        {
            this.key = key;
            this.formatter = formatter;
        }

        public Object apply( KB kb, OccAgent occ, Map<OccAgent, Double> dataMap )
        {
            return formatter.apply( kb, occ, dataMap );
        }

        @Override
        public String toString()
        {
            return key;
        }
    }

    public SocialDistanceAccumulatedWriterJson( KB kb, double detectionRadius )
    {
        super( kb, false );
        d_detectionRadius = detectionRadius;
        d_data = new ConcurrentHashMap<>();
        d_lastUpdate = new ConcurrentHashMap<>();
    }

    @Override
    public void open( double t, Param params ) throws IOException
    {
        getWriter().open( t, new File( params.out_sd_accumulated_json ) );
    }

    @Override
    public void writeFrame( double t )
    {
        LinkedHashMap<String, Object> frame = new LinkedHashMap<>();

        // Every agent ever added by update is written, including ones no longer active, because
        // this class never removes entries from d_data.
        for ( OccAgent agent : d_data.keySet() )
        {
            LinkedHashMap<String, Object> occData = new LinkedHashMap<>();
            Map<OccAgent, Double> agentSdMap = d_data.get( agent );

            for ( Keys k : Keys.values() )
            {
                occData.put( k.toString(), k.apply( getKb(), agent, agentSdMap ) );
            }

            // Frame entries are keyed by the occupant id as a string.
            frame.put( String.valueOf( agent.getOcc()
                                            .getId() ),
                       occData );
        }

        getWriter().add( frame );
    }

    @Override
    public void consolidate()
    {
        // do nothing -- each json object is fully defined in writeFrame()
    }

    /**
     * forceUpdateAll makes every agent sample now, whatever its interval.
     */
    public void update( boolean forceUpdateAll )
    {
        // We do NOT need to check every unordered pair of occs, just create map of agent to list of nearby
        // agents
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap = new ConcurrentHashMap<>(
                getKb().getActiveAgents()
                       .size(),
                0.75f,
                Runtime.getRuntime()
                       .availableProcessors() );

        // Loop through agent list and add nearby agents to lists
        getKb().getActiveAgents()
               .parallelStream()
               .forEach( agent -> {
                   // On first sight an agent only gets an empty map and a timestamp, so time
                   // before its first sample is never counted.
                   if ( !d_data.containsKey( agent ) )
                   {
                       d_data.put( agent, new HashMap<>() );
                       d_lastUpdate.put( agent, getKb().getCurrentSimTime() );
                       return; // Don't update immediately after initializing
                   }

                   // For example, last sample 10.0 and now 10.7 gives dt 0.7, which is credited to
                   // every close contact found now; at 10.3 the agent would be skipped.
                   double dt = getKb().getCurrentSimTime() - d_lastUpdate.get( agent );
                   // The non-short-circuit & evaluates both sides but gives the same result as &&
                   // here.
                   if ( dt < UPDATE_INTERVAL & !forceUpdateAll )
                       return;

                   // Searches a sphere of the detection radius around the agent, leaving the agent
                   // itself out.
                   final List<OccAgent> nearOccs = getKb().findOccs( (ITest)new BoundingSphere( agent.getPos(),
                                                                                                d_detectionRadius ),
                                                                     OccLocator.exclude( agent,
                                                                                         Filters.acceptAll() ),
                                                                     true );

                   Mesh m = getKb().getMesh();
                   for ( OccAgent nearOcc : nearOccs )
                   {
                       // Distances are cached by pair, so a pair met again in this call reuses its
                       // value.
                       double distance = distMap.computeIfAbsent( new UnorderedPair<>( agent,
                                                                                       nearOcc ),
                                                                  upair -> SocialDistanceTransientWriter
                                                                          .getSocialDistance( m,
                                                                                              upair.v1,
                                                                                              upair.v2,
                                                                                              d_detectionRadius ) );
                       // Only care about occupants that are actually close
                       if ( !Double.isFinite( distance ) || distance > d_detectionRadius )
                       {
                           continue;
                       }

                       // d_data is keyed as occ -> nearbyOcc -> dt
                       Map<OccAgent, Double> agentSdMap = d_data.get( agent );
                       // Each agent's inner map is touched only inside that agent's own task, so
                       // the parallel tasks do not write to the same inner map.
                       Double prevDt = agentSdMap.get( nearOcc );
                       if ( prevDt == null )
                       {
                           // A new contact starts at zero; a contact at 1.0 with dt 0.5 becomes
                           // 1.5.
                           prevDt = 0d;
                       }

                       agentSdMap.put( nearOcc, ( prevDt + dt ) );
                   }

                   // The timestamp moves even when no one is close, so the next dt is measured
                   // from this sample.
                   d_lastUpdate.put( agent, getKb().getCurrentSimTime() );
               } );
    }

    // Accepts map of Nearby OccAgent -> Time exposed and filters by exposure time ( >= minTime )
    private static Pair<Integer, List<String>> filterByExposureTime( Map<OccAgent, Double> agentSdMap,
                                                                     double minTime )
    {
        // The threshold is inclusive, so a contact at exactly minTime counts.
        Map<OccAgent, Double> overTime = agentSdMap.entrySet()
                                                   .stream()
                                                   .filter( entry -> entry.getValue() >= minTime )
                                                   .collect( Collectors.toMap( Map.Entry::getKey,
                                                                               Map.Entry::getValue ) );

        // Ids follow the collected map's iteration order, so they are not sorted.
        List<String> overTimeIds = overTime.keySet()
                                           .stream()
                                           .map( agent -> Integer.toString( agent.getOcc()
                                                                                 .getId() ) )
                                           .collect( Collectors.toList() );

        return new Pair<>( overTime.size(), overTimeIds );
    }
}
