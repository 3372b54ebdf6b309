package inferno.sim.output.json;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccEnvData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * This class minimizes the code duplication in deriving data-writers for the occupants. It is designed to write data
 * for each time step. Consolidate and close are not implemented here.
 *
 */
public abstract class AOccDataWriterJson extends AJsonInfoWriter
{

	/**
	 * Keys used by every occupant writer. Knowing this in one place makes it easier to write consistent data.
	 */
	protected static enum Keys implements Supplier<String>
	{
		/**
		 * These strings are the JSON field names in the output. ATTRACTOR is written as "trigger".
		 */
		ATTRACTOR("trigger"),
		DISTANCE("distance"),
		ID("id"),
		IS_ACTIVE("isActive"),
		LOCATION("location"),
		MAGNITUDE("magnitude"),
		NAME("name"),
		NAN("NaN"),
		NULL("Null"),
		NONE("None"),
		POSITION("position"),
		QUEUE("queue"),
		QUEUE_SERVICE("queueService"),
		QUEUE_PATH("queuePath"),
		TAGS("tagsApplied"),
		TARGET("target"),
		TERRAIN_TYPE("terrainType"),
		TIME("time"),
		USAGE("usage"),
		VELOCITY("velocity"),
		X("x"),
		Y("y"),
		Z("z");

		private final String d_val;

		private Keys(String val)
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

	/**
	 * Checks if this writer is enabled.
	 * @return boolean
	 */
	public static boolean isWriterEnabled(KB kb)
	{
		return true;
	}

	/**
	 * writeAsArray is passed unchanged to the base writer.
	 */
	public AOccDataWriterJson(KB kb, boolean writeAsArray)
	{
		super(kb, writeAsArray);
	}

	/** opening the stream and writing in it has to be done using the other writeFrame which has the extra parameter. */
	@Override
	public void writeFrame(double t)
	{
		
	}
	
	
	/**
	 * This skeleton provides what to do before, and after iterating over the agents at each time step
	 * @param t
	 * @param flush
	 */
	public abstract void writeFrame(double t, boolean flush);

	/**
	 * This method provides the iteration over the agents. This is abstracted separately, so we can write data for
	 * a single agent as necessary
	 * @param t
	 * @param occsToWrite
	 */
	public abstract void addAgents(double t, Collection<OccAgent> occsToWrite);

	/**
	 * This method provides the data for a single occupant
	 * @param t
	 * @param oa
	 * @param possibleTags
	 */
	protected void writeFrame(double t, OccAgent oa, List<Tag> possibleTags)
	{
		// Insertion order is the field order in the output, so reordering the puts below reorders
		// the JSON.
		Map<String, Object> occFrameData = new LinkedHashMap<>();
		// A null list means no tags are written. With assertions on, any custom tag on the agent
		// then trips the check below.
		possibleTags = possibleTags == null ? new ArrayList<>() : possibleTags;

		occFrameData.put(Keys.TIME.get(), t);
		occFrameData.put(Keys.ID.get(), String.valueOf(oa.getId()));
		occFrameData.put(Keys.NAME.get(), oa.getOcc().name);
		occFrameData.put(Keys.IS_ACTIVE.get(), oa.isActive());
		Point3d displayPos = oa.getOcc().getDisplayLoc();

		LinkedHashMap<String, Double> posData = new LinkedHashMap<>();
		// Positions are rounded to 3 decimals, as are velocity, magnitude and distance.
		posData.put(Keys.X.get(), formatDouble(displayPos.x, 3));
		posData.put(Keys.Y.get(), formatDouble(displayPos.y, 3));
		posData.put(Keys.Z.get(), formatDouble(displayPos.z, 3));
		occFrameData.put(Keys.POSITION.get(), posData);

		Vector3d vel = oa.getVelAdjusted(getKb());
		LinkedHashMap<String, Double> velData = new LinkedHashMap<>();
		velData.put(Keys.X.get(), formatDouble(vel.x, 3));
		velData.put(Keys.Y.get(), formatDouble(vel.y, 3));
		velData.put(Keys.Z.get(), formatDouble(vel.z, 3));
		// The magnitude is taken from the adjusted vector, the same one whose components are
		// written.
		velData.put(Keys.MAGNITUDE.get(), formatDouble(vel.length(), 3));

		occFrameData.put(Keys.VELOCITY.get(), velData);
		occFrameData.put(Keys.DISTANCE.get(), formatDouble(oa.getOcc().totalDistanceMeters, 3));

		// when the node (room) is null, the terrain of the agents is considered as OPEN.
		if (oa.getOcc().curNode != null)
		{
			occFrameData.put(Keys.LOCATION.get(), oa.getOcc().curNode.annotatedName);
			occFrameData.put(Keys.TERRAIN_TYPE.get(), oa.getOcc().curNode.getTerrain().description);
		}
		else
		{
			occFrameData.put(Keys.LOCATION.get(), Keys.NULL.get());
			occFrameData.put(Keys.TERRAIN_TYPE.get(), Tri.Terrain.OPEN.description);
		}

		Optional<AttractorSim> attr = oa.getAiCore().getAttractorInUse(getKb(), oa);
		if (attr.isPresent())
		{
			occFrameData.put(Keys.ATTRACTOR.get(), attr.get().name);
		}
		else
		{
			occFrameData.put(Keys.ATTRACTOR.get(), Keys.NONE.get());
		}

		Optional<OccTarget> occTarget = oa.getAiCore().getOccTargetInUse(getKb(), oa);
		if (occTarget.isPresent())
		{
			occFrameData.put(Keys.TARGET.get(), occTarget.get().name);
		}
		else
		{
			occFrameData.put(Keys.TARGET.get(), Keys.NONE.get());
		}

		Optional<QBaseQueue> q = getKb().getOccQueue(oa);
		if (q.isPresent())
		{
			QMetaQueue currQ = q.get();
			String lineageName = q.get().getName();

			while (currQ.getParent() != null)
			{
				lineageName = String.format("%s->%s", currQ.getParent().getName(), lineageName);
				currQ = currQ.getParent();
			}

			occFrameData.put(Keys.QUEUE.get(), lineageName);
		}
		else
		{
			occFrameData.put(Keys.QUEUE.get(), Keys.NONE.get());
		}

		// Service and path are looked up only when the agent is in a queue. Otherwise both fields
		// are "None".
		if (q.isPresent() && q.get().getOccService(oa).isPresent())
		{
			occFrameData.put(Keys.QUEUE_SERVICE.get(), q.get().getOccService(oa).get().getName());
		}
		else
		{
			occFrameData.put(Keys.QUEUE_SERVICE.get(), Keys.NONE.get());
		}

		if (q.isPresent() && q.get().getOccPath(oa).isPresent())
		{
			occFrameData.put(Keys.QUEUE_PATH.get(), q.get().getOccPath(oa).get().getName());
		}
		else
		{
			occFrameData.put(Keys.QUEUE_PATH.get(), Keys.NONE.get());
		}

		// Requires possibleTags to hold every custom tag on this agent, which means
		// calcPossibleTags must have seen it. The check runs only when assertions are enabled.
		assert (getUnexpectedTag(getKb(), oa, possibleTags) == null) : "The agent was tagged with an unexpected tag: "+getUnexpectedTag(getKb(), oa, possibleTags);

		ArrayList<String> appliedTags = new ArrayList<>();
		// Tags are written in possibleTags order, converted to camel case. Tags not in the list
		// are never written.
		for (Tag tag : possibleTags)
		{
			if (tag.isTagged(oa))
			{
				appliedTags.add(theUtil.toCamelCase(tag.name));
			}
		}
		occFrameData.put(Keys.TAGS.get(), appliedTags);

		OccEnvData occEnv = getKb().getOccEnvData();
		Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();

		Map<OccEnvData.QInfo, Double> envValues = occEnv.getValues(oa.getOcc());
		// One field per supported quantity, keyed by the camel-cased FDS name. Values are rounded
		// to 6 decimals. At or after the FDS end time the string "NaN" is written instead of a
		// number.
		for (OccEnvData.QInfo qi : quantities.values())
		{
			if (t < getKb().getFdsOutputData().getEndTime())
			{
				occFrameData.put(theUtil.toCamelCase(qi.fdsName), formatDouble(envValues.get(qi), 6));
			}
			else
			{
				occFrameData.put(theUtil.toCamelCase(qi.fdsName), Keys.NAN.get());
			}
		}
		getWriter().add(occFrameData);
	}

