/*
 * Builds an end-of-run summary of a simulation from the KB and renders it either as aligned text
 * tables or as a single JSON object. Both renderers draw on the same figures. These are completion
 * times and travel distances for completed occupants, overall and grouped by behavior and by
 * profile, followed by optional trigger, occupant-target and queue time reports and by door and
 * room usage. Each grouped report is described by a GroupStatInfo. getReportingGroups buckets
 * agents by reference and sorts the buckets with the comparators built here. printTsvReport or
 * addGroupStatsReportJson then turns every bucket, plus a final overall row, into count, min, max,
 * average and standard deviation. The text renderer also has a short variant, used for logging,
 * that stops after the distance tables.
 */
package inferno.sim.output;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.Tag;
import inferno.io.JSONWriter;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccStats;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * Prints a summary
 */
public class SummaryWriter {

    private static final Logger LOGGER = Logger.getLogger(SummaryWriter.class.getName());

    /**
     * Group labels for behaviors and profiles; the same function is also the primary sort key
     * inside the comparators built from it.
     */
    private static final Function<BehaviorSim, String> FMT_BEHAVIORSIM = obj -> obj.name;
    private static final Function<OccProfileSim, String> FMT_OCCPROFILESIM = obj -> obj.getName();
    
    /**
     * Shared by all JSON output: the pattern keeps at least one integer digit and exactly two
     * decimals, so 7 becomes "7.00" and 0.456 becomes "0.46", and the result is a string rather
     * than a JSON number.
     */
    private static final NumberFormat formatter = new DecimalFormat("#0.00"); 
    
    /**
     * Writes the long form to the file named by the out_summary parameter; try-with-resources
     * closes the stream even if rendering throws.
     */
    public static void printSummary(KB kb, TimeAccum timeAccum) throws FileNotFoundException {
        try (PrintStream stream = Output.openTxtStream(kb.getParams().out_summary);) {
            printSummary(stream, kb, true, timeAccum);
        }
    }
    

