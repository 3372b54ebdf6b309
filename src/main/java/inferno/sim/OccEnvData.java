package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * This class retrieves environmental data for each occupant.
 * Currently only FDS data is supported.
 */
public class OccEnvData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION";
    public static final String FDS_CO = "CARBON MONOXIDE VOLUME FRACTION";
    public static final String FDS_O2 = "OXYGEN VOLUME FRACTION";
    public static final String FDS_SOOT_VIS = "SOOT VISIBILITY";
    public static final String FDS_FED_TOTAL = "*FED_TOTAL*";
    public static final String FDS_OBSTRUCTED = "*OBSTRUCTED*";

    /**
     * FED limit where it is assumed that the subject is not able to continue their
     * current activity.
     */
    public static final double FED_CRITICAL_DOSE = 0.3;

    //data
    private Map<String, QInfo> d_fdsNameToQuantity = new LinkedHashMap<>();
    private java.util.Map<Occupant, Map<QInfo, Double>> d_values = new LinkedHashMap<>();

    /**
     * NaN means the occupant has never been sampled. The value is only advanced inside the FED
     * branch of update, so without CO, CO2 and O2 sensors it stays NaN and the occupant is queried
     * on every update.
     */
    private java.util.Map<Occupant, Double> d_lastUpdate = new java.util.HashMap<>();
    /**
     * Guards finalizeAgentData so it runs at most once per occupant, even though done occupants
     * stay in d_values.
     */
    private java.util.Set<Occupant> d_finalized = new java.util.HashSet<>();

    /**
     * Call before running any agents.
     * @param kb
     */
    public void init(KB kb) {
        KbLink fdsData = kb.getFdsOutputData();
        // Without FDS output the quantity map stays empty and no occupants are registered here, so
        // getValues returns null for them.
        if (fdsData == null) {
            return;
        }
        //set up known quantity info
        for (KbLink.SensorInfo sensor : fdsData.getSensors()) {
            // Column of this quantity in each row returned by query. A later sensor with the same
            // fdsName replaces the earlier entry.
            int index = fdsData.getQuanityIndex(sensor.quantity);
            QInfo qi = new QInfo(index, sensor.quantity.fdsName, sensor.label, sensor.quantity.unit);
            d_fdsNameToQuantity.put(sensor.quantity.fdsName, qi);
        }
        //create obstruction info
        QInfo qiBlockage = new QInfo(d_fdsNameToQuantity.size(), FDS_OBSTRUCTED, "OBSTRUCTED", "");
        d_fdsNameToQuantity.put(FDS_OBSTRUCTED, qiBlockage);
        //if there is enough data calculate FED
        if (d_fdsNameToQuantity.keySet().containsAll(Arrays.asList(FDS_CO2, FDS_CO, FDS_O2))) {
            // Index -1 marks a calculated quantity. The copy loop in update and finalizeAgentData
            // both skip it, so the accumulated FED is never overwritten.
            QInfo qiFedTotal = new QInfo(-1, FDS_FED_TOTAL, "FED", "");
            d_fdsNameToQuantity.put(FDS_FED_TOTAL, qiFedTotal);
        }
        //create actual mappings for each agent while init
        d_fdsNameToQuantity = Collections.unmodifiableMap(d_fdsNameToQuantity);
        
        // Only agents known at init are registered here; agents appearing later must be passed to
        // addOccupant.
        for(OccAgent oa: kb.getAllAgentsEver()){
            addOccupant(oa.getOcc(), kb.getCurrentSimTime());
        }
    }
    
    /**
     * Add an occupant so that they get their own entry in the database
     * @param occ The occupant to add
     * @param t The time the occupant has appeared.
     */
    public void addOccupant(Occupant occ, double t){
        // All quantities start at 0.0, which is also the starting FED dose. Calling this again for
        // the same occupant discards their accumulated values.
        Map<QInfo, Double> agentValues = new HashMap<>();
        for (QInfo qi : d_fdsNameToQuantity.values()) {
            agentValues.put(qi, 0.0);
        }
        d_values.put(occ, agentValues);
        d_lastUpdate.put(occ, Double.NaN);
    }

    /**
     * Called once when an occupant is done.
     *
     * @param oa
     */
    private void finalizeAgentData(Occupant oa) {
        //get the last calcualted values
        Map<QInfo, Double> agentValues = d_values.get(oa);
        // Zeroes every sampled quantity, obstruction included, but keeps calculated ones (index
        // -1), so the final FED dose survives after the occupant is done.
        for (QInfo qi : d_fdsNameToQuantity.values()) {
            if (qi.index != -1) {
                //set non calculated values to zero
                agentValues.put(qi, 0d);
            }
        }
    }

    /**
     * Updates the environment values.
     *
     * @param t The time of the update.
     * @param timeOffSet Offset subtracted from t when querying the data.
     */
    public void update(KB kb, double t, double timeOffSet) {
        KbLink fdsData = kb.getFdsOutputData();
        // With no active agents nothing happens, including finalization of occupants that became
        // done.
        if (kb.getFdsOutputData() == null || kb.getActiveAgents().isEmpty()) {
            return;
        }
        //prepare data queries
        List<Occupant> trackedOccs = new ArrayList<>();
        for (Occupant occ : d_values.keySet()) {
            if (occ.isDone()) {
                //check to see if the occ is done with this agent
                if (!d_finalized.contains(occ)) {
                    finalizeAgentData(occ);
                    d_finalized.add(occ);
                }
            } else {
                //make sure that enough time has passed since the last update
                double lastUpdate = d_lastUpdate.get(occ);
                // Samples are throttled to one per reaction time, with a 1e-6 tolerance; a NaN
                // last update always qualifies.
                if (Double.isNaN(lastUpdate) || theUtil.ge(t, lastUpdate + occ.reacTime, 1e-6)) {
                    //track the occ
                    trackedOccs.add(occ);
                }
            }
        }
        if (trackedOccs.isEmpty()) {
            return;
        }
        //assemble the queries
        List<Point3d> agentPoints = new ArrayList<>();
        for (Occupant occ : trackedOccs) {
            //choose an agent data point near the head
            Point3d topOfHead = Util3D.add(occ.loc, new Vector3d(0, 0, 0.9 * occ.bodyShape.getHeight()));
            agentPoints.add(topOfHead);
        }
        //get the values
        double[][] data = fdsData.query(t - timeOffSet, agentPoints);

        QInfo qiFed = d_fdsNameToQuantity.get(FDS_FED_TOTAL);
        QInfo qiObstructed = d_fdsNameToQuantity.get(FDS_OBSTRUCTED);
        QInfo qiCo = d_fdsNameToQuantity.get(FDS_CO);
        QInfo qiCo2 = d_fdsNameToQuantity.get(FDS_CO2);
        QInfo qiO2 = d_fdsNameToQuantity.get(FDS_O2);

        //put the values into the database
        int i = 0;
        for (Occupant occ : trackedOccs) {
            Map<QInfo, Double> agentValues = d_values.get(occ);
            for (QInfo qi : d_fdsNameToQuantity.values()) {
                //copy values into array only for valid data location
                if (qi.index != -1) {
                    //only track quantities specified by FDS
                    agentValues.put(qi, data[i][qi.index]);
                }
            }

            //special handling for Obstruction
            //register a bad location
            double obstructed = data[i][qiObstructed.index];
            // The stored flag is inverted relative to the query: a queried 1.0 becomes 0.0 (not
            // obstructed), any other value becomes 1.0.
            obstructed = theUtil.eq(obstructed, 1.0, 1E-6) ? 0.0 : 1.0;
            agentValues.put(qiObstructed, obstructed);

            //special handling for any Dose calculations
            double lastUpdate = d_lastUpdate.get(occ);
            // The first sample gets dt 0, so no dose accrues until a previous sample time exists.
            double dt = Double.isNaN(lastUpdate)
                    ? 0
                    : t - lastUpdate;
            
            
            // Present only when init found CO, CO2 and O2, so the gas lookups below cannot be
            // missing.
            if (qiFed != null) {
                //special handling for Fractional Effective Dose (FED) calculation

                assert (agentValues.containsKey(qiCo));
                assert (agentValues.containsKey(qiCo2));
                assert (agentValues.containsKey(qiO2));

                // Uses the concentrations just copied for time t over the whole interval dt.
                double coVolFrac = agentValues.get(qiCo);
                double co2VolFrac = agentValues.get(qiCo2);
                double o2VolFrac = agentValues.get(qiO2);

                double fedIncrease = calcFedIncrease(dt, coVolFrac, co2VolFrac, o2VolFrac, kb.getParams().smvHypoxiaLimit, obstructed);

                double prevFedCO = agentValues.get(qiFed);
                double currentFedCO = prevFedCO + fedIncrease;

                agentValues.put(qiFed, currentFedCO);
                d_lastUpdate.put(occ, t);
            }
            i++;
        }
    }

    /**
     * Calculates the fractional effective dose of carbon monoxide over a given time history.
     * 
     * @param dt Elapsed time of exposure in seconds.
     * @param coVolFrac Volume fraction of Carbon Monoxide.
     * @param co2VolFrac Volume fraction of Carbon Dioxide.
     * @param o2VolFrac Volum fraction of Oxygen.
     * @param o2HypoxiaLimit Oxygen volume fraction below which the hypoxia term is added.
     * @param blockage linear blockage indicator. 0 if no obscuration is present. 
     * The damage calculation ceases if there is any linear blockage at all.
     * @return increase in Fractional Effective Dose
     */
    private static double calcFedIncrease(double dt, double coVolFrac, double co2VolFrac, double o2VolFrac, double o2HypoxiaLimit, double blockage) {
        // No dose for a non-positive interval, a NaN gas reading, or an obstructed location
        // (blockage not within 1e-6 of 0).
        if (dt <= 0 || Double.isNaN(coVolFrac) || Double.isNaN(co2VolFrac) || Double.isNaN(o2VolFrac) || !theUtil.eq0(blockage, 1e-6)) {
            return 0;
        }
        //Carbon Monoxide Model
        double rmv = 25;        //! L/min breathing rate
        double d = 30;          //! unitless
        // Per-minute rate: 1000 ppm CO (volume fraction 0.001) gives 3.317E-5 * 1000^1.036 * 25 /
        // 30 ≈ 0.0355 per minute.
        double dFedCo = 3.317E-5 * Math.pow(ppm(coVolFrac), 1.036) * rmv / d;  //! per minute

        // Carbon Dioxide Model
        // A dimensionless multiplier that increases fed, representing the increase in the effect of co for high co2 volume fractions. 
        double multFactorCO2 = Math.exp(0.1903 * pct(co2VolFrac) + 2.0004) / 7.1;

        // Hypoxia Model 
        // An additive term that increases fed for low o2 volume fractions.
        double addFactorO2 = 0;
        if (o2VolFrac < o2HypoxiaLimit) {
            // For 15% O2: 1 / exp(8.13 - 0.54 * 5.9) ≈ 0.0071 per minute.
            addFactorO2 = 1 / Math.exp(8.13 - 0.54 * (20.9 - pct(o2VolFrac)));
        }

        //Total FED
        return (dFedCo * multFactorCO2 + addFactorO2) * minutes(dt);
    }

    private static double ppm(double volFrac) {
        return volFrac * 1e6;
    }

    private static double pct(double x) {
        return x * 100;
    }

    private static double minutes(double x) {
        return x / 60d;
    }

    /**
     *
     * @return Map of FDS names to QInfo objects describing the supported
     * quantities.
     */
    public java.util.Map<String, QInfo> getSupportedQuantities() {
        // Unmodifiable after init; before init it is the mutable map.
        return d_fdsNameToQuantity;
    }

    /**
     *
     * @param occ
     * @return Map of supported quantity values the occupant is currently in
     */
    public java.util.Map<QInfo, Double> getValues(Occupant occ) {
        // Returns the stored map itself, so callers see later updates; null for occupants never
        // added.
        return d_values.get(occ);
    }

    /**
     * Lightweight class for simple info
     */
    public static class QInfo implements Serializable {
        private static final long serialVersionUID = 7597824456220467788L;
        /**
         * Index in the array if applicable. -1 if unknown.
         */
        public final int index;
        
        /**
         * Underlying name of quantity.
         */
        public final String fdsName;
        
        /**
         * Output name of quantity. Can be customized.
         */
        public final String outputLabel;
        
        /**
         * String indicating the physical units of the quantity.
         */
        public final String unit;

        public QInfo(int index, String fdsName, String outputLabel, String unit) {
            this.index = index;
            this.fdsName = fdsName;
            this.outputLabel = outputLabel;
            this.unit = unit;
        }
    }
}
