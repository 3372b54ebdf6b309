/*
 * Models one service station inside a parent queue, driven by repeated update calls. The parent
 * assigns an occupant with setServicingOcc. Each update then waits until that occupant is within
 * the parent's end-point radius and starts service, drawing a required time in seconds from the
 * distribution. Further updates add dt to a timer until it passes that time. The point then logs
 * the timer for each group member, hands the occupant back to the parent and clears itself for the
 * next one.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class QServicePoint implements Serializable {

	static final long serialVersionUID = 1L;
	private final String d_name;
	private String d_annotatedName;
	public int d_id;
	private QBaseQueue d_parent;
	
	private final IDistributedVal<UnitDouble> d_waitTimeDist;
	private final TriPoint d_location;
	private OccAgent d_curOcc;
	
	/**
	 * Distinct occupant ids that ever arrived; a group adds every member's id, so
	 * getVisitedOccCount counts people, not arrivals.
	 */
	private final Set<Integer> d_visitedOccupants = new HashSet<>();
	/**
	 * Per occupant id, one service duration for each completed service, appended in order on
	 * repeat visits.
	 */
	private final Map<Integer, ArrayList<Double>> d_occCompletionTimes = new HashMap<>();
	
	
	private boolean d_ready = true;
	/**
	 * True from arrival until discharge, so it marks an occupant in service rather than waiting.
	 */
	private boolean d_serviceWaiting = false;
	/**
	 * Replaced by a fresh draw at every arrival; this starting value is used only if update runs a
	 * servicing tick before any arrival.
	 */
	private double d_currentOccRequiredTime = 4d;
	private double d_currentOccServiceTimer = 0d;
	
	private long d_resultsID = -1L; // initialized to bad value
	
	
	public QServicePoint(String name, long resultsID, int id, TriPoint loc, IDistributedVal<UnitDouble> dist) {
		d_name = name;
		d_resultsID = resultsID;
		d_id = id;
		d_location = loc;
		
		d_waitTimeDist = dist;
	}
	
	
	public String getName() { return d_name; }
	public void setAnnotatedName(String annotatedName) { d_annotatedName = annotatedName; }
	public String getAnnotatedName() { return d_annotatedName; }
	public long getResultsID() { return d_resultsID; }
	public double getCurrentServiceTimer() { return d_currentOccServiceTimer; }

	
	protected void setParent(QBaseQueue parent) { this.d_parent = parent; }
	public QBaseQueue getParentQueue() { return d_parent; }
	
	
	public boolean isReady() { return d_ready; }
	protected void setReady(boolean ready) { d_ready = ready; }

	public OccAgent getServicingOcc() { return d_curOcc; }
	protected void setServicingOcc(OccAgent occ) { d_curOcc = occ; }
	public int getVisitedOccCount() { return d_visitedOccupants.size(); }

	
	/** Return the count of agents currently being serviced by this point */
	public int getServicingOccCount() {
		if(getIsOccupantServicing() && d_curOcc != null) {
			// A group in service counts all its current members, not just the occupant held here.
			if(d_curOcc.getGroup().isPresent()) {
				return d_curOcc.getGroup().get().getCurrentSize();
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}
	
	
	/** Gets the service completion times for occupants that finished at this service */
	public Optional<ArrayList<Double>> getOccupantCompletionTimes(int occID) {
		if(d_occCompletionTimes.containsKey(occID)) {
			return Optional.of(d_occCompletionTimes.get(occID));
		} else {
			return Optional.empty();
		}
	}
	
	/** Gets the average service time of occupants that finished at this service */
	public double getAverageCompletionTime() {
		// NaN signals that no service has completed yet.
		if(d_occCompletionTimes.isEmpty()) {
			return Double.NaN;
		} else {
			// Flattening weights every completion equally: lists [2,4] and [6] give 12/3 = 4, not
			// the mean of per-occupant means, which would be 4.5.
			var completions = d_occCompletionTimes.values().stream().flatMap(list -> list.stream()).toList();
			return completions.stream().mapToDouble(d -> d).sum() / completions.size();
		}
	}
	
	
	/** Get the expected service time for this service point */
	public double getEstimatedCompletionTime() {
		// Distributions that are neither a curve nor an urn fall back to one second.
		double time = 1d;
		
		if (d_waitTimeDist instanceof ICurve) {
			time = ((ICurve <UnitDouble>)d_waitTimeDist).getAvg().getValue(SI.SECOND);
		} else if (d_waitTimeDist instanceof IUrn){
			double avg = 0d;
			// Sums value times weight with no normalisation here, e.g. {2s: 0.5, 6s: 0.5} gives 4.
			var weights = ((IUrn <UnitDouble>)d_waitTimeDist).getWeights();
			for (UnitDouble dub : weights.keySet()) {
				avg += dub.getValue(SI.SECOND) * weights.get(dub);
			}
			time = avg;
		}
		
		return time;
	}
	
	private void dischargeOccupant() {
		
		Consumer<OccAgent> completedAgentAdder = completedAgent -> {
			if(d_occCompletionTimes.containsKey(completedAgent.getId())) {
				d_occCompletionTimes.get(completedAgent.getId()).add(d_currentOccServiceTimer);
			} else {
				d_occCompletionTimes.put(completedAgent.getId(), new ArrayList<>(List.of(d_currentOccServiceTimer)));
			}
				
		};
		
		// For a group, each member gets the duration and the group's own occupant is not logged
		// separately.
		d_curOcc.getGroup().ifPresentOrElse(g -> g.getMembers().forEach(completedAgentAdder), () -> completedAgentAdder.accept(d_curOcc));
		
		// The parent is told before the fields are reset, so d_curOcc still holds the occupant
		// during that call.
		d_parent.dischargeOccupant(d_curOcc);
		
		d_currentOccServiceTimer = 0d;
		d_serviceWaiting = false;
		d_ready = true;
		d_curOcc = null;
	}
	
	public void arriveOccupant(KB kb, OccAgent occ) {
		d_serviceWaiting = true;
		
		if(occ != null) {
			occ.getGroup().ifPresentOrElse(group -> {
				group.getMembers().forEach(member -> {
					d_visitedOccupants.add(member.getId());
				});
			}, () -> d_visitedOccupants.add(occ.getId()));
		}
		
		// The random source is keyed on the occupant and a fixed constant, so each occupant gets
		// its own draw.
		var rnd = kb.getTimeBasedRandom(occ.getOcc(), 547786162991L); // something profoundly arbitrary
		d_currentOccRequiredTime = d_waitTimeDist.getValue(rnd).getValue(SI.SECOND);
	}
	

	public TriPoint getLocation() { return d_location; }
	

	public void update(KB kb, double dt) {
		if(getIsOccupantServicing()) {
			// Finishing needs the timer strictly above the required time: with 4 seconds required
			// and dt of 1, discharge happens on the fifth tick.
			d_currentOccServiceTimer += dt;
			if(isOccupantFinished()) {
				dischargeOccupant();				
			}
			// if not yet finished, nothing to do here
		} else { // if the occ is not servicing, that means it's waiting to start
			// Service starts only once the assigned occupant's position is within the radius the
			// parent gives for that occupant.
			if(d_curOcc != null && d_curOcc.getLoc().p.distance(d_location.p) <=  d_parent.getEndPointRadius(d_curOcc)) {
				arriveOccupant(kb, d_curOcc);	// the occupant may or may not be a group
			}
		}
	}
	
	public IDistributedVal<?> getServiceTimeDistribution() {
		return d_waitTimeDist;
	}
	
	protected IDistributedVal<UnitDouble> getWaitTimeDist() {
		return d_waitTimeDist;
	}
	
	public boolean getIsOccupantServicing() { return d_serviceWaiting; }

	private boolean isOccupantFinished() {
		return d_currentOccServiceTimer > d_currentOccRequiredTime;
	}
		
}
