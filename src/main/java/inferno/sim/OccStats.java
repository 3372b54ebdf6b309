package inferno.sim;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import thunderheadeng.util.Pair;

/**
 * Calculate various statistics for agents in a knowledge base
 * 
 */
public class OccStats implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Return all the agents ever simulated, sorted by occupant id.
     *
     * @return A sorted collection of agents
     */
    public Collection<OccAgent> getAllAgentsEver(KB kb) {
        // Sorts a copy, leaving the knowledge base's collection order untouched; ordering is by
        // ascending occupant id.
        List<OccAgent> allAgentsEver = new ArrayList<>(kb.getAllAgentsEver());
        Collections.sort(allAgentsEver, new Comparator<OccAgent>() {
            @Override
            public int compare(OccAgent o1, OccAgent o2) {
                // Integer.compare avoids the overflow that subtracting ids could cause.
                return Integer.compare(o1.getOcc().id, o2.getOcc().id);
            }
        });
        return allAgentsEver;
    }

    /**
     * Maps a Tag into a template statistics object
     *
     * @param tag Tag that is being used for statistics. The Tag determines the
     * type of statistics.
     * @param valFunc A function that extracts the relevant Tag data from a
     * Tag.Info object. The function should attempt to return NaN for invalid
     * values. The statistics functionality will ignore these values.
     * @return The accumulated statistics.
     */
    public QuantityStats<OccAgent> getTagStats(KB kb, Tag tag, ToDoubleFunction<Tag.Info> valFunc) {
        // Agents whose extracted value is NaN or infinite are left out of n, min, max, avg and
        // stddev.
        return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> valFunc.applyAsDouble(tag.getInfo(obj)));
    }

