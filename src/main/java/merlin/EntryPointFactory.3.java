package merlin;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.property.PropertyDefs;
import merlin.data.value.IFunction1d;
import merlin.gui.guiUtil;
import merlin.treeview.TVEntryPoint;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory {
	private final static Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();
	private final static Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
	private final static Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();

	// various functions required by EntryPoint.
	private enum FuncType {
		GetDeletionErr,
		GetConflict,
		Grouping,
		IsAutoDeleteGroup,
		IsDelUndoable,
		DomainRequiredType,
		IsVisible,
		SetVisible,
		GetCompositeRoot,
		GetNameGenerator,
		GetUniqueNameGroup,
		IsIndexed,
		IsMovable,
		ShowBounds,
		TypeString,
		CategoryName,
		GetNameFormatRules,
		CanShowInReferencingLists,
		GetErrorGens,
		GetPropertyDefs,
		IsSearchType,

		// TVEntryPoint functions:
		TV_GetName,
		TV_SetName,
		TV_CanRename,
		TV_GetIcon,
		TV_GetBaseFont,
		TV_IsVisible,
		TV_IsEnabled,
		TV_GetForcedAutoexpand,
		TV_IsLeaf,
		TV_GetChildren,
		TV_GetParent,
	}

	public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png"); //NON-NLS
	/**
	 * A null item icon gives a null manager icon.
	 */
	private static Icon getManagerIcon(Icon itemIcon) { return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3); }

	private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func) { s_defaults.put(funcType, func); }

	private static <T> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {
		s_funcs.put(new Pair<>(type, funcType), func);
	}

	private static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter) {
		// Every function shape is stored under the raw Func type. The cast in get(Class) for that
		// FuncType must match, or a ClassCastException occurs when the entry point is built.
		register(type, funcType, (EntryPoint.Func)getter);
	}

	private static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Supplier<T, ReturnT> supplier) {
		register(type, funcType, (EntryPoint.Func)supplier);
	}

	private static <T, ReturnT, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Action<T, ReturnT, ArgT> supplier) {
		register(type, funcType, (EntryPoint.Func)supplier);
	}

	private static <T, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Setter<T, ArgT> setter) {
		register(type, funcType, (EntryPoint.Func)setter);
	}

	private static class ConstantAsyncGetter<T, ReturnT> implements EntryPoint.AsyncGetter<T, ReturnT> {
		public final ReturnT value;

		public ConstantAsyncGetter(ReturnT value) { this.value = value; }

		/**
		 * The value is returned immediately and whenReady is never called.
		 */
		@Override
		public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> whenReady) { return value; }
	}

	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantGetter(ReturnT value) { d_value = value; }

		@Override
		public ReturnT get(MerlinData md, T obj) { return d_value; }
	}

	private static class ConstantSupplier<T, ReturnT> implements EntryPoint.Supplier<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantSupplier(ReturnT value) { d_value = value; }

		@Override
		public ReturnT get(MerlinData md) { return d_value; }
	}

	private static void registerIcon(Class<?> type, Icon icon) {
		register(type, FuncType.TV_GetIcon, new ConstantAsyncGetter<>(icon));
	}

	/**
	 * Create a type (for the search tree) and register with property defs
	 * @param type
	 * @param propertyDefs
	 * @param category
	 * @param <T>
	 */
	private static <T extends IMerlinObj> void registerType(Class<?> type, PropertyDefs<? super T> propertyDefs, String category, boolean searchable) {
		registerType(type, propertyDefs, category, makeValidType(category), searchable);
	}

	/**
	 * Create a type (for the search tree) and register with property defs
	 * @param type
	 * @param propertyDefs
	 * @param categoryName
	 * @param valid_type_string
	 * @param <T>
	 */
	@SuppressWarnings("SameParameterValue")
	private static <T extends IMerlinObj> void registerType(Class<?> type, PropertyDefs<? super T> propertyDefs, String categoryName, String valid_type_string, boolean searchable) {
		register(type, FuncType.GetPropertyDefs, new ConstantSupplier<>(propertyDefs));
		register(type, FuncType.TypeString, new ConstantGetter<>(valid_type_string));
		register(type, FuncType.CategoryName, new ConstantGetter<>(categoryName));
		register(type, FuncType.IsSearchType, new ConstantSupplier<>(searchable));
	}

	/**
	 * This uses the runtime class, so the entry point is the one for the concrete type. A null obj
	 * throws NullPointerException.
	 */
	public static <T> EntryPoint<T> get(T obj) { return (EntryPoint<T>)get(obj.getClass()); }

	/**
	 * Get the EntryPoint for this type, building it from the registered functions (or the defaults) on first use.
	 * @param clazz
	 * @param <T>
	 */
	@SuppressWarnings("unchecked")
	synchronized public static <T> EntryPoint<T> get(Class<T> clazz) {
		// Entry points are cached per exact class on first request. Registrations made after that
		// request are not seen for that class.
		EntryPoint<T> ep = (EntryPoint<T>)s_entryPoints.get(clazz);
		if (ep != null) return ep;

		TVEntryPoint<T> tvep = new TVEntryPoint<>(
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetName),
			(EntryPoint.Setter)findFunc(clazz, FuncType.TV_SetName),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_CanRename),
			(EntryPoint.AsyncGetter)findFunc(clazz, FuncType.TV_GetIcon),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetBaseFont),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsVisible),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsEnabled),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsLeaf),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetChildren),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetParent));

		ep = new EntryPoint<>(clazz, tvep,
			(EntryPoint.IGrouping)findFunc(clazz, FuncType.Grouping),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetDeletionErr),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetConflict),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsDelUndoable),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsVisible),
			(EntryPoint.Setter)findFunc(clazz, FuncType.SetVisible),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.GetCompositeRoot),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetNameFormatRules),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetNameGenerator),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetUniqueNameGroup),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsIndexed),
			(EntryPoint.Getter)findFunc(clazz, FuncType.IsMovable),
			(EntryPoint.Getter)findFunc(clazz, FuncType.ShowBounds),
			(EntryPoint.Getter)findFunc(clazz, FuncType.TypeString),
			(EntryPoint.Getter)findFunc(clazz, FuncType.CategoryName),
			(EntryPoint.Getter)findFunc(clazz, FuncType.DomainRequiredType),
			(EntryPoint.Getter)findFunc(clazz, FuncType.CanShowInReferencingLists),
			(EntryPoint.Getter)findFunc(clazz, FuncType.GetErrorGens),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.GetPropertyDefs),
			(EntryPoint.Supplier)findFunc(clazz, FuncType.IsSearchType));

		s_entryPoints.put(clazz, ep);
		return ep;
	}

	private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz, FuncType funcType) {
		EntryPoint.Func<T> func = findFuncHelper(clazz, funcType);
		// If a type has no registration and no default exists, null is returned and passed on to
		// the EntryPoint.
		return (func != null) ? func : (EntryPoint.Func<T>)s_defaults.get(funcType);
	}

	@SuppressWarnings("unchecked")
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz, FuncType funcType) {
		// Recursion ends here: an interface or Object has no superclass.
		if (clazz == null) return null;
		EntryPoint.Func<T> func = (EntryPoint.Func<T>)s_funcs.get(new Pair<>(clazz, funcType));
		if (func != null) return func;

		// The whole superclass chain is searched before the class's own interfaces. A superclass
		// registration therefore wins over one on a directly implemented interface. Interfaces are
		// tried in declaration order.
		if ((func = findFuncHelper(clazz.getSuperclass(), funcType)) != null) { return func; }

		for (Class<?> ifaceClass : clazz.getInterfaces()) {
			if ((func = findFuncHelper(ifaceClass, funcType)) != null) { return func; }
		}
		return null;
	}

	/**
	 * This returns the map's values view, holding entry points built so far in order of first
	 * request.
	 */
	synchronized public static Collection<EntryPoint> getAll() { return s_entryPoints.values(); }

	// Finds the member of the root composite that equals the given object.
	private static <T> EntryPoint.Getter<T, T> getStandardConflictGetter(Class<T> clazz) {
		return new EntryPoint.Getter<T, T>() {
			@Override
			public T get(MerlinData md, T comparable) {
				// This returns the first member of the root composite equal to the argument. That
				// may be the argument itself if it is already in the root.
				Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md).flatten(clazz);
				for (T conflict : members) {
					if (theUtil.equal(comparable, conflict)) return conflict;
				}
				return null;
			}
		};
	}

	// double-lambda expression:
	private final static Map<Class, ErrorAnalysis.IObjectSource> s_objSources;

	private static <T> ErrorAnalysis.IObjectSource<? extends T> objSourceFromRoot(final Class<T> type) {
		// The outer lambda runs once per type and the result is cached. The inner lambda streams
		// that type's members from the root composite each time it is given MerlinData.
		return s_objSources.computeIfAbsent(type, t -> md -> EntryPointFactory.get(t).getRootComposite(md).flatten(t).stream());
	}

	private static <T> ErrorAnalysis.IIsDirtyPredicate<? super T> getBasicErrorsDirtyTest() { return events -> false; }

	private static <T> void registerBasicErrors(final Class<T> type,
		boolean getSuperClassErrors,
		final Collection<Class<? super T>> interfaceErrors,
		final TriFunction<? super MerlinData, ? super ErrorAnalysis, ? super T, Collection<? extends SimError>> computeErrors) {
		registerErrors(type, getSuperClassErrors, interfaceErrors, getBasicErrorsDirtyTest(), (md, analysis, obj, consumeErrors) -> {
			Collection<? extends SimError> errors = computeErrors.apply(md, analysis, obj);
			errors.forEach(consumeErrors);
		});
	}

	private static <T> void registerErrors(final Class<T> type,
		boolean getSuperClassErrors,
		final Collection<Class<? super T>> interfaceErrors,
		ErrorAnalysis.IIsDirtyPredicate<? super T> isDirty,
		ErrorAnalysis.IGenerateErrors<? super T> fn) {
		registerErrors(type, getSuperClassErrors, interfaceErrors, new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(type), isDirty, fn));
	}

	@SafeVarargs
	@SuppressWarnings("unchecked")
	private static <T> void registerErrors(final Class<T> type, boolean getSuperClassErrors, final Collection<Class<? super T>> interfaceErrors, ErrorAnalysis.IErrorGenerator<? super T>... generators) {
		Stream<Class<? super T>> superClassStream = getSuperClassErrors && (type.getSuperclass() != null) ?
			Stream.concat(Stream.of(type.getSuperclass()), interfaceErrors.stream()) : interfaceErrors.stream();

		// The set removes a superclass that is also listed among the interfaces, so its generators
		// are not added twice.
		Set<Class<? super T>> superClasses = superClassStream.collect(Collectors.toSet());

		if (superClasses.isEmpty()) {
			// With no super types, the generator list is built once and returned for every object.
			register(type, FuncType.GetErrorGens, always(Arrays.asList(generators)));
		} else {
			register(type, FuncType.GetErrorGens, (md, obj) -> {
				List<ErrorAnalysis.IErrorGenerator<? super T>> gens = new ArrayList<>(superClasses.size() + generators.length);
				for (Class<? super T> superType : superClasses) {
					// Super types' generators come first, then this type's own, in that order.
					gens.addAll(EntryPointFactory.get(superType).getErrorGenerators(md, obj));
				}
				gens.addAll(Arrays.asList(generators));
				return gens;
			});
		}
	}

	private static <T, RetT> EntryPoint.Getter<T, RetT> always(final RetT value) {
		return new ConstantGetter<>(value);
	}

	//---------------------------------------------------------------------------------

	private static EntryPoint.IGrouping<Composite<?>> getCompositeGrouping() {
		return new EntryPoint.IGrouping<Composite<?>>() {
			@Override public void removeAll(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> children) {
				parent.removeAll(children);
			}
			@Override public void addAll(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> children, OptionalInt where) {
				// With an index, children are inserted at that position; otherwise they are
				// appended.
				if (where.isPresent()) {
					parent.insert(children, where.getAsInt());
				} else {
					parent.addAll(children);
				}
			}
			@Override public int indexOf(MerlinData md, Composite<?> parent, IMerlinObj child) { return parent.indexOf(child); }
			@Override public boolean isContainer(MerlinData md, Composite<?> obj, IMerlinObj child) { return obj.getFilter().test(child); }
			@Override public boolean contains(MerlinData md, Composite<?> obj, IMerlinObj child) { return obj.contains(child); }
		};
	}

	/*------------------------------------------------------------------------------*
	 * Error generator functions
	 * ------------------------------------------------------------------------------
	 */
	private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
		// An empty input may be immutable, so it is replaced with a new deque. A non-empty
		// collection is added to in place. Callers must always keep the returned collection.
		if (coll.isEmpty()) coll = new ArrayDeque<>();
		coll.add(err);
		return coll;
	}

	private static int getTotNumOccs(MerlinData md, OccSourceObj os) {
		IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
		// This is the maximum number of occupants the flow rate can produce with this source's
		// seed, up to the run's RUNTIME_MAX.
		return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX));
	}

	private record NotEnoughAssisting(BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded) {}

	private static NotEnoughAssisting getNotEnoughAssisting(ErrorAnalysis errAnalysis) {
		return errAnalysis.getSharedValue("NOT_ENOUGH_ASSISTING", //NON-NLS
			// getValue:
			(md, key) -> {
				Map<Integer, Map<AssistedEvacTeam, int[]>> rounds = new HashMap<>();
				// rounds: (serial assists)-> { team-> number of occupants >= number of "vehicles" that want to assist at this time }
				// rounds.get(0) -> first time any team might assist.
				// rounds.get(ix).get(team) >= the number of occupants at the station assisting this team at the same time step.

				// Function which returns a new empty Map(used in computeIfAbsent)
				Function<Integer, Map<AssistedEvacTeam, int[]>> newBehaviorRound = i -> new IdentityHashMap<>();
				Function<AssistedEvacTeam, int[]> newTeamCount = t -> new int[] { 0 };
				// 1) map occ source agents to the behaviors used by their occs.
				// 2) map behaviors to the maximum number of occupant goals using that behavior
				//    (e.g. [Assist Self]-> 200408, which means that at most 200408 occupants will be using assist self).
				Map<Behavior, int[]> usedBehaviors = new LinkedIdentityHashMap<>();
				Function<Behavior, int[]> newCount = b -> new int[] { 0 };

				// Find which behaviors occupants are using (and how many will be using them)
				for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) { // For each occupant agent:
					// Behaviors are keyed by identity, so equal but distinct Behavior objects are
					// counted separately. Insertion order is kept.
					usedBehaviors.computeIfAbsent(agent.getBehavior(), newCount)[0]++;
				}
				// Find which behaviors are used by occupant sources (and how many will be using them)
				for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
					double totNumOccs = getTotNumOccs(md, os);
					// A source that produces no occupants is skipped, so its behaviors add no
					// entries and create no rounds.
					if (totNumOccs == 0) continue;
					IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
					for (Map.Entry<Behavior, Double> entry : behaviors.getWeights().entrySet()) {
						// Collect the behaviors of this occupant source (numBehaviorOccs will be more than exactly correct but error will be small and in the right direction)
						int numBehaviorOccs = (int)Math.round(totNumOccs * entry.getValue());
						// The estimate is the total times the behavior's weight, rounded. For
						// example, 100 occupants at weight 0.25 gives 25.
						usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
					}
				}

				for (Map.Entry<Behavior, int[]> entry : usedBehaviors.entrySet()) {
					Behavior behavior = entry.getKey();
					int numOccsUsing = entry.getValue()[0];
					int roundix = 0;
					for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
						AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
						// The round index is the position of the AssistOccupants within its
						// behavior: the first one goes to round 0, the second to round 1, and so
						// on. Every occupant using the behavior adds to that round's count for the
						// team.
						Map<AssistedEvacTeam, int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
						round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
						roundix++;
					}
				}

				int[] noCount = new int[] { 0 };
				Function<Pair<VehicleShape, Behavior>, List<int[]>> getOccHelpersNeeded = pair -> {
					VehicleShape shape = pair.v1;
					Behavior behavior = pair.v2;
					// This starts as an immutable empty list and is replaced on the first error.
					// Callers must not add to the returned list.
					List<int[]> errors = Collections.emptyList();
					int goalIx = 0;
					for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
						// goalIx counts every action, not only WaitForAssistance, so it matches
						// the action's position in the behavior. The message adds 1 to make it
						// 1-based.
						if (!(action instanceof WaitForAssistance)) { goalIx++; continue; }
						WaitForAssistance wfa = (WaitForAssistance)action;
						int maxHelpersRemaining = 0;
						if (!rounds.isEmpty()) {
							// requestedTeams == empty indicates wait for any assistance
							Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
							roundsLoop:
							for (Map<AssistedEvacTeam, int[]> teamAssists : rounds.values()) {
								// Each WaitForAssistance needs one helper per attached-agent
								// position. Each round's assisting counts are subtracted from that
								// need. For example, with 4 positions and a round where team A has
								// 3 assisting occupants, 1 helper is still missing. If a later
								// round has 5 for team A, the goal is covered and no error is
								// raised.
								int helpersRemaining = shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
								// An empty TEAMS set accepts any team, so every team that assists
								// in this round is counted.
								Set<AssistedEvacTeam> teams = requestedTeams.isEmpty() ? teamAssists.keySet() : requestedTeams;
								for (AssistedEvacTeam otherTeam : teams) {
									// noCount is a shared fallback that is only read, never
									// incremented. getOrDefault does not insert it into the map,
									// so a missing team counts as zero assists.
									int nassists = teamAssists.getOrDefault(otherTeam, noCount)[0];
									helpersRemaining -= nassists;
									if (helpersRemaining <= 0) {
										// We have enough helpers in this round, so this goal is covered.
										maxHelpersRemaining = 0;
										break roundsLoop;
									}
								}
								maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
							}
						} else {
							// With no assisting behaviors at all, the full position count is
							// missing.
							maxHelpersRemaining = shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
						}
						if (maxHelpersRemaining > 0) { // no round in which enough helpers might assist at once.
							if (errors.isEmpty()) errors = new ArrayList<>(1);
							errors.add(new int[] { goalIx, maxHelpersRemaining });
						}

						goalIx++;
					}
					return errors;
				};
				Map<Pair<VehicleShape, Behavior>, List<int[]>> occHelpersNeeded = Collections.synchronizedMap(new HashMap<>());
				// Results are cached per (shape, behavior) pair for as long as this shared value
				// is kept. The map is synchronized because computeIfAbsent may be called from
				// several threads.
				return new NotEnoughAssisting((shape, behavior) -> occHelpersNeeded.computeIfAbsent(new Pair<>(shape, behavior), getOccHelpersNeeded));
			}, (md, events) -> {
				// These are the types the computed value depends on. A change to any of them marks
				// the shared value dirty.
				Predicate<Class<?>> isModified = type -> EntryPointFactory.isModified(events, type);
				return isModified.test(OccProfile.class) || isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) || isModified.test(Behavior.class) ||
					isModified.test(VehicleShape.class) || isModified.test(SimParams.class);
			});
	}

	private static void getNotEnoughAssistingErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, EgressAgent agent) {
		VehicleShape shape = agent.getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		// Agents with no vehicle shape need no assisting occupants and get no errors.
		if (shape == VehicleShape.NONE) return;

		Behavior behavior = agent.getBehavior();
		List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
		if (nNeeded.isEmpty()) return;

		for (int[] error : nNeeded) {
			String cause = String.format(
				Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."),//NON-NLS
				guiUtil.escapeHTML(behavior.getName()), (error[0] + 1));
			String fix = String.format(
				Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),//NON-NLS
				error[1]);
			errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, agent));
		}
	}

}
