/*
 * Supplies an occupant agent with a steering target (an ITpSource) and answers whether a given
 * target still counts, now or later. The nested implementations pick a target in three ways: from
 * other live agents chosen by tags, from one fixed agent id, or from the attractor the agent's AI
 * core currently uses. Each pairs get with isTarget, getIsFutureTarget and getHasMoreTargets, so a
 * caller can keep a target only while it stays valid. InputFileInfo binds each implementation to a
 * JSON "type" key and to a writer and reader, and toJson and findType both dispatch through it.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Tag;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.ITpSource.AgentTpSource;
import inferno.sim.steering.ITpSource.AttractorSource;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadPredicate;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public interface ITargetPtSupplier {
	/**
	 * Shared stateless instance, the same object the JSON reader returns for the CurrentAttractor
	 * type.
	 */
	final public static CurrentAttractorSupplier CURRENT_ATTRACTOR_SUPPLIER = CurrentAttractorSupplier.INSTANCE;
	
	public boolean getHasMoreTargets(KB kb, OccAgent occ);

	public ITpSource get(KB kb, OccAgent occ);
	
	public boolean isTarget(KB kb, OccAgent source, ITpSource target);
	
	public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target);
	
	public InputFileInfo getInputFileInfo();
	
	public default JSONObject toJson() {
		// Uses the writer registered for this supplier's InputFileInfo, so each implementation
		// only has to return its own enum constant.
		return getInputFileInfo().toJson.get(this);
	}
	
	final static public class BasicTaggedOccSupplier implements ITargetPtSupplier, Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * ALL keeps agents carrying every tag and ANY keeps agents carrying at least one; both
		 * drop missing or done agents and the source agent itself.
		 */
		public static enum Logic {
			ALL((kb, a, ts) -> {
				// With no tags the candidate set is empty, though ALL's isTarget still passes any
				// other agent, because allMatch on an empty stream is true.
				if (ts.isEmpty())
					return Collections.emptySet();
				Set<Integer> agents = null;
				for (Tag t : ts) {
					// Ids whose agent is missing from the kb or already done are filtered out
					// before the sets are combined.
					Collection<Integer> tagged = theUtil.filter(t.getTaggedAgents(), i -> {
						OccAgent a2 = kb.getAgent(i);
						return (a2 != null && !a2.isDone());
					});
					if (agents == null)
						agents = new LinkedHashSet(tagged);
					else {
						agents.retainAll(tagged);
						// Stops early once the intersection is empty. Example: tag A holds agents
						// {1,2,3} and tag B holds {2,3,4}; the intersection is {2,3}, and for
						// source agent 2 the result is {3}.
						if (agents.isEmpty())
							return Collections.emptySet();
					}
				}
				// Removing the source's own id keeps an agent from choosing itself.
				agents.remove(a.getId());
				return theUtil.map(agents, i -> kb.getAgent(i));
			}, Stream::allMatch), 
			ANY((kb, a, ts) -> {
				if (ts.isEmpty())
					return Collections.emptySet();
				Set<Integer> agents = null;
				for (Tag t : ts) {
					Collection<Integer> tagged = theUtil.filter(t.getTaggedAgents(), i -> {
						OccAgent a2 = kb.getAgent(i);
						return (a2 != null && !a2.isDone());
					});
					if (agents == null)
						agents = new LinkedHashSet(tagged);
					else
						agents.addAll(tagged);
				}
				agents.remove(a.getId());
				return theUtil.map(agents, i -> kb.getAgent(i));
			}, Stream::anyMatch);
			
			public final TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getOccs;
			public final QuadPredicate<KB, OccAgent, Collection<? extends Tag>, OccAgent> isTarget;
			
			private Logic(TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getAgents, BiPredicate<Stream<? extends Tag>, Predicate<? super Tag>> test) { 
				this.getOccs = getAgents;
				// The source check uses reference identity, and the stream test (allMatch or
				// anyMatch) decides how many tags the target must carry.
				this.isTarget = (kb, source, tags, target) -> source != target && test.test(tags.stream(), t -> t.isTagged(target));
			}
		};
		
		public static enum DistancePref {
			RANDOM(getRandomTarget), 
			NEAREST(getNearestTarget);
			
			public final IPickOccupant pickOcc;
			
			private DistancePref(IPickOccupant pickOcc) {
				this.pickOcc = pickOcc;
			}
		};
		
		/**
		 * Returns one of the candidates, or null when none is acceptable.
		 */
		private static interface IPickOccupant {
			OccAgent pick(KB kb, OccAgent source, List<OccAgent> a);
		}
		
		public final Set<Tag> tags;
		public final Logic logic;
		public final DistancePref distPref;
		
		public BasicTaggedOccSupplier(Set<Tag> tags, Logic logic, DistancePref distPref) {
			this.tags = tags;
			this.logic = logic;
			this.distPref = distPref;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (obj == null || !obj.getClass().equals(this.getClass()))
				return false;
			
			BasicTaggedOccSupplier boc = (BasicTaggedOccSupplier)obj;
			// Enum fields compare by identity and tags by set equality, which matches the fields
			// hashed in hashCode.
			return boc.logic == this.logic && boc.distPref == this.distPref && boc.tags.equals(this.tags);
		}
		
		@Override
		public int hashCode() {
			return 0x0ef8923a ^ Objects.hash(tags, distPref, logic);
		}

		@Override
		public InputFileInfo getInputFileInfo() {
			return InputFileInfo.BASIC_TAGGED_OCC;
		}
		
		/**
		 * Both pickers build the same point-to-point filter, so random and nearest choices judge
		 * reachability alike.
		 */
		private static Predicate<PathChange> getPathFilter(KB kb, OccAgent occ) {
			return occ.generatePathFilter(kb, TriFilters.rejectClosed(), Predicates.alwaysTrue(), OccAgent.PathFilterType.POINT_TO_POINT);
		}

		@Override
		public boolean getHasMoreTargets(KB kb, OccAgent occ) {
			// Other active agents, or occupant sources the kb does not yet report as finished,
			// mean a target may still appear.
			return kb.getActiveAgents().stream().anyMatch(a -> a != occ) || !kb.checkOccSourcesFinished();
		}
		
		@Override
		public AgentTpSource get(KB kb, OccAgent occ) {
			Set<? extends OccAgent> occs = logic.getOccs.apply(kb, occ, tags);
			// Null tells the caller there is no target right now.
			if (occs.isEmpty())
				return null;
	
			List<OccAgent> occsList = new ArrayList(occs);
			// Sorting by id gives the pickers a fixed order, so the seeded random index and the
			// nearest picker's first-match rule do not depend on set iteration order.
			occsList.sort((o1, o2) -> Integer.compare(o1.getId(), o2.getId()));
			
			OccAgent target = this.distPref.pickOcc.pick(kb, occ, occsList);
			// A picker returns null when no candidate has a successful path.
			return target != null ? new AgentTpSource(target) : null;
		}
		
		/**
		 * Draws one candidate at random and returns it if a path to it exists; otherwise tries the
		 * rest in shuffled order and returns the first reachable one, or null. The Random comes
		 * from kb.getTimeBasedRandom for this occupant with a fixed seed argument.
		 */
		private static final IPickOccupant getRandomTarget = (kb, occ, availTargets) -> {
			Random r = kb.getTimeBasedRandom(occ.getOcc(), 17212235719503L);
			Predicate<PathChange> pathFilter = getPathFilter(kb, occ);
			final Function<OccAgent, PathGen.IPathResult> getPath = dest -> {
				PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), occ.getOcc().tri, 
						null, null, occ.getPos(), new PathGen.PointGoal(dest), occ.getGeometryRadius(), 0, Double.MAX_VALUE, pathFilter, null);
				return result;
			};
			// nextInt needs a non-empty list, which get ensures by returning null on an empty
			// candidate set.
			final OccAgent firstTested = availTargets.get(r.nextInt(availTargets.size()));
			PathGen.IPathResult result = getPath.apply(firstTested);
			if (result.isSuccessful())
				return firstTested;
			
			// Capacity is size minus one because the first tested candidate is left out, matched
			// by reference.
			List<OccAgent> randomizedTargets = new ArrayList(availTargets.size() - 1);
			for (OccAgent target : availTargets) {
				if (target != firstTested)
					randomizedTargets.add(target);
			}
			Collections.shuffle(randomizedTargets, r);
			// The stream is lazy, so path searches stop at the first reachable candidate.
			return randomizedTargets.stream()
					.filter(dest -> getPath.apply(dest).isSuccessful())
					.findFirst()
					.orElse(null);
		};
		
		/**
		 * Runs a single path search toward all candidate locations at once and takes the path's
		 * last point as the chosen destination; the search's own goal choice decides which
		 * candidate wins.
		 */
		private static final IPickOccupant getNearestTarget = (kb, occ, availTargets) -> {
			Predicate<PathChange> pathFilter = getPathFilter(kb, occ);
			List<ITpSource> destPts = availTargets.stream().map(OccAgent::getLoc).collect(Collectors.toList());
			PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), occ.getOcc().tri, 
					null, null, occ.getPos(), new PathGen.MultiPointGoal(destPts), occ.getGeometryRadius(), 0, Double.MAX_VALUE, pathFilter, null);
			
			if (!result.isSuccessful()) {
				return null;
			}
			List<TriPoint> resultPoints = result.getPoints();
			assert !resultPoints.isEmpty();
			TriPoint destPt = resultPoints.get(resultPoints.size() - 1);
	
			// Candidates are matched to the path end within 1e-6; if several share that location,
			// the first in the list, which is the lowest id when called from get, is returned.
			return availTargets.stream()
					.filter(target -> target.getLoc().tolEquals(destPt, 1e-6))
					.findFirst()
					.orElse(null);
		};

		@Override
		public boolean isTarget(KB kb, OccAgent source, ITpSource target) {
			if (target instanceof AgentTpSource) {
				AgentTpSource occTarget = (AgentTpSource)target;
				// A target must be an agent that is not done and still passes the tag logic
				// against this supplier's tags.
				return !occTarget.getAgent().isDone() && this.logic.isTarget.test(kb, source, this.tags, occTarget.getAgent()); 
			} else {
				return false;
			}
		}

		@Override
		public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target) {
			if (target instanceof AgentTpSource) {
				AgentTpSource occTarget = (AgentTpSource)target;
				// Any agent target that is not done counts for the future, whatever its tags.
				return !occTarget.getAgent().isDone();
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Targets a single agent chosen by id.
	 */
	final static public class OccSupplier implements ITargetPtSupplier, Serializable {
		private static final long serialVersionUID = 1L;
		private final int d_agentId;
		
		public OccSupplier(int agentId) {
			d_agentId = agentId;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (obj == null || !obj.getClass().equals(this.getClass()))
				return false;
			
			OccSupplier asrc = (OccSupplier)obj;
			return asrc.d_agentId == this.d_agentId;
		}
		
		@Override
		public int hashCode() {
			return 0x02bae325 ^ Integer.hashCode(d_agentId);
		}
		
		@Override
		public InputFileInfo getInputFileInfo() {
			return InputFileInfo.OCC;
		}
		
		@Override
		public AgentTpSource get(KB kb, OccAgent occ) {
			OccAgent target = kb.getAgent(d_agentId);
			// No target once the agent is missing from the kb or done.
			return (target != null && !target.isDone()) ? new AgentTpSource(target) : null;
		}
		
		@Override
		public boolean getHasMoreTargets(KB kb, OccAgent occ) {
			OccAgent target = kb.getAgent(d_agentId);
			// A known agent stays pending until done; an id not yet in the kb stays pending while
			// kb.checkOccSourcesFinished() is false.
			if (target != null)
				return !target.isDone();
			else
				return !kb.checkOccSourcesFinished();
		}

		@Override
		public boolean isTarget(KB kb, OccAgent source, ITpSource target) {
			if (target instanceof AgentTpSource) {
				AgentTpSource occTarget = (AgentTpSource)target;
				// Matches by id rather than by reference, so any AgentTpSource wrapping that agent
				// qualifies.
				return occTarget.getAgent().getId() == d_agentId && !occTarget.getAgent().isDone();
			} else {
				return false;
			}
		}

		@Override
		public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target) {
			return false;
		}
	}
	
	/**
	 * Stateless singleton whose target is the attractor the agent's AI core reports as in use.
	 */
	final public static class CurrentAttractorSupplier implements ITargetPtSupplier, Serializable {
		private static final long serialVersionUID = 1L;
		
		public static final CurrentAttractorSupplier INSTANCE = new CurrentAttractorSupplier();
		
		private CurrentAttractorSupplier() { }
		
		@SuppressWarnings("unused")
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
		
		private Optional<AttractorSim> getCurrAttr(KB kb, OccAgent occ) {
			return occ.getAiCore().getAttractorInUse(kb, occ);
		}
		
		@Override
		public AttractorSource get(KB kb, OccAgent occ) {
			Optional<AttractorSim> attractor = getCurrAttr(kb, occ);
			// Returns null both when no attractor is in use and when the attractor has no
			// location.
			return attractor.map(attr -> attr.getLocation() == null ? null : new AttractorSource(attr)).orElse(null);
		}

		@Override
		public boolean isTarget(KB kb, OccAgent source, ITpSource target) {
			if (target instanceof AttractorSource) {
				AttractorSource attrTarget = (AttractorSource)target;
				// The attractor must be active and be the very instance the source agent is using
				// now.
				return kb.isAttractorActive(attrTarget.attractor) && attrTarget.attractor == this.getCurrAttr(kb, source).orElse(null);
			} else {
				return false;
			}
		}

		@Override
		public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target) {
			if (target instanceof AttractorSource) {
				AttractorSource attrTarget = (AttractorSource)target;
				return kb.isAttractorActive(attrTarget.attractor);
			} else {
				return false;
			}
		}

		@Override
		public boolean getHasMoreTargets(KB kb, OccAgent occ) {
			// Always true, since an attractor can come into use at any later time.
			return true;
		}

		@Override
		public InputFileInfo getInputFileInfo() {
			return InputFileInfo.CURRENT_ATTRACTOR;
		}
	}
	
	interface ToJson<T extends ITargetPtSupplier> { JSONObject get(T source); }
	/**
	 * The reader gets a function that turns a tag name back into a Tag.
	 */
	interface FromJson<T extends ITargetPtSupplier> { T get(JSONObject json, Function<String, Tag> getTag); }
	
	/**
	 * Registry of the serialized supplier types; each constant holds its JSON key, class, writer
	 * and reader.
	 */
	static enum InputFileInfo {
		BASIC_TAGGED_OCC("BasicTaggedOccSupplier", BasicTaggedOccSupplier.class, source -> {
			JSONObject jobj = source.getInputFileInfo().newJsonObj();
			// Enums are stored by name and read back with JsonUtil.getEnum.
			jobj.put("logic", source.logic.name());
			jobj.put("distPref", source.distPref.name());
			
			JSONArray jtags = new JSONArray();
			for (Tag tag : source.tags)
				jtags.add(tag.name);
			jobj.put("tags", jtags);
			return jobj;
		}, (json, getTag) -> {
			// The JSON must hold a "tags" array; without one, jtags is null and the isEmpty call
			// throws.
			JSONArray jtags = (JSONArray)json.get("tags");
			Set<Tag> tags;
			// An empty array becomes an immutable empty set; otherwise each name goes through
			// getTag into a LinkedIdentityHashSet sized to the array.
			if (jtags.isEmpty())
				tags = Collections.emptySet();
			else {
				tags = new LinkedIdentityHashSet(jtags.size());
				for (Object obj : jtags) {
					tags.add(getTag.apply(obj.toString()));
				}
			}
			return new BasicTaggedOccSupplier(
					tags,
					JsonUtil.getEnum(json, "logic", BasicTaggedOccSupplier.Logic.class),
					JsonUtil.getEnum(json, "distPref", BasicTaggedOccSupplier.DistancePref.class));
		}), 
		OCC("OccSupplier", OccSupplier.class, source -> {
			JSONObject jobj = source.getInputFileInfo().newJsonObj();
			jobj.put("occ", ((OccSupplier)source).d_agentId);
			return jobj;
		}, (json, getTag) -> new OccSupplier(JsonUtil.getInt(json, "occ"))), 
		CURRENT_ATTRACTOR("CurrentAttractor", CurrentAttractorSupplier.class, source -> {
			// Only the type key is written, because the reader always returns the singleton.
			return source.getInputFileInfo().newJsonObj();
		}, (json, getTag) -> CurrentAttractorSupplier.INSTANCE);
		
		public final String key;
		public final Class clazz;
		public final FromJson fromJson;
		public final ToJson toJson;
		
		@SuppressWarnings("unchecked")
		private <T extends ITargetPtSupplier> InputFileInfo(String key, Class<T> clazz, ToJson<T> toJson, FromJson<T> fromJson) { 
			this.key = key;
			this.clazz = clazz; 
			this.toJson = toJson;
			this.fromJson = fromJson;
		}
		
		private JSONObject newJsonObj() {
			JSONObject jobj = new JSONObject();
			// Every written object carries the "type" key that findType reads back.
			jobj.put("type", this.key);
			return jobj;
		}
		
		public static InputFileInfo findType(JSONObject jobj) throws IOException {
			String key = (String)jobj.get("type");
			// Keys match without regard to case, so "occsupplier" selects OCC.
			Optional<InputFileInfo> info = Stream.of(values()).filter(i -> i.key.equalsIgnoreCase(key)).findFirst();
			// A missing type gives a null key, which matches nothing, so it also ends in this
			// IOException.
			if (info.isEmpty())
				throw new IOException(String.format("Unknown target type: %s", key));
			return info.get();
		}
	}
}