//////////////////////////////////////
////////   Predefined Stats   ////////
////////////////////////////////////
    /*Time Tag*/
    public double getFinishTime(OccAgent oa) {
        // NaN while the occupant has not finished; getFinishTimeStats therefore counts only
        // finished occupants.
        return oa.getOcc().tFinished;
    }

    public double getExistanceTime(KB kb, OccAgent oa) {
        Occupant occ = oa.getOcc();
        double tend = occ.tFinished;
        // Unfinished occupants are measured up to the current simulation time, so the value grows
        // while they are active.
        if (Double.isNaN(tend)) {
            tend = kb.getCurrentSimTime();
        }
        return tend - occ.tStarted;
    }

    public QuantityStats<?> getFinishTimeStats(KB kb) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getFinishTime(obj)
        );
    }

    /**
     * Returns the start time
     */
    public double getStartTime(OccAgent oa) {
        return oa.getOcc().tStarted;
    }

    /**
     * Computes statistical measures on the starting times
     *
     * @return Commonly used statistics on the start times.
     */
    public QuantityStats<?> getStartTimeStats(KB kb) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getStartTime(obj)
        );
    }

    /**
     * Computes statistical measures on the exit times
     *
     * @return Commonly used statistics on the exit times.
     */
    public QuantityStats<OccAgent> getExitTimeStats(KB kb) {
        // Uses the last time each agent was tagged EXITED.
        return getTagStats(kb, kb.getPredefTag(PredefTag.EXITED), tinfo -> tinfo.tLastTagged);
    }

    //return the distance traveled
    public double getTravelDistance(OccAgent oa) {
        return oa.getOcc().totalDistanceMeters;
    }

    /**
     * Computes statistical measures on the travel distance.
     * @return Commonly used statistics on the agents travel distance.
     */
    public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getTravelDistance(obj)
        );
    }

    /**
     * Retrieves the accumulated slow time.
     *
     * @return The agents total slow time.
     */
    public double getSlowTimeTotal(OccAgent oa) {
        return oa.getStats().tSlowTotal;
    }

    public double getOpenSlowTimeTotal(OccAgent oa) {
        return oa.getStats().tOpenSlowTotal;
    }

    public double getStairsSlowTimeTotal(OccAgent oa) {
        return oa.getStats().tStairsSlowTotal;
    }

    public double getRampsSlowTimeTotal(OccAgent oa) {
        return oa.getStats().tRampsSlowTotal;
    }

    /**
     * Retrieves statistics on agent slow time totals. This is the total amount
     * of time the agent spent in the "slow" state.
     *
     * @return The agents accumulated time stats.
     */
    public QuantityStats<?> getSlowTimeTotalStats(KB kb) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getSlowTimeTotal(obj)
        );
    }

    public double getSlowTimeMc(OccAgent oa) {
        return oa.getStats().tSlowMaxContinuous;
    }

    /**
     * Computes statistics on the agent slow time max continuous.
     *
     * @return The agents max continuous slow time metadata.
     */
    public QuantityStats<?> getSlowTimeMcStats(KB kb) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getSlowTimeMc(obj)
        );
    }

    public double getActiveTime(OccAgent oa) {
        return oa.getStats().tActive;
    }

    public int getNumAttractorsUsed(OccAgent oa) {
        // Counts attractors with an entry regardless of how much time was recorded.
        return oa.getStats().attractorTime.size();
    }

    public double getTotalAttractorTime(OccAgent oa) {
        return oa.getStats().getTotalAttractorTime();
    }

    public double getAttractorTime(OccAgent oa, AttractorSim attr) {
        // Agents that never used the attractor report 0, so getAttractorTimeStats includes them
        // and they pull down min and avg.
        return oa.getStats().attractorTime.getOrDefault(attr, 0d);
    }

    public QuantityStats<OccAgent> getAttractorTimeStats(KB kb, AttractorSim attr) {
        return QuantityStats.getStats(
                kb.getAllAgentsEver(),
                obj -> getAttractorTime(obj, attr)
        );
    }

    public int getNumOccTargetsUsed(OccAgent oa) {
        return oa.getStats().occTargetTimeActive.size();
    }

    public double getTotalOccTargetTime(OccAgent oa) {
        return oa.getStats().getTotalOccTargetTimeActive();
    }

    public int getNumQueuesCompleted(OccAgent oa, KB kb) {
        // Sums completion counts over all base queues, which are keyed by agent id; queues the
        // agent never completed add 0.
        return kb.getBaseQueues()
                .stream()
                .mapToInt(q
                        -> q.getAllCompletedOccupants().get(oa.getId()) != null
                        ? q.getAllCompletedOccupants().get(oa.getId()).completionCount
                        : 0)
                .sum();
    }

    public double getTotalBaseQueueTime(OccAgent oa) {
        return oa.getStats().baseQueueTime.values().stream().mapToDouble(d -> d).sum();
    }

    public double getTotalServiceTime(OccAgent oa) {
        return oa.getStats().serviceTime.values().stream().mapToDouble(d -> d).sum();
    }

    public double getTotalPathTime(OccAgent oa) {
        return oa.getStats().pathTime.values().stream().mapToDouble(d -> d).sum();
    }

    /**
     * Returns the time the agent has spent waiting in the current queue. This
     * method should be called as the simulation is progressing if one is
     * hoping to get an accurate value.
     *
     * @return zero, if the agent is not currently in a queue
     */
    public double getCurrentQueueTime(OccAgent oa, KB kb) {
        Optional<QBaseQueue> q = kb.getOccQueue(oa);
        if (q.isPresent()) {
            return q.get().getOccCurrentTime(oa);
        } else {
            return 0;
        }
    }

    /**
     * Per-agent accumulators. The maps use IdentityHashMap, so two distinct but equal keys are
     * tracked separately.
     */
    public static class PerAgentData implements Serializable {
        private static final long serialVersionUID = 1L;

        //time statistics -------------------------------------------
        /**
         * The time the agent is active.
         */
        public double tActive = 0;

        /**
         * The time the agent is slow and anywhere.
         */
        public double tSlowTotal = 0;
        
        /**
         * The total time the agent spent "slow" in open areas.
         */
        public double tOpenSlowTotal = 0;
        
        /**
         * The total time the agent spent "slow" on stairs.
         */
        public double tStairsSlowTotal = 0;
        
        /**
         * The total time the agent spent "slow" on ramps.
         */
        public double tRampsSlowTotal = 0;
        
        /**
         * When the agent is slow, this keeps track of the maximum continuous
         * duration.
         */
        public double tSlowMaxContinuous = 0;

        /**
         * When the agent is slow this keeps track of the current continuous
         * duration.
         */
        public double tSlowMaxContinuousCurrent = 0;

        /**
         * The time spent attracted to each attractor sim.
         */
        public final Map<AttractorSim, Double> attractorTime = new IdentityHashMap<>();

        public final Map<OccTarget, Double> occTargetTimeActive = new IdentityHashMap<>();

        public final Map<OccTarget, Double> occTargetTimeReserved = new IdentityHashMap<>();

        public final Map<QMetaQueue, Double> metaQueueTime = new IdentityHashMap<>();

        public final Map<QBaseQueue, Double> baseQueueTime = new IdentityHashMap<>();

        public final Map<QServicePoint, Double> serviceTime = new IdentityHashMap<>();

        public final Map<QPath, Double> pathTime = new IdentityHashMap<>();

        public double getTotalAttractorTime() {
            return getTotalTime(attractorTime);
        }

        public double getTotalOccTargetTimeActive() {
            return getTotalTime(occTargetTimeActive);
        }

        public double getTotalOccTargetTimeReserved() {
            return getTotalTime(occTargetTimeReserved);
        }

        /**
         * An empty map sums to 0.
         */
        private static double getTotalTime(Map<?, Double> timeMap) {
            return timeMap.values().stream().mapToDouble(d -> d).sum();
        }
    }

    /**
     * Summary statistics over a collection, including the elements holding
     * the min and max values.
     *
     * @param <T> The type of Object that will result in these statistics.
     */
    public static class QuantityStats<T> {
        public final int n;
        public final double min;
        public final double max;
        public final double avg;
        public final double stddev;

        public final T minElement;
        public final T maxElement;

        public QuantityStats(int n, double min, double max, double avg, double stddev, T minElement, T maxElement) {
            this.n = n;
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.stddev = stddev;

            this.minElement = minElement;
            this.maxElement = maxElement;
        }

        public static <T> QuantityStats<T> getStats(Collection<T> coll, ValueFunction<T> func) {
            // Valid values are buffered because the standard deviation needs a second pass after
            // the mean is known.
            Deque<Pair<Double, T>> validValues = new ArrayDeque<>();
            for (T obj : coll) {
                double v = func.getValue(obj);
                // Infinite values are dropped along with NaN, so n can be smaller than the
                // collection size.
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    validValues.add(new Pair<>(v, obj));
                }
            }

            // An empty or all-invalid collection yields zeros with null elements; only n == 0
            // tells it apart from real zero values.
            if (validValues.isEmpty()) {
                //degenerate case
                return new QuantityStats<>(0, 0, 0, 0, 0, null, null);
            }

            int n = validValues.size();

            double min = java.lang.Double.MAX_VALUE;
            T minElement = null;
            T maxElement = null;
            double max = java.lang.Double.NEGATIVE_INFINITY;
            double sum = 0;
            for (Pair<Double, T> pair : validValues) {
                double d = pair.v1;
                // Strict comparisons mean that on ties the first element in collection order is
                // kept as min/max element.
                if (d < min) {
                    min = d;
                    minElement = pair.v2;
                }

                if (d > max) {
                    max = d;
                    maxElement = pair.v2;
                }

                sum += d;
            }

            //calculate stats
            double avg = sum / n;

            //calculate std dev
            double meanSquareError = 0;
            for (Pair<Double, T> pair : validValues) {
                double d = pair.v1;
                // Population variance (divides by n, not n - 1): values 2 and 4 give avg 3,
                // variance 1, stddev 1.
                meanSquareError += (d - avg) * (d - avg) / n;
            }

            double stddev = java.lang.Math.sqrt(meanSquareError);

            return new QuantityStats<>(n, min, max, avg, stddev, minElement, maxElement);
        }
    }

    /**
     * For getting numeric values of objects.
     *
     * @param <T> The type of object this function will operate on.
     */
    public static interface ValueFunction<T> {
        /**
         * Retrieves a value from the object in the correct units.
         *
         * @param obj the object to use for retrieval
         * @return the value of the object. NaN and infinite values are ignored
         * by the statistics.
         */
        public double getValue(T obj);
    }

}
