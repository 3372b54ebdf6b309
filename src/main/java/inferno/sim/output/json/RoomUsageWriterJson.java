/*
 * Tracks how many occupants are in each room, and how many have exited or remain, once per frame.
 * The constructor builds one fixed, name-sorted list of usage elements: ordinary nodes, plus one
 * combined element per elevator. writeFrame reads occupant and exit counts from those elements.
 * consolidate turns the saved frames into a time series for remaining, exited and each room, keyed
 * by the time as a string.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.RoomUsageWriter.CompositeNodeUsage;
import inferno.sim.output.RoomUsageWriter.IUsageElement;
import inferno.sim.output.RoomUsageWriter.NodeUsage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUsageWriterJson extends AJsonInfoWriter
{
    /**
     * Built once in the constructor and only read afterwards, so rooms keep the same order in
     * every frame.
     */
    private final List<IUsageElement> d_sortedNodes;
    private int                       d_initialOccupants;

    /**
     * Room usage is always written.
     */
    public static boolean isWriterEnabled( KB kb )
    {
        return true;
    }

    private static enum Keys implements Supplier<String>
    {
        TIME( "time" ), REMAINING( "remaining" ), EXITED( "exited" ), ROOMS( "rooms" );

        private final String d_val;

        private Keys( String val )
        {
            d_val = val;
        }

        @Override
        public String toString()
        {
            return d_val.toString();
        }

        @Override
        public String get()
        {
            return d_val;
        }

    }

    public RoomUsageWriterJson( KB kb )
    {
        super( kb, true );
        // Door nodes and elevator rooms are skipped, so each elevator is counted only through the
        // combined element added below.
        List<IUsageElement> nodes = new ArrayList<>( kb.getNodes()
                                                       .size() );
        Set<ANode> excludeNodes = new IdentityHashSet<>( kb.getDoorNodes() );
        excludeNodes.addAll( kb.getElevatorModel()
                               .getAllElevatorRooms() );
        for ( ANode node : kb.getNodes() )
        {
            if ( excludeNodes.contains( node ) )
                continue;
            nodes.add( new NodeUsage( node ) );
        }
        List<Elevator> elevators = kb.getElevatorModel()
                                     .getElevators();
        for ( Elevator elevator : elevators )
        {
            ANode dischargeNode = elevator.getTravelingNode();
            // One element per elevator spans its traveling node and the pickup node of each level,
            // so occupants at any stop count toward that elevator.
            List<ANode> elevatorNodes = new ArrayList<>( elevator.getLevels()
                                                                 .size() );
            for ( ElevatorLevel level : elevator.getLevels() )
                elevatorNodes.add( level.pickupNode );

            CompositeNodeUsage usage = new CompositeNodeUsage( dischargeNode, elevatorNodes );
            nodes.add( usage );
        }
        // Sorts by name ignoring case, so "lobby" and "Lobby" sit next to each other; the rooms
        // map still uses the exact names.
        Collections.sort( nodes, new Comparator<IUsageElement>()
        {
            @Override
            public int compare( IUsageElement o1, IUsageElement o2 )
            {
                return o1.getName()
                         .compareToIgnoreCase( o2.getName() );
            }
        } );
        d_sortedNodes = nodes;
        d_initialOccupants = kb.getAgents()
                               .size();
    }

    @Override
    public void open( double t, Param params ) throws IOException
    {
        getWriter().open( t, new File( params.out_rooms_json ) );
    }

    @Override
    public void writeFrame( double t )
    {
        LinkedHashMap<String, Object> frameData = new LinkedHashMap<>();
        int exited = 0;
        LinkedHashMap<String, Object> rooms = new LinkedHashMap<>();
        for ( IUsageElement n : d_sortedNodes )
        {
            // Exits are summed over all usage elements, not read from a global counter.
            exited += n.getExitedVia();
            rooms.put( n.getName(), n.getNumOccupants() );

        }

        frameData.put( Keys.TIME.get(), t );
        // Remaining is every agent ever created minus exits; for example, 120 agents with 30
        // exited gives 90.
        frameData.put( Keys.REMAINING.get(), getKb().getAllAgentsEver()
                                                    .size()
            - exited );
        frameData.put( Keys.EXITED.get(), exited );
        frameData.put( Keys.ROOMS.get(), rooms );

        getWriter().add( frameData );
    }

    @Override
    public void consolidate()
    {
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
        // Counts were written as ints but are read back and cast as doubles, so the parsed JSON
        // must hold numbers as Double.
        ArrayList<Map<String, Object>> frames = getWriter().readTempJsonData();
        for ( Map<String, Object> frame : frames )
        {
            double time = (double)frame.get( Keys.TIME.get() );
            double remaining = (double)frame.get( Keys.REMAINING.get() );
            double exited = (double)frame.get( Keys.EXITED.get() );

            @SuppressWarnings( "unchecked" )
            Map<String, Object> rooms = (Map<String, Object>)frame.get( Keys.ROOMS.get() );
            // Room series sit in the same map as remaining and exited, so a room named "remaining"
            // or "exited" would write into that series.
            theUtil.mapPutSubObject( finalData, Keys.REMAINING.get(), String.valueOf( time ), remaining );
            theUtil.mapPutSubObject( finalData, Keys.EXITED.get(), String.valueOf( time ), exited );

            for ( Map.Entry<String, Object> entry : rooms.entrySet() )
                theUtil.mapPutSubObject( finalData, entry.getKey(), String.valueOf( time ), entry.getValue() );
        }

        getWriter().add( finalData );
    }

}
