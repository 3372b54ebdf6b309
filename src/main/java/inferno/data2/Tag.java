package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import merlin.data.PredefTags;

/**
 * Tracks which occupants carry this tag now and, per occupant, when they were last tagged and
 * untagged and how long they have been tagged in total.
 */
public class Tag implements Serializable {

	static final long serialVersionUID = 1L;
	
	
	//==========================================================================
	// HELPER CLASS DEFINITIONS
	//============================================================================
	
	/** Tag helper class to maintain various states */
	public enum Options { PREDEFINED, CLEARABLE, };
	
	/** Per-occupant tag statistics */
	public static class Info implements Serializable {
		static final long serialVersionUID = 1L;
		/**
		 * Infinity marks an occupant never tagged; isTagged and getAnyWereEverTagged depend on it.
		 */
		public double tLastTagged = Double.POSITIVE_INFINITY; // initialize tagged state to impossible value
		public double tLastUntagged = 0d; // stays zero until the agent is first untagged
		
		private double tAccum = 0d;
		
		/** Set while the occupant holds the tag, so a re-tag at the untag time still counts */
		private transient boolean tagged = false;
		
		/**
		 * Adds the still open interval while tagged: accumulated 5, tagged at 10 and currTime 13
		 * give 8.
		 */
		public double getTAccum(final double currTime) {
			double t = tAccum;
			if (isTagged()) { t += currTime - tLastTagged; }
			return t;
		}

		public boolean isTagged() {
			return tagged || Double.isFinite(tLastTagged) && // tag state is originally set to not available currently
				( // do a chunk of logic to figure out if the tag is correct
				// common case: if the last time the agent was tagged was after it was untagged, then it is tagged
				(tLastTagged > tLastUntagged) ||
				// if both are zero, the agent has been tagged at the beginning, and never untagged
				(tLastTagged == 0d && tLastUntagged == 0d)
				);
		}
	}
	
	public static final EnumSet<Options> NO_OPTIONS = EnumSet.noneOf(Options.class);
	
	//==========================================================================
	// CLASS MEMBERS
	//==========================================================================
	
	public final String name;
	public final String desc;
	
	/** Options set for this tag */
	public final EnumSet<Options> options;
	
	/** Tagged occupants */
	private final Set<Integer> d_occCounts;
	private final Map<Integer,Info> d_stats;
	
	//==========================================================================
	// CLASS CONSTRUCTOR
	//==========================================================================
	
	public Tag(
		final String name,
		final String desc, 
		final boolean predefined,
		final boolean clearable)
	{
		this(name, desc, toOptions(predefined, clearable));
	}
	
	public Tag(
		final String name,
		final String desc,
		final EnumSet<Options> options)
	{
		this.name = name;
		this.desc = desc;
		this.options = options;
		// Insertion order keeps tagged ids in the order they were tagged.
		d_occCounts = new LinkedHashSet<>();
		d_stats = new HashMap<>();
	}
	
	/** Builds the option set from the individual flags */
	private static EnumSet<Options> toOptions(final boolean predefined, final boolean clearable) {
		final EnumSet<Options> opts = EnumSet.noneOf(Options.class);
		if (predefined) { opts.add(Options.PREDEFINED); }
		if (clearable) { opts.add(Options.CLEARABLE); }
		return opts;
	}
	
	//==========================================================================
	// CLASS METHODS
	//==========================================================================
	
	/** The string representation of the tag */
	public String toString() { return name; }
	
	public boolean isPredefined() {
		// The name check makes LAST_GOAL_STARTED predefined whatever its options.
		return options.contains(Options.PREDEFINED) ||
			name.equals(PredefTags.LAST_GOAL_STARTED.name);
	}
	
	//
	// TAGGING METHODS
	//
	
	public void tag(final double t, final OccAgent agent) { tag(t, agent.getOcc()); }
	
	public synchronized void tag(final double t, final Occupant agent) {
		// Tagging an occupant already tagged changes nothing, so the start of the open interval is
		// kept.
		if (d_occCounts.add(agent.id)) {
			final var stats = d_stats.computeIfAbsent(agent.id, s_newStats);
			stats.tagged = true;
			// first tagging: record the current time
			if (Double.isInfinite(stats.tLastTagged)) { 
				stats.tLastTagged = t; 
			} else {
				// Max keeps the tag time from moving backwards if an earlier time arrives.
				stats.tLastTagged = Math.max(t, stats.tLastTagged); // keep the latest tag time
			}
		}
	}
	
	public void untag(final double t, final OccAgent agent) { untag(t, agent.getOcc()); }
	
	public synchronized void untag(final double t, final Occupant agent) {
		// Untagging an occupant that is not tagged changes nothing.
		if (d_occCounts.remove(agent.id)) {
			final var stats = d_stats.computeIfAbsent(agent.id, s_newStats);
			stats.tagged = false;
			stats.tLastUntagged = Math.max(t, stats.tLastUntagged);
			assert(stats.tLastTagged <= stats.tLastUntagged);
			// Closes the interval: tagged at 10 and untagged at 15 adds 5 to tAccum.
			stats.tAccum += stats.tLastUntagged - stats.tLastTagged;
		}
	}
	
	//
	// STATE METHODS
	//

	/** Check if the agent is currently tagged */
	public boolean isTagged(final OccAgent agent) { return isTagged(agent.getOcc()); }
	public boolean isTagged(final Occupant agent) { return d_occCounts.contains(agent.id); }
	public int getTaggedCount() { return d_occCounts.size(); }
	/**
	 * Returns the live set, not a copy, so changes through it alter who counts as tagged.
	 */
	public Set<Integer> getTaggedAgents() { return d_occCounts; }
	
	//
	// STATS METHODS
	//
	
	public Info getInfo(final OccAgent agent) { return getInfo(agent.getOcc()); }
	/**
	 * Occupants never tagged all share one empty Info, so it must not be written to.
	 */
	public Info getInfo(final Occupant agent) {	return d_stats.getOrDefault(agent.getId(), s_emptyStats); }
	
	//
	// GLOBAL STATS
	//
	
	public boolean getAnyWereEverTagged() { return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged)); }
	/**
	 * Zero means never untagged, so an untag at exactly time 0 does not count here.
	 */
	public boolean getAnyWereEverUntagged() { return d_stats.values().stream().anyMatch(s -> s.tLastUntagged != 0d ); }
	
	//==========================================================================
	// PRIVATE STATIC DATA
	//==========================================================================

	private static final Function<Integer, Info> s_newStats = a -> new Info();
	private static final Info s_emptyStats = new Info();
}