    /**
     * Renders the short form into memory instead of a file and hands the whole text to the logger
     * as one INFO message.
     */
    public static void logSummary(Logger logger, KB kb, TimeAccum timeAccum) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        
        try(ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
            final String charset = "UTF-8";
            PrintStream pstream = new PrintStream(stream, false, charset);
            
            printSummary(pstream, kb, false, timeAccum);
            // Flushing makes sure everything printed has reached the byte buffer before it is read
            // back.
            pstream.flush();
            // Decodes with the same charset used to encode, so localized labels with non-ASCII
            // characters come back unchanged.
            logger.info(new String(stream.toByteArray(), charset));
        }        
    }
    
    /**
     * Section order is fixed: the header block, completion times, then distance tables; only when
     * longform is true does it continue with mesh counts, optional timings, trigger, target and
     * queue tables, and door and room usage.
     */
    public static void printSummary(PrintStream strm, KB kb, boolean longform, TimeAccum timeAccum) {
        final OccStats stats = kb.getOccStats();
        // Wraps names in double quotes for the Min/Max columns; a missing extreme element prints
        // as an empty string.
        final Function<OccAgent, String> printAgent = a -> (a != null ? ("\"" +a.getName()+"\"") : "");
        
        strm.println();
        strm.println(Headers.SUMMARY);
        strm.println();
                                            
        strm.printf(Intl.intl("Simulation:         %s%n"), getBaseName(kb));
        strm.printf(Intl.intl("Scenario:           %s%n"), getScenarioName(kb));
        strm.printf(Intl.intl("Version:            %s%n"), "2026.2.0715");
        strm.printf(Intl.intl("Mode:               %s%n"), getModeDesc(kb));
        strm.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
        strm.println();
        

        final Collection<Tag> completionTags = kb.getCompletionTags(); 
        
        // Takes the first element of each completed-occupant pair, so every table built from
        // completedAgents leaves out occupants that never completed.
        final Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);
        // Counts appear only when some agents did not complete; for example, 100 agents ever and
        // 97 completed prints 97 and 3, while 100 of 100 prints neither line.
        if (completedAgents.size() < kb.getAllAgentsEver().size()) {
            int completed = completedAgents.size();
            int didNotComplete = kb.getAllAgentsEver().size() - completed;
            strm.printf(Intl.intl("  Completed:          %d%n"), completed);
            strm.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), didNotComplete);

        }
        
        strm.println();


        // An agent's completion time is the tag time that KB reports for it against the collected
        // completion tags.
        OccStats.ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags);
        
        // QuantityStats keeps the agents that produced the extremes, which the Min and Max lines
        // print next to the values.
        OccStats.QuantityStats<OccAgent> compTimes = OccStats.QuantityStats.getStats(completedAgents, compTime);
        
        strm.printf("%s%n", Headers.COMPLETION_TIMES_ALL_OCCS);
        // %5.1f pads to width five with one decimal, so 42.37 prints as " 42.4".
        strm.printf(Intl.intl("  Min:              %5.1f %s%n"), compTimes.min, printAgent.apply(compTimes.minElement));
        strm.printf(Intl.intl("  Max:              %5.1f %s%n"), compTimes.max, printAgent.apply(compTimes.maxElement));
        strm.printf(Intl.intl("  Average:          %5.1f%n"), compTimes.avg);
        strm.printf(Intl.intl("  StdDev:           %5.1f%n"), compTimes.stddev);
        strm.println();
        
        // behavior report
        final Function<OccAgent, Collection<BehaviorSim>> groupByBehavior = oa -> Collections.singleton(oa.getOcc().behavior);
        // Each grouping returns a singleton, so every agent lands in exactly one behavior group
        // and one profile group and the group counts add up to the overall count.
        final Function<OccAgent, Collection<OccProfileSim>> groupByProfile = oa -> Collections.singleton(oa.getOcc().parentProfile);


        strm.println(Headers.COMPLETION_TIMES_BY_BEHAVIOR);
        // The value function ignores the group, so grouped rows differ only in which agents they
        // contain; the trailing overall row applies compTime to every completed agent.
        printTsvReport(strm, 
            new GroupStatInfo<>(Intl.intl("*all behaviors*"), completedAgents, groupByBehavior, FMT_BEHAVIORSIM,
                    getCmpBehaviorSim(FMT_BEHAVIORSIM, kb), (oa, behavior) -> {return compTime.getValue(oa);}, compTime),
            Intl.intl("Behavior"));

        
        // profile report
        strm.println(Headers.COMPLETION_TIMES_BY_PROFILE);
        printTsvReport(strm, 
            new GroupStatInfo<>(Intl.intl("*all profiles*"), completedAgents, groupByProfile, FMT_OCCPROFILESIM,
                    getCmpOccProfileSim(FMT_OCCPROFILESIM, kb), (oa, behavior) -> {return compTime.getValue(oa);}, compTime),
            Intl.intl("Profile"));

        
                
        
        // travel distance report
        OccStats.QuantityStats<OccAgent> travelDistances = stats.getTravelDistanceStats(kb);
        
        // These overall figures come from OccStats rather than from completedAgents, whereas the
        // grouped distance tables that follow cover completed occupants only.
        strm.printf("%s%n", Headers.TRAVEL_DISTANCE_ALL_OCCS);
        strm.printf(Intl.intl("  Min:              %5.1f %s%n"), travelDistances.min, printAgent.apply(travelDistances.minElement));
        strm.printf(Intl.intl("  Max:              %5.1f %s%n"), travelDistances.max, printAgent.apply(travelDistances.maxElement));
        strm.printf(Intl.intl("  Average:          %5.1f%n"), travelDistances.avg);
        strm.printf(Intl.intl("  StdDev:           %5.1f%n"), travelDistances.stddev);
        strm.println();
        

        // travel distance by behavior and profile 

        final OccStats.ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;

        // Distance per agent is the occupant's accumulated totalDistanceMeters, grouped the same
        // way as the completion-time tables.
        strm.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR);
        printTsvReport(strm, new GroupStatInfo<>(
                Intl.intl("*all behaviors*"), 
                completedAgents, groupByBehavior, FMT_BEHAVIORSIM, 
                getCmpBehaviorSim(FMT_BEHAVIORSIM, kb), 
                (oa, profile) -> travelDist.getValue(oa),
                travelDist),             
            Intl.intl("Behavior"));

        strm.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_PROFILE);
        printTsvReport(strm, new GroupStatInfo<>(
                Intl.intl("*all profiles*"), 
                completedAgents, groupByProfile, FMT_OCCPROFILESIM, 
                getCmpOccProfileSim(FMT_OCCPROFILESIM, kb), 
                (oa, profile) -> travelDist.getValue(oa),
                travelDist),             
            Intl.intl("Profile"));

        // The short form used by logSummary ends here; everything below is long form only.
        if (!longform) return;
       
        
        // Both timings are looked up by the accumulator keys "STARTUP" and "SIMULATION" but
        // printed only when the preference below is on.
        final double startup_time = timeAccum.getTime("STARTUP");
        final double cpu_time = timeAccum.getTime("SIMULATION");
        
        strm.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
        strm.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
        strm.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);

        // The INCLUDE_TOUT preference is read as a Boolean and gates both timing lines.
        if ((Boolean)SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
            strm.printf(Intl.intl("Startup Time:       %1.1fs%n"), startup_time);
            strm.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpu_time);
        }
        
        strm.println();
        
                     
        // The trigger table is printed only when the KB has root attractors.
        if (!kb.getRootAttractors().isEmpty()) {
            // attractor usage report
            strm.println();
            
            strm.println(Headers.ATTRACTOR_USAGE_TIME);
            printTsvReport(strm, getAttrGroupStatInfo(kb), Intl.intl("Trigger"));
            
            strm.println();
        }
        
        // Active and reserved target tables share the same grouping logic and differ only in which
        // per-agent time map they read.
        if (!kb.getOccTargets().getAll().isEmpty()) {
            strm.println();
            strm.println(Headers.OCCUPANT_TARGET_ACTIVE_USAGE_TIMES);
            printTsvReport(strm, getActiveOccTargetGroupStats(kb), Intl.intl("Occupant Target"));

            strm.println();
            strm.println(Headers.OCCUPANT_TARGET_RESERVED_TIMES);
            printTsvReport(strm, getReservedOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
            
            strm.println();
        }
        

        // Queue, service and path tables are printed together and only when base queues exist.
        if (!kb.getBaseQueues().isEmpty()) {
            strm.println();
            strm.println(Headers.QUEUE_TIME);
            printTsvReport(strm, getQueueGroupStatInfo(kb), Intl.intl("Queue"));
            
            strm.println();
            strm.println(Headers.QUEUE_SERVICE_TIME);

            printTsvReport(strm, getServiceGroupStatInfo(kb), Intl.intl("Queue Service"));
            
            strm.println();
            strm.println(Headers.QUEUE_PATH_TIME);

            printTsvReport(strm, getPathGroupStatInfo(kb), Intl.intl("Queue Path"));
            
            strm.println();
        }
        
        // Door flow rates.
        
        strm.println(Headers.DOOR_FLOW_RATES);

        // The first two rows are the column names and their units, so every data row lines up
        // under a label and a unit.
        TsvOutput doorFlowRates = new TsvOutput();
        doorFlowRates.addRow(new String[]{Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"), Intl.intl("Flow_Avg")});
        doorFlowRates.addRow(new String[]{"",     "(s)",     "(s)",    "",  "(pers)", "(pers/s)"});

        for (ANode n : kb.getDoorNodes()) {
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            String nLast = n.getNameLastPersonExited();
            int usage = n.getTotalUsage();
            // Nine spaces match the %9.2f width, so a door without a flow value keeps the column
            // aligned.
            String flow = "         ";
            // Flow is usage divided by the first-in to last-out span and is computed only when
            // that span exceeds one second; for example, 30 people between 10 s and 25 s gives
            // 2.00 pers/s, while a span of 0.5 s leaves the cell blank.
            if (1 < (tLast - tFirst)) 
                flow = String.format("%9.2f", usage / (tLast - tFirst));     // Don't calculate useless flow rates (at least when we can detect it).

            
            // A door with no recorded last person shows five spaces in the name column.
            doorFlowRates.addRow(new String[]{n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast), (nLast != null ? nLast : "     "), Integer.toString(usage), flow});
        }
        
        strm.println(doorFlowRates.toString());

        
        // Room Usage.
        strm.println(Headers.ROOM_USAGE);

        // Same layout as the door table without the flow column.
        TsvOutput roomUsage = new TsvOutput();
        roomUsage.addRow(new String[]{Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use")});
        roomUsage.addRow(new String[]{"",    "(s)",   "(s)",     "", "(pers)"});
        
        for (ANode n: kb.getNodes()) {
            // Door nodes are excluded here because they already have rows in the door table.
            if (n.isDoor())
                continue;
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            int usage = n.getTotalUsage();
            String nLast = n.getNameLastPersonExited();
            roomUsage.addRow(new String[]{n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast), (nLast != null ? nLast : "     "), Integer.toString(usage)});
        }
        
        strm.println(roomUsage.toString());

    }
    
    
    
    
    
    
    /**
     * Only orders nulls after non-null values and treats any two non-null values as equal, so
     * chained thenComparing keys decide the order of real groups while a null group is ordered
     * without calling those keys on it.
     */
    public static <T> Comparator<T> getNullOrIdentComparator(Class<T> clazz) {
        return (a, b) ->  {
            // put null last, no identity disambiguator
            if (a == b) return 0;
            if (a == null) return 1;
            if (b == null) return -1;
            return 0;
        };
    }
    
    /**
     * Profiles sort by null-last, then label, then the id of the first occupant using them, which
     * keeps distinct profiles with equal names in a stable order.
     */
    public static Comparator<OccProfileSim> getCmpOccProfileSim(
            Function<OccProfileSim, String> fmt,
            KB kb) {
        return getNullOrIdentComparator(OccProfileSim.class)
                .thenComparing(fmt)
                .thenComparing(obj -> kb.idOfFirstOccUsing(obj));
    }
    /**
     * Same ordering as profiles, applied to behaviors.
     */
    public static Comparator<BehaviorSim> getCmpBehaviorSim(
            Function<BehaviorSim, String> fmt,
            KB kb) {
        return getNullOrIdentComparator(BehaviorSim.class)
                .thenComparing(fmt)
                .thenComparing(obj -> kb.idOfFirstOccUsing(obj));
    }
    
    /**
     * Triggers with equal names are ordered by their getId value.
     */
    public static Comparator<AttractorSim> getCmpAttractorSim(
            Function<AttractorSim, String> fmt
            ) {
        return getNullOrIdentComparator(AttractorSim.class)
                .thenComparing(fmt)
                .thenComparing(obj -> obj.getId());

    }
    

    /**
     * Occupant targets with equal names are ordered by their id field.
     */
    public static Comparator<OccTarget> getCmpOccTarget(
            Function<OccTarget, String> fmt
            ) {
        return getNullOrIdentComparator(OccTarget.class)
                .thenComparing(fmt)
                .thenComparing(obj -> obj.id);

    }
    
    /**
     * Queues with equal names are ordered by d_id.
     */
    public static Comparator<QMetaQueue> getCmpQueue(
            Function<QMetaQueue, String> fmt
            ) {
        return getNullOrIdentComparator(QMetaQueue.class)
                .thenComparing(fmt)
                .thenComparing(obj -> obj.d_id);
    }
    
    /**
     * Services with equal labels are ordered by d_id.
     */
    public static Comparator<QServicePoint> getCmpService(
            Function<QServicePoint, String> fmt
            ) {
        return getNullOrIdentComparator(QServicePoint.class)
                .thenComparing(fmt)
                .thenComparing(obj -> obj.d_id);
    }

    /**
     * Paths with equal labels are ordered by d_id.
     */
    public static Comparator<QPath> getCmpPath(
            Function<QPath, String> fmt
            ) {
        return getNullOrIdentComparator(QPath.class)
                .thenComparing(fmt)
                .thenComparing(obj -> obj.d_id);
    }
    
    /**
     * Describes one grouped report: the pool of agents, how to split them into groups, how to
     * label and order the groups, and how to compute a value per agent both within a group and for
     * the overall row.
     */
    private static class GroupStatInfo<GroupT> {
        /**
         * Label of the final row, which always covers the whole agent pool.
         */
        public final String allName;
        public final Collection<OccAgent> agents;
        /**
         * An agent may map to several groups and is then counted in each of them, or to a
         * singleton null group.
         */
        public final Function<OccAgent, Collection<GroupT>> groupFunc;
        public final Function<GroupT, String> groupFormatter;
        public final Comparator<GroupT> groupComparator;
        /**
         * Receives the group too, so a per-group value such as time spent in that particular queue
         * can differ between the groups of one agent.
         */
        public final BiFunction<OccAgent, ? super GroupT, Double> valueFunc;
        /**
         * Value per agent for the overall row, computed over the whole pool and independently of
         * valueFunc.
         */
        public final OccStats.ValueFunction<OccAgent> getAllStats;
        
        public GroupStatInfo(
                String allName, 
                Collection<OccAgent> agents,
                Function<OccAgent, Collection<GroupT>> groupFunc, 
                Function<GroupT, String> groupFormatter, 
                Comparator<GroupT> groupComparator, 
                BiFunction<OccAgent, ? super GroupT, Double> valueFunc,
                OccStats.ValueFunction<OccAgent> getAllStats) {
            
            this.allName = allName;
            this.agents = agents;
            this.groupFunc = groupFunc;
            this.groupFormatter = groupFormatter;
            this.groupComparator = groupComparator;
            this.valueFunc = valueFunc;
            this.getAllStats = getAllStats;
        }
    }
    
    
    private static <GroupT> GroupStatInfo<GroupT> getGroupStatInfoFromTimeMap(
            KB kb,
            String allStr, 
            String noneStr,
            Function<OccStats.PerAgentData, Map<GroupT, Double>> getMap,
            Function<GroupT, String> getName, 
            Comparator<GroupT> cmpFunc) {
        
        // Pools every agent ever, not only completed ones. An agent with an empty time map goes
        // into a single null group, labelled noneStr and valued at its existence time. Otherwise
        // it joins one group per map key, valued at that key's time. The overall row uses the sum
        // of the map. For example, 12 s at A and 8 s at B put the agent in A with 12, in B with 8,
        // and in the overall row with 20.
        return new GroupStatInfo<>(
                allStr,
                kb.getAllAgentsEver(), 
                oa -> getMap.apply(oa.getStats()).isEmpty() ? 
                        Collections.singleton(null)  // special case so we keep unqueued occupants in the pool
                        : getMap.apply(oa.getStats()).keySet(),
                attr -> attr != null ? getName.apply(attr) : noneStr,
              cmpFunc,
                (oa, attr) -> attr != null ? getMap.apply(oa.getStats()).getOrDefault(attr, 0.0) 
                        : kb.getOccStats().getExistanceTime(kb, oa),
                oa -> getTotalTime(getMap.apply(oa.getStats()))
        );
    }
    
    /**
     * Sums every value in the map; an empty map gives 0.
     */
    private static double getTotalTime(Map<?, Double> timeMap) {
        return timeMap.values().stream().mapToDouble(d -> d).sum();
    }
   
    /**
     * Triggers are grouped by the per-agent attractorTime map and labelled by name.
     */
    private static GroupStatInfo<AttractorSim> getAttrGroupStatInfo(KB kb) {
        Function<AttractorSim, String> fmt = obj -> obj.name;
        return getGroupStatInfoFromTimeMap(
                kb,
                Intl.intl("*all used triggers*"),
                Intl.intl("*no triggers*"),
                stats -> stats.attractorTime, 
                fmt, 
              getCmpAttractorSim(fmt)
        );
    }
 
    /**
     * Active target time comes from occTargetTimeActive.
     */
    private static GroupStatInfo<OccTarget> getActiveOccTargetGroupStats(KB kb) {
        return getOccTargetGroupStats(kb, stats -> stats.occTargetTimeActive);
    }

    /**
     * Reserved target time comes from occTargetTimeReserved.
     */
    private static GroupStatInfo<OccTarget> getReservedOccTargetGroupStats(KB kb) {
        return getOccTargetGroupStats(kb, stats -> stats.occTargetTimeReserved);
    }
    
    /**
     * Shared builder for both target tables, labelled by target name and tied by id.
     */
    private static GroupStatInfo<OccTarget> getOccTargetGroupStats( 
            KB kb, Function<OccStats.PerAgentData, Map<OccTarget, Double>> getMap) {
        Function<OccTarget, String> fmt = obj -> obj.name;

        return getGroupStatInfoFromTimeMap(
                kb,
                Intl.intl("*all used occupant targets*"),
                Intl.intl("*no occupant targets*"),
                getMap, 
                fmt, 
              getCmpOccTarget(fmt)
        );
    }
    

    

    /**
     * Built by hand instead of through getGroupStatInfoFromTimeMap: groups and per-group values
     * come from metaQueueTime, while the overall row sums baseQueueTime for each agent.
     */
    private static GroupStatInfo<QMetaQueue> getQueueGroupStatInfo(KB kb) {
        Function<QMetaQueue, String> fmt = obj -> obj.getName();
        Function<OccStats.PerAgentData, Map<QMetaQueue, Double>> getMap =          
                stats -> stats.metaQueueTime;
        Function<OccStats.PerAgentData, Map<QBaseQueue, Double>> otherMap = stats -> stats.baseQueueTime;
        return new GroupStatInfo<>(
                Intl.intl("*all used queues*"),
                kb.getAllAgentsEver(),
                oa -> getMap.apply(oa.getStats()).isEmpty() ? 
                        Collections.singleton(null)  // special case so we keep unqueued occupants in the pool
                        : getMap.apply(oa.getStats()).keySet(),
                attr -> attr != null ? fmt.apply(attr) : Intl.intl("*no queues*"), 
                getCmpQueue(fmt), 
                (oa, attr) -> attr != null ? 
                    getMap.apply(oa.getStats()).getOrDefault(attr, 0.0)
                    : kb.getOccStats().getExistanceTime(kb, oa),
                oa -> getTotalTime(otherMap.apply(oa.getStats()))
        );    
    }
    
    
    private static GroupStatInfo<QServicePoint> getServiceGroupStatInfo(KB kb) {
        // Services are labelled with their parent queue, so a service "S2" in queue "Q1" appears
        // as "Q1->S2".
        Function<QServicePoint, String> fmt = obj -> obj.getParentQueue().getName() + "->" + obj.getName();
        return getGroupStatInfoFromTimeMap(
                kb,
                Intl.intl("*all used services*"),
                Intl.intl("*no services*"),
                stats -> stats.serviceTime, 
                fmt, 
              getCmpService(fmt)
        ); 
    }

    private static GroupStatInfo<QPath> getPathGroupStatInfo(KB kb) {
        // Paths use the same parent-queue prefix as services.
        Function<QPath, String> fmt = obj -> obj.getParentQueue().getName() + "->" + obj.getName();
        return getGroupStatInfoFromTimeMap(
                kb,
                Intl.intl("*all used paths*"),
                Intl.intl("*no paths*"),
                stats -> stats.pathTime, 
                fmt, 
              getCmpPath(fmt)
        ); 
    }
    
    
    /**
     * Emits a header row, one row per group in comparator order, and a final overall row over the
     * whole pool. Count is the number of agents in the row's collection.
     */
    private static <GroupT> void printTsvReport(
        PrintStream strm, 
        GroupStatInfo<GroupT> gi, 
        String typeName) {
        

        
        final Function<OccAgent, String> quoteAgent = a -> (a != null ? ("\"" +a.getName()+"\"") : "");
        final String[] statCols = new String[]{typeName, Intl.intl("Count"), Intl.intl("Min"), Intl.intl("Min_Name"), Intl.intl("Max"), Intl.intl("Max_Name"), Intl.intl("Avg"), Intl.intl("StdDev")};        

        // The returned map iterates in sorted group order, which sets the row order of the table.
        Map<GroupT, Collection<OccAgent>> groups = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter, gi.groupComparator);
        
        
        TsvOutput tsv = new TsvOutput();
        tsv.addRow(statCols);

        // Turns one labelled group and its stats into a row of fixed width, with numbers at one
        // decimal.
        TriConsumer<String, Collection<OccAgent>, OccStats.QuantityStats<OccAgent>> addStats = (groupName, groupAgents, result) -> {
            
            tsv.addRow(new String[] {
                    groupName, 
                    Integer.toString(groupAgents.size()),
                    String.format("%.1f", result.min),
                    quoteAgent.apply(result.minElement), // this is supposed to be an occagent, but it can be null
                    String.format("%.1f", result.max), 
                    quoteAgent.apply(result.maxElement), // this is supposed to be an occagent, but it can be null
                    String.format("%.1f", result.avg), 
                    String.format("%.1f", result.stddev)
                });
            
            // A group minimum of exactly zero triggers an INFO log entry.
            if (result.min == 0) {
                // We have an unqueued occupant in this table. Give us a warning about this.
                LOGGER.log(Level.INFO, "...");
            }
        };
        
        for (Map.Entry<GroupT, Collection<OccAgent>> entry : groups.entrySet()) {
            GroupT group = entry.getKey();
            // The entry collections only tell which occupants are involved; the values come from valueFunc.
            OccStats.QuantityStats<OccAgent> result = OccStats.QuantityStats.getStats(entry.getValue(), oa -> gi.valueFunc.apply(oa, group));
            
            addStats.accept(gi.groupFormatter.apply(group), entry.getValue(), result);
        }
        
        // Uses getAllStats rather than valueFunc, so an agent in several groups contributes a
        // single value here.
        addStats.accept(gi.allName, gi.agents, OccStats.QuantityStats.getStats(gi.agents, gi.getAllStats));
        
        strm.println(tsv.toString());
    }
    
    
    /**
     * The finally block closes the writer even when building or adding the JSON object fails.
     */
    public static void printSummaryJson(KB kb, TimeAccum timeAccum) throws IOException {
        JSONWriter writer = new JSONWriter(false);
        try {
            writer.open(0, new File(kb.getParams().out_summary_json));
            JSONObject obj = getSummaryAsJson(kb, timeAccum);
            writer.add(obj);
        } finally {
            writer.close();
        }
    }
    
    /**
     * Plain name without quotes for JSON; a missing element gives an empty string.
     */
    private static String printAgent(OccAgent a) {
        return a != null ? a.getName() : "";
    }
    
    /**
     * Builds the JSON counterpart of the long-form text summary in one object. Mesh counts are
     * always present, timings follow the same preference, and the optional trigger, target and
     * queue sections follow the same KB checks as the text form.
     */
    public static JSONObject getSummaryAsJson(KB kb, TimeAccum timeAccum) {
        JSONObject obj = new JSONObject();
        obj.put("simulation", getBaseName(kb));
        obj.put("scenario", getScenarioName(kb));
        obj.put("version", "2026.2.0715");
        obj.put("mode", getModeDesc(kb));
        obj.put("total_occupants", kb.getOccs().size());
        obj.put("components_all", kb.getNodes().size());
        obj.put("components_doors", kb.getDoorNodes().size());
        obj.put("triangles", kb.getMesh().getTris().length);
        
        
        // Timings are stored as strings with one decimal, unlike other figures, which use the
        // two-decimal formatter.
        if ((Boolean)SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
            final double startup_time = timeAccum.getTime("STARTUP");
            final double cpu_time = timeAccum.getTime("SIMULATION");
            obj.put("startup_time", String.format("%1.1f", startup_time));
            obj.put("cpu_time", String.format("%1.1f", cpu_time));
        }
        
        Collection<Tag> completionTags = kb.getCompletionTags();
        Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);

        // The "Completed" and "Did not Complete" keys exist only when some agents did not
        // complete, so readers must allow for them being absent.
        if (completedAgents.size() < kb.getAllAgentsEver().size()) {
            int completed = completedAgents.size();
            int didNotComplete = kb.getAllAgentsEver().size() - completed;
            obj.put("Completed", completed);
            obj.put("Did not Complete", didNotComplete);

        }
        
        OccStats.ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags); 
        
        OccStats.QuantityStats<OccAgent> compTimes = OccStats.QuantityStats.getStats(completedAgents, compTime);
        // Produces "completion_times_all" with min and max objects holding a "time" value and
        // agent name, plus "average" and "stdDev".
        addStatsReportJson(obj, kb, "completion_times_all","time", compTimes);
                
        // behavior report
        final Function<OccAgent, Collection<BehaviorSim>> groupByBehavior = oa -> Collections.singleton(oa.getOcc().behavior);
        // Each StatsKeys entry sets the top-level key, the key that holds the group label in each
        // array item, and the key for the value inside min and max.
        addGroupStatsReportJson(obj, new StatsKeys("completion_times_behavior", "behavior", "time"),    
                new GroupStatInfo<>(
                    Intl.intl("*all behaviors*"), 
                    completedAgents, groupByBehavior, FMT_BEHAVIORSIM, 
                    getCmpBehaviorSim(FMT_BEHAVIORSIM, kb), 
                    (oa, group) -> compTime.getValue(oa),
                    compTime)
        );
        
               
        // profile report
        final Function<OccAgent, Collection<OccProfileSim>> groupByProfile = oa -> Collections.singleton(oa.getOcc().parentProfile);    
        addGroupStatsReportJson(obj, new StatsKeys("completion_times_profile", "profile", "time"),    
                new GroupStatInfo<>(
                    Intl.intl("*all profiles*"), 
                    completedAgents, groupByProfile, FMT_OCCPROFILESIM, 
                    getCmpOccProfileSim(FMT_OCCPROFILESIM, kb), 
                    (oa, group) -> compTime.getValue(oa),
                    compTime)
        );
        
        
                
        // travel distance report
        addStatsReportJson(obj, kb, "movement_distances_all","distance", kb.getOccStats().getTravelDistanceStats(kb));
        
        // Grouped distances use totalDistanceMeters for completed occupants, as in the text
        // report; the JSON keys are spelled exactly as given, including the singular
        // "movement_distance_profile".
        final OccStats.ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;

        
        // travel distance by behavior and profile
        
        addGroupStatsReportJson(obj, new StatsKeys("movement_distances_behavior", "behavior", "distance"), 
                new GroupStatInfo<>(
                        Intl.intl("*all behaviors*"), 
                        completedAgents, groupByBehavior,FMT_BEHAVIORSIM, 
                getCmpBehaviorSim(FMT_BEHAVIORSIM, kb), 
                (oa, group) -> travelDist.getValue(oa),
                    travelDist)
        );
        
        
        addGroupStatsReportJson(obj, new StatsKeys("movement_distance_profile", "profile", "distance"), 
                new GroupStatInfo<>(Intl.intl("*all profiles*"), 
                        completedAgents, groupByProfile, FMT_OCCPROFILESIM, 
                        getCmpOccProfileSim(FMT_OCCPROFILESIM, kb), 
                        (oa, group) -> travelDist.getValue(oa),
                        travelDist)
        );

        // attractor usage report
        if (!kb.getRootAttractors().isEmpty()) {
            // Added only when root attractors exist, matching the text report.
            addGroupStatsReportJson(obj, new StatsKeys("trigger_usage_time", "trigger", "time"), getAttrGroupStatInfo(kb));
        }
        
        if (!kb.getOccTargets().getAll().isEmpty()) {
            // Active and reserved target times become two separate arrays keyed by occupant
            // location.
            addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_active_usage_time", "occupant_location", "time"), getActiveOccTargetGroupStats(kb));
            addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_reserved_time", "occupant_location", "time"), getReservedOccTargetGroupStats(kb));


        }
        
        if (!kb.getBaseQueues().isEmpty()) {
            // All three queue arrays are added only when base queues exist.
            addGroupStatsReportJson(obj, new StatsKeys("queue_usage_time", "queue", "time"), getQueueGroupStatInfo(kb));

            addGroupStatsReportJson(obj, new StatsKeys("service_usage_time", "service", "time"), getServiceGroupStatInfo(kb));
            
            addGroupStatsReportJson(obj, new StatsKeys("path_usage_time", "path", "time"), getPathGroupStatInfo(kb));
        }

        
        // Door flow rates        
        JSONArray dfrArray = new JSONArray();
        for (ANode n : kb.getDoorNodes()) {
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            String nLast = n.getNameLastPersonExited();
            int usage = n.getTotalUsage();
            String flow = "";
            // Same one-second rule as the text table; for a shorter span "flow_avg" holds an empty
            // string instead of a number.
            if (1 < (tLast - tFirst)) {
                flow = formatter.format(usage / (tLast - tFirst) );     // Don't calculate useless flow rates (at least when we can detect it).
            }
            JSONObject doorFlowRateItems = new JSONObject();
            doorFlowRateItems.put("door", n.annotatedName);
            // Times are formatted to two decimals here, against one decimal in the text table.
            doorFlowRateItems.put("first_in", formatter.format(tFirst));
            doorFlowRateItems.put("last_out", formatter.format(tLast));
            doorFlowRateItems.put("last_out_name", (nLast != null ? nLast : ""));
            doorFlowRateItems.put("total_use", usage);
            doorFlowRateItems.put("flow_avg", flow);
            dfrArray.add(doorFlowRateItems);            
        }
        obj.put("door_flow_rates", dfrArray);
        
        
        // Room Usage
        JSONArray ruArray = new JSONArray();
        for (ANode n: kb.getNodes()) {
            if (n.isDoor())
                continue;
            
            double tFirst = n.getTimeFirstPersonEntered();
            double tLast = n.getTimeLastPersonExited();
            int usage = n.getTotalUsage();
            String nLast = n.getNameLastPersonExited();
            JSONObject roomUsageItems = new JSONObject();
            roomUsageItems.put("room", n.annotatedName);
            roomUsageItems.put("first_in", formatter.format(tFirst));
            roomUsageItems.put("last_out", formatter.format(tLast));
            // A room without a recorded last person gets five spaces, as in the text table, while
            // doors get an empty string.
            roomUsageItems.put("last_out_name", (nLast != null ? nLast : "     "));
            roomUsageItems.put("total_use", usage);
            ruArray.add(roomUsageItems);
        }        
        obj.put("room_usage", ruArray);
        
        return obj;
    }
    
    /**
     * Nests the result under statsName as {min:{quantity,name}, max:{quantity,name}, average,
     * stdDev}, each number formatted as a two-decimal string; the key is "average" here but "avg"
     * in the grouped arrays.
     */
    private static void addStatsReportJson(JSONObject obj, KB kb, String statsName, String quantityName, OccStats.QuantityStats<OccAgent> travelDistances) {
       
       JSONObject moveDistance = new JSONObject();
       JSONObject moveDistanceItems = new JSONObject();
       // min
       JSONObject movemin = new JSONObject();
       JSONObject moveminItems = new JSONObject();
       moveminItems.put(quantityName, formatter.format(travelDistances.min));
       moveminItems.put("name", printAgent(travelDistances.minElement));
       movemin.put("min", moveminItems);
       // The one-key min and max objects are merged into the stats object, which leaves "min" and
       // "max" as direct keys.
       moveDistanceItems.putAll(movemin);
       // max
       JSONObject movemax = new JSONObject();
       JSONObject movemaxItems = new JSONObject();
       movemaxItems.put(quantityName, formatter.format(travelDistances.max));
       movemaxItems.put("name", printAgent(travelDistances.maxElement));
       movemax.put("max", movemaxItems);
       moveDistanceItems.putAll(movemax);
       moveDistanceItems.put("average", formatter.format(travelDistances.avg));
       moveDistanceItems.put("stdDev", formatter.format(travelDistances.stddev));
       moveDistance.put(statsName, moveDistanceItems);
       obj.putAll(moveDistance);

    }
    
    
    
    /**
     * Key names for one grouped JSON section, letting one method write completion, distance and
     * usage sections.
     */
    private static class StatsKeys {
        public final String category;
        public final String groupType;
        public final String quantityName;
        
        public StatsKeys(
                String category,
                String groupType,
                String quantName
        ) {
            this.category = category;
            this.groupType = groupType;
            this.quantityName = quantName;
        }
    }
    
    
    
    /**
     * Writes an array under statsKeys.category with one item per group in sorted order and a final
     * overall item, each holding a label, count, min, max, avg and stdDev.
     */
    private static <GroupT> void addGroupStatsReportJson(
            JSONObject obj, 
            StatsKeys statsKeys,
            GroupStatInfo<GroupT> gi                    
    ) {
        JSONArray groupArray = new JSONArray();

        // Grouping and ordering match printTsvReport, so JSON arrays and text tables list groups
        // in the same order.
        Map<GroupT, Collection<OccAgent>> groupsB = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter, gi.groupComparator);

        TriConsumer<String, Collection<OccAgent>, OccStats.QuantityStats<OccAgent>> addEntry = (groupName, groupAgents, gStats) -> {
            JSONObject minItems = new JSONObject();
            minItems.put(statsKeys.quantityName, formatter.format(gStats.min));
            minItems.put("name", printAgent(gStats.minElement));   
            JSONObject maxItems = new JSONObject();
            maxItems.put(statsKeys.quantityName, formatter.format(gStats.max));
            maxItems.put("name", printAgent(gStats.maxElement));   
            JSONObject completeTimeBehaviorItems = new JSONObject();
            completeTimeBehaviorItems.put(statsKeys.groupType, groupName);
            completeTimeBehaviorItems.put("count", groupAgents.size());
            completeTimeBehaviorItems.put("min", minItems);
            completeTimeBehaviorItems.put("max", maxItems);
            completeTimeBehaviorItems.put("avg", formatter.format(gStats.avg));
            completeTimeBehaviorItems.put("stdDev", formatter.format(gStats.stddev));
            groupArray.add(completeTimeBehaviorItems);
        };
        

        for (Map.Entry<GroupT, Collection<OccAgent>> entry : groupsB.entrySet()) {
            GroupT group = entry.getKey();
            OccStats.QuantityStats<OccAgent> groupStats = OccStats.QuantityStats.getStats(entry.getValue(), oa -> gi.valueFunc.apply(oa, group));
            addEntry.accept(gi.groupFormatter.apply(group), entry.getValue(), groupStats);
        }
        
        
        // The overall item is computed over the whole pool with getAllStats, as in the text
        // report.
        addEntry.accept(gi.allName, gi.agents, OccStats.QuantityStats.getStats(gi.agents, gi.getAllStats));    

        obj.put(statsKeys.category, groupArray);
    }
    
    /**
     * Buckets agents by the groups groupFunc returns and gives them back keyed in comparator
     * order; an agent in several groups appears in each bucket.
     */
    private static <GroupT> Map<GroupT, Collection<OccAgent>> getReportingGroups(
            Collection<OccAgent> completedAgents,
            Function<OccAgent, Collection<GroupT>> groupFunc,
            Function<GroupT, String> groupFormatter,
            Comparator<GroupT> groupComparator
            ) {
        // Keys are compared by reference, so two distinct group objects with equal names stay
        // separate, and the null group is a valid key.
        Map<GroupT, List<OccAgent>> groups = new IdentityHashMap<>();

        for (OccAgent oa : completedAgents) {
            final Collection<GroupT> groupNames = groupFunc.apply(oa);
            for (GroupT name : groupNames) {
                // Creates a bucket the first time a group is seen and appends the agent, keeping
                // agents in pool order within a bucket.
                groups.computeIfAbsent(name, key -> new ArrayList<>()).add(oa);
            }
        }
        
        List<GroupT> names = new ArrayList<GroupT>( groups.keySet() );

        // Sorting happens on a separate list because the identity map has no defined order.
        Collections.sort(names, groupComparator);
        
        Map<GroupT, Collection<OccAgent>> sortedGroups = new LinkedIdentityHashMap<>();
        
        for (GroupT name : names) {
            // Moves each bucket into the result map in sorted order; remove hands the list over
            // rather than copying it.
            sortedGroups.put(name, groups.remove(name));
        }
        
        return sortedGroups;
    }


    
    
    /**
     * Keeps the part after the last platform file separator; with no separator lastIndexOf gives
     * -1 and the whole string is kept, so "runs/test/model" on a "/" system becomes "model".
     */
    private static String getBaseName(KB kb) {
        // Get the file name without the path
        String name = kb.getParams().out_snapshot_base;
        name = name.substring(name.lastIndexOf(System.getProperty("file.separator")) + 1);
        
        return name;
    }

    private static String getScenarioName(KB kb) {
        return kb.getParams().scenario; 
    }

    /**
     * Reactive steering selects a steering mode, otherwise the SFPE variant depends on
     * handle_collisions.
     */
    private static String getModeDesc(KB d_kb) {
        Param d_param = d_kb.getParams();
        if (d_param.reactive_steering) {
            // Flow-limited only when the queuing door count equals the door count; for example 4
            // of 4 gives "Steering (Flow-limited)", 3 of 4 gives "Steering", and a model with no
            // doors also counts as flow-limited.
            if (d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
                return Intl.intl("Steering (Flow-limited)");
            }
            else {
                return Intl.intl("Steering");
                
            }
        }
        else {
            return d_param.handle_collisions ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
        }
    }

    
    
    /**
     * Section titles, localized once when the enum is initialized.
     */
    public static enum Headers {
        
        ATTRACTOR_USAGE_TIME(Intl.intl("Trigger Usage Times (s):")),
        COMPLETION_TIMES_ALL_OCCS(Intl.intl("Completion Times for All Occupants (s):")),
        COMPLETION_TIMES_BY_BEHAVIOR(Intl.intl("Completion Times by Behavior (s):")),
        COMPLETION_TIMES_BY_PROFILE(Intl.intl("Completion Times by Profile (s):")),
        DISTANCE(Intl.intl("Distance (m)")),
        DOOR_FLOW_RATES(Intl.intl("Door Flow Rates:")),
        MOVEMENT_DISTANCE_BY_BEHAVIOR(Intl.intl("Movement Distance by Behavior (m):")),
        MOVEMENT_DISTANCE_BY_PROFILE(Intl.intl("Movement Distance by Profile (m):")),
        OCCUPANT_TARGET_ACTIVE_USAGE_TIMES(Intl.intl("Occupant Target Active Usage Times (s):")),
        OCCUPANT_TARGET_RESERVED_TIMES(Intl.intl("Occupant Target Reserved Times (s):")),
        QUEUE_TIME(Intl.intl("Queue Time (s)")),
        QUEUE_SERVICE_TIME(Intl.intl("Queue Service Time (s)")),
        QUEUE_PATH_TIME(Intl.intl("Queue Path Time(s)")),
        ROOM_USAGE(Intl.intl("Room Usage:")),
        SUMMARY(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***")),
        TIME(Intl.intl("Time (s)")),
        TRAVEL_DISTANCE_ALL_OCCS(Intl.intl("Travel Distances for All Occupants (m):"));
        
        private String text;
        
        Headers(String txt) {
            text = txt;
        }
        
        /**
         * Returns the localized title, which lets println and %s print a header constant directly.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