	protected static boolean testOutput(OccAgent agent)
	{
		// A positive outputTimeHistory marks an agent whose per-step history is written.
		return agent.getOcc().outputTimeHistory > 0;
	}

	protected static Collection<OccAgent> filterAgents(Collection<OccAgent> agents)
	{
		// Only agents with time-history output enabled.
		return theUtil.filter(agents, AOccDataWriterJson::testOutput);
	}

	/**
	 * Derives the possible tags that the provided list of occupants inhabit
	 * @param occs
	 */
	protected static void calcPossibleTags(KB kb, Collection<OccAgent> occs, Set<Tag> tags)
	{
		// First. Get a set of the possible tags that we will be wanting to write
		// That is, only tags applicable to at least one agent of these agents.

		// These are 'possible' tags. We add the behavior's tags to this list, which are the tags that could be on
		// these occupants.
		tags.addAll(kb.getNodeOccTags());
		tags.addAll(kb.getAttractorOccTags());

		// Add all agents' tags
		Set<Tag> allCustomTags = kb.getTags().stream().filter(t -> !t.isPredefined())
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		// Behaviors are compared by reference, so goals shared through one behavior are scanned
		// once.
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
		for (OccAgent oa : occs)
		{
			// Add all behavior tags. Do this once per behavior.
			if (visitedBehaviors.add(oa.getOcc().behavior))
			{
				getPossibleTags(oa.getOcc().behavior, tags);
			}

			// A custom tag found on one agent is removed from the search. Each tag is then tested
			// only until its first hit, and later agents have fewer tags to check.
			for (Iterator<Tag> tagIt = allCustomTags.iterator(); tagIt.hasNext();)
			{
				Tag tag = tagIt.next();
				if (tag.isTagged(oa))
				{
					tags.add(tag); // This tag was found on at least one agent in our list.
					tagIt.remove(); // Don't search for this again, it's already proven to be "possible" that we see this.
				}
			}
		}
	}

	/**
	 * Derives the possible tags that the provided behavior and its occupants inhabit
	 * @param behavior
	 * @param tags
	 */
	protected static void getPossibleTags(BehaviorSim behavior, Set<Tag> tags)
	{
		// Add all tags referenced by the goals in the behavior.
		Consumer<? super Tag> addTags = tags::add;
		// Each goal reports the tags it references to the consumer, which adds them to the shared
		// set.
		for(IGoal goal: behavior.deepFlatten(IGoal.class))
		{
			goal.getTagRefs(addTags);
		}
	}

	/**
	 * Returns the first custom tag on the agent that is absent from the list, or null. Predefined
	 * tags are never reported.
	 */
	protected static Tag getUnexpectedTag(KB d_kb, OccAgent d_oa, List<Tag> d_tags)
	{
		for (Tag tag : d_kb.getTags())
		{
			if (!tag.isPredefined())
			{
				if (tag.isTagged(d_oa) && !d_tags.contains(tag))
				{
					return tag;
				}
			}
		}
		return null;
	}
}
