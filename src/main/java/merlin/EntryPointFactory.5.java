package merlin;

import static merlin.Intl.intl;
import static merlin.gui.guiUtil.escapeHTML;

import common.data.ClientAwareness;

import inferno.sim.KnownFuncs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.PredefOccArea;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.GeomUtil;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

/**
 * Creates individual {@link EntryPoint}s.
 */
public class EntryPointFactory {

	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantGetter(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md, T obj) {
			return d_value;
		}
	}

	/**
	 * Reports two problems: a prior Change Behavior whose targets do not end in Resume Prior, and
	 * a must-be-last action that is not last. Actions with no parent Behavior get no checks.
	 */
	private static void getBehaviorActionErrors(MerlinData md, IBehaviorAction action, Consumer<? super SimError> errors) {
		Behavior behavior = (Behavior) md.hierarchy.getParent((IMerlinObj) action);

		if (behavior == null)
			return;

		// first check if actions prior to us can reach us
		int tindex = 0;
		for (IBehaviorAction baction : behavior.flatten(IBehaviorAction.class)) {
			if (baction == action)
				break;
			else if (baction instanceof ChangeBehavior) {
				ChangeBehavior cb = (ChangeBehavior) baction;
				for (Behavior targetBehavior : cb.getAllTargetBehaviors()) {
					Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
					// A target behavior without a final Resume Prior never returns to this
					// behavior, so later actions here may never run. Empty target behaviors are
					// not reported.
					if (targetLast.isPresent() && !(targetLast.get() instanceof ResumePrior)) {
						errors.accept(new SimError(SimError.Level.MODERATE,
								String.format(
										intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."),
										escapeHTML(action.getName())),
								intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
								action, targetBehavior));
						// One warning per prior Change Behavior is enough, so the remaining
						// targets of this Change Behavior are skipped.
						break;
					}
				}
			}
			tindex++;
		}

		// check that the action is last if it must be
		if (action.mustBeLast() && tindex != behavior.getMembers().size() - 1) {
			String error = String.format(intl("%s must be last in the behavior list."),
					escapeHTML(action.getName()));
			String fix = String.format(
					intl("Delete %s or drag it until it is the last action in the behavior list."),
					escapeHTML(action.getName()));
			errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, action));
		}
	}

	/**
	 * Returns the behaviors that end with
	 * {@link GotoRooms} to a refuge room setting.
	 *
	 * @param errAnalysis the current {@link ErrorAnalysis}
	 * @return the collection of behaviors
	 */
	private static Collection<Behavior> getRefugeRoomBehaviors(final ErrorAnalysis errAnalysis) {
		// Behaviors whose last action is a GotoRooms with a RefugeFilter. Cached until behaviors,
		// agents or occupiable rooms change.
		return errAnalysis.getSharedValue("REFUGE_ROOM_BEHAVIORS", (md, obj) -> {
			// get behaviors, flatten, and then filter for behaviors that directly
			// target refuge rooms
			return md.behaviors.flatten(Behavior.class).stream().filter(b -> {
				Optional<IBehaviorAction> last = b.getLastAction();
				if (!last.isPresent()) {
					return false;
				}
				if (last.get() instanceof GotoRooms) {
					GotoRooms gotoRooms = (GotoRooms) last.get();
					return isGotoRefugeRoom(gotoRooms);
				} else {
					return false;
				}
			}).collect(Collectors.toList());
		}, (md, events) -> {
			return isModified(events, Behavior.class) || isModified(events, EgressAgent.class)
					|| isModified(events, IEgressOccupiable.class);
		});
	}

	private static boolean isGotoRefugeRoom(GotoRooms rooms) {
		return rooms.getFilter() instanceof RefugeFilter;
	}

	/**
	 * Warns when the agents heading for b1's refuge rooms exceed their capacity. Agents of other
	 * refuge behaviors count only when all of their rooms are among b1's rooms.
	 */
	private static void getRefugeRoomSizeWarnings(Consumer<? super SimError> errors, MerlinData md,
			ErrorAnalysis errAnalysis,
			GotoRooms b1Action) {
		if (!isGotoRefugeRoom(b1Action)) {
			return;
		}
		Behavior b1 = md.hierarchy.getAncestor(b1Action, Behavior.class);
		if (b1 == null) {
			return;
		}
		Collection<Behavior> refugeRoomBehaviors = getRefugeRoomBehaviors(errAnalysis);

		Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
		// If the destination cannot be traced, no capacity warning is given.
		try {
			b1TargetRooms = b1Action.getDestination().getExitComponents();
		} catch (Exception e) {
			// could not trace destination
			e.printStackTrace();
			return;
		}

		int totalCapacity = 0;
		// Components that are not occupiable add no capacity. With no occupiable rooms the
		// capacity is 0, so any agent triggers the warning.
		for (Object o : b1TargetRooms) {
			if (!(o instanceof IEgressOccupiable)) {
				continue;
			}
			IEgressOccupiable room = (IEgressOccupiable) o;

			// Density is the reciprocal of one waiting space's area; a waiting area of 0.5 gives
			// 2.0.
			double density =
					1.0 / PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
			double area = room.getArea().getValue(SIUS.unit(4));

			totalCapacity += KnownFuncs.maxPersons(area, density);
		}

		int numAgents = md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b1).size();

		for (Behavior b2 : refugeRoomBehaviors) {
			// b1's own agents were already counted above.
			if (b2 == b1) {
				continue;
			}
			// Every behavior in the shared collection ends in a GotoRooms, so the cast and get
			// hold.
			GotoRooms b2Action = (GotoRooms) b2.getLastAction().get();
			Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
			try {
				b2TargetRooms = b2Action.getDestination().getExitComponents();
			} catch (Exception e) {
				// could not trace destination
				e.printStackTrace();
				continue;
			}
			// Behaviors whose rooms are empty or reach outside b1's rooms do not compete for the
			// same space.
			if (b2TargetRooms.isEmpty() || !b1TargetRooms.containsAll(b2TargetRooms)) {
				continue;
			}
			numAgents += md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b2).size();
		}

		if (numAgents > totalCapacity) {
			String error = String
					.format(intl("Refuge rooms are not large enough for all occupants seeking refuge."));
			String fix = "";
			errors.accept(new SimError(SimError.Level.MODERATE, error, fix, b1Action));
		}
	}

	/**
	 * Ensures that the given occupant profile property is able to hold the specified value.
	 *
	 * @param obj        the object that holds the property value
	 * @param pprop      the property to check
	 * @param value      the value to check
	 * @param errors     the consumer of resulting errors
	 * @param <OccT>     the type of the object being checked
	 * @param <ProfT>    the type of the property value
	 */
	private static <OccT, ProfT> void getValueErrors(
			IMerlinObj obj,
			IProfileProp<OccT, ProfT> pprop,
			ProfT value,
			Consumer<? super SimError> errors) {
		// The object's domain must be a non-null MerlinData; changeProfilePropErrors returns early
		// when it has no domain.
		pprop.getValueErrors((MerlinData) obj.getDomain(), obj, value, errors);
	}

	/**
	 * Replaces spaces, slashes and backslashes with underscores; "a b/c" becomes "a_b_c".
	 */
	public static String makeValidType(String str) {
		return str.replace(' ', '_').replace('/', '_').replace('\\', '_');
	}

	/**
	 * Results are cached per (behavior, starting assist state) pair. Occupants sharing both reuse
	 * one trace, and each gets its own SimError from the stored generators. The cache is rebuilt
	 * when profiles, agents, sources, behaviors or vehicle shapes change.
	 */
	private static void getAssistedEvacErrors(ErrorAnalysis analysis, IMerlinObj obj,
			OccProfile profile,
			Behavior behavior, Consumer<? super SimError> errors) {
		AssistWarnings assistWarnings =
				analysis.getSharedValue("ASSISTED_EVAC_WARNINGS", (md, key) -> {
					// Synchronized because computeIfAbsent on this shared map may be called by
					// several analyses at once.
					return new AssistWarnings(Collections.synchronizedMap(new HashMap<>()));
				}, (md, events) -> {
					return isModified(events, OccProfile.class) || isModified(events, EgressAgent.class)
							|| isModified(events, OccSourceObj.class)
							|| isModified(events, Behavior.class) || isModified(events, VehicleShape.class);
				});
		Pair<Behavior, AssistState> key = new Pair<>(behavior, new AssistState(profile));
		List<Function<IMerlinObj, SimError>> gens =
				assistWarnings.value().computeIfAbsent(key, p -> {
					List<Function<IMerlinObj, SimError>> errGens = new ArrayList<>();
					// A null behavior caches an empty list, so nothing is reported.
					if (p.v1 != null) {
						getAssistedEvacErrors(p.v2, p.v1, errGens);
					}
					return errGens;
				});
		for (Function<IMerlinObj, SimError> gen : gens) {
			errors.accept(gen.apply(obj));
		}
	}

	/**
	 * Traces the behavior on a clone, so initState, which is part of the cache key in the caller,
	 * is never mutated.
	 */
	private static void getAssistedEvacErrors(
			final AssistState initState,
			final Behavior behavior,
			final List<Function<IMerlinObj, SimError>> errors) {
		try {
			final AssistState state = initState.clone();
			behavior.tracePath(bnode -> {
				// A branch to several behaviors or profiles cannot be followed as one state, so
				// the whole trace is abandoned. Generators added before the throw stay in the
				// list.
				if ((bnode.action instanceof ChangeBehavior
						&& ((ChangeBehavior) bnode.action).getAllTargetBehaviors().size() > 1)
						|| (bnode.action instanceof ChangeProfile
								&& ((ChangeProfile) bnode.action).getAllTargetProfiles().size() > 1)) {
					throw new CannotTraceException();
				}

				if (bnode.action instanceof ChangeProfile) {
					ChangeProfile cp = (ChangeProfile) bnode.action;
					// A Change Profile with no targets leaves the state unchanged.
					if (cp.getAllTargetProfiles().isEmpty()) {
						return null;
					}
					OccProfile prof = cp.getAllTargetProfiles().iterator().next();
					state.update(prof);
				} else if (bnode.action instanceof ChangeProfileProp) {
					state.update((ChangeProfileProp) bnode.action);
				} else if (bnode.action instanceof RevertProfileProp) {
					state.update((RevertProfileProp) bnode.action);
				} else if (bnode.action instanceof DetachAssistants) {
					if (!state.waitingForOrReceivingAssistance) {
						final String error =
								intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
						final String fix = intl(
								"Add a Wait for Assistance action before the Detach from Assistants action.");
						errors.add(obj -> new SimError(SimError.Level.CRITICAL, error, fix, obj));
					}
					// The flag is cleared even after reporting, so later actions are checked as if
					// assistance had ended.
					state.waitingForOrReceivingAssistance = false;
				} else if (bnode.action instanceof WaitForAssistance) {
					if (state.waitingForOrReceivingAssistance) {
						final String error =
								intl("Assistance doesn't end before another Wait for Assistance action starts.");
						final String fix =
								intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
						errors.add(obj -> new SimError(SimError.Level.CRITICAL, error, fix, obj));
					} else {
						// -1 means the current shape is not a polygon, and 0 means a polygon
						// without attached-occupant positions. Other counts pass.
						if (state.numVehicleAttachPoints == -1) {
							final String err =
									intl("Occupants must have a polygon shape when they request assistance.");
							final String fix =
									intl(
											"Change shape to a polygon before requesting assistance or do not request assistance "
													+
													"in the occupant's behavior.");
							errors.add(obj -> new SimError(SimError.Level.CRITICAL, err, fix, obj));
						} else if (state.numVehicleAttachPoints == 0) {
							// The message is picked when the generator is applied, so one cached
							// trace serves both generated and placed occupants.
							errors.add(obj -> {
								final boolean generatedOccs = obj instanceof OccSourceObj;
								final String err;
								final String fix;
								if (generatedOccs) {
									err =
											intl("Generated occupants do not have any positions defined for attached occupants.");
								} else {
									err =
											intl("Occupant vehicle does not have any positions defined for attached occupants.");
								}
								fix = intl("In vehicle shape, define attached occupant positions.");
								return new SimError(SimError.Level.MODERATE, err, fix, obj);
							});
						}
					}
					// Set even when the request was an error, so the next Wait for Assistance
					// still reports overlap.
					state.waitingForOrReceivingAssistance = true;
				} else if (bnode.action instanceof IDestinationAction) {
					if (state.requiresAssistance && !state.waitingForOrReceivingAssistance) {
						errors.add(obj -> {
							final boolean generatedOccs = obj instanceof OccSourceObj;
							final String err;
							final String fix;
							if (generatedOccs) {
								err =
										intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
								fix =
										intl("Change behavior or change profile so occupants do not require assistance.");
							} else {
								err =
										intl("Occupant requires assistance to move but does not request assistance through its behavior.");
								fix =
										intl("Change behavior or change profile so occupant does not require assistance.");
							}
							return new SimError(SimError.Level.MODERATE, err, fix, obj);
						});
					}
				}
				return null;
			});
		} catch (CannotTraceException e) {
			// behaviors that branch to several targets are not traced
		}
	}

	private record AssistWarnings(Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value) {}

	/**
	 * Unchecked so that it can escape the tracePath lambda.
	 */
	private static class CannotTraceException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Converts a function that returns a collection of objects into an entry point getter.
	 *
	 * @param getter a function that returns a collection of objects
	 * @return the entry point getter created from the given collection getter
	 */
	private static <T> EntryPoint.Getter<T, EntryPoint.INameGroup> nameGroup(Function<MerlinData, ? extends Collection<?>> getter) {
		// The method reference defers the call, so the collection is fetched when the name group
		// is used, not here. Every object gets the same name group.
		return new ConstantGetter<>(getter::apply);
	}

	/**
	 * Changes made only to selection or visibility do not count as modifications, so they never
	 * invalidate cached shared values.
	 */
	public static boolean isModified(Events events, Class<?> type) {
		IEventRecord<?> rec = events.getEvents(type);
		return rec.isModified() &&
				(!rec.areChangesOnly() || !rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY));
	}

	private static Set<Behavior> getBehaviorsGotoOccTargets(ErrorAnalysis errAnalysis) {
		// Identity-based set in insertion order. It is rebuilt only when behaviors or Change
		// Behavior actions change.
		return errAnalysis.getSharedValue("BEHAVIORS_GO_TO_OCC_TARGETS", (md, obj) -> {
			// gets all behaviors that use GotoOccTarget actions
			return md.behaviors.flatten(Behavior.class).stream()
					.filter(behavior -> behavior.somePathsContain(GotoOccTarget.class))
					.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		}, (md, events) -> {
			return isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class);
		});
	}

	/**
	 * Returns the first value of the given constant urn, or {@code false} if it has no values.
	 *
	 * @param requiresAssistance the urn to check
	 * @return the value the urn represents
	 */
	private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
		// The assert runs only with assertions enabled. Otherwise the first value is used, and an
		// empty urn gives false.
		assert requiresAssistance.isConstant();
		return requiresAssistance.stream().findFirst().orElse(false);
	}

	/**
	 * Tests whether the occupant requires assistance to move, but the occupant doesn't have any
	 * vehicle shape defined in their profile.
	 *
	 * @param prof the profile to test
	 * @return whether the profile requires assistance but no vehicle shapes are defined
	 */
	private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
		return !hasVehicle(prof) && requiresAssistance(prof);
	}

	private static boolean requiresAssistance(OccProfile prof) {
		return requiresAssistance(prof.get(OccProfile.PROP_REQUIRES_ASSISTANCE));
	}

	private static boolean hasVehicle(OccProfile prof) {
		return prof.get(OccProfile.PROP_VEHICLE_SHAPE) != null;
	}

	private static void getGotoOccTargetErrors(Consumer<? super SimError> errors, ErrorAnalysis errAnalysis,
			IMerlinObj source, boolean isInGroup, Behavior behavior) {
		// Only occupants in movement groups are restricted from occupant-target behaviors.
		if (isInGroup) {
			if (getBehaviorsGotoOccTargets(errAnalysis).contains(behavior)) {
				errors.accept(new SimError(
						SimError.Level.MODERATE,
						String.format(intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
						intl("Use a different behavior or change the referenced behavior."),
						source,
						behavior));
			}
		}
	}

	private static void getBadDirectBehaviorErrors(Consumer<? super SimError> errors, IMerlinObj source, Behavior behavior) {
		Optional<IBehaviorAction> taction = behavior.getLastAction();
		// A behavior referenced directly has no prior behavior to resume.
		if (taction.isPresent() && taction.get() instanceof ResumePrior) {
			errors.accept(new SimError(
					SimError.Level.CRITICAL,
					String.format(intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), escapeHTML(MerlinUtil.getName(source))),
					intl("Use a different behavior or change the referenced behavior."),
					source,
					behavior));
		}
	}

	/**
	 * Generates warnings for the given occupant if they're inside a location that prevents occupants from
	 * being placed inside it.
	 *
	 * @param md the current MerlinData instance
	 * @param occLoc the occupant's start location
	 * @param errors the current error list
	 * @param occ the current occupant instance to associate errors with
	 */
	private static void getInsidePreventingBlockageErrors(MerlinData md, OccLocation occLoc,
			Consumer<? super SimError> errors, EgressAgent occ) {
		// Occupants without a location or room are not checked.
		if (occLoc == null || occLoc.room == null)
			return;

		Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md,
				new PointInAABoxTest(occLoc.point, 1e-06),
				1);

		// Candidates from the tiny box query are each rechecked against the exact point.
		for (EgressBlockage blockage : blockages) {
			boolean blocking = GeomUtil.doBlockagesContainPoint(Set.of(blockage), occLoc.point);
			if (blocking) {
				String error =
						String.format(intl("%1$s is placed in a blocking obstacle %2$s."),
								escapeHTML(occ.getName()),
								blockage.getName());
				String fix =
						intl(
								"Delete or move to another location, or disable obstacle's 'Prevent Occupant Placement' property.");
				errors.accept(new SimError(SimError.Level.MODERATE, error, fix, occ, blockage));
			}
		}
	}

	/**
	 * Adds errors related to the resolved profile.
	 *
	 * @param obj the object to mark the error for
	 * @param profile the occupant/source profile
	 * @param errors the error list
	 * @param fixProfile the fix message for profile errors
	 */
	private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile,
			Consumer<? super SimError> errors, String fixProfile) {
		// A placed occupant and a profile or source get different messages but the same fix text.
		if (requiresAssistanceWithNoVehicle(profile)) {
			if (obj instanceof EgressAgent) {
				String error = intl("Only occupants with vehicle shapes can receive assistance.");
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
			} else {
				String error =
						String.format(
								intl("Profile, \"%s\", requires assistance but has no vehicle shape."),
								escapeHTML(profile.getName()));
				errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
			}
		}
	}

	private static Collection destroyAttractorErrors(MerlinData md, ErrorAnalysis analysis,
			DestroyAttractor obj) {
		List<SimError> errors = new ArrayList<>();
		if (obj.getAttractors().isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, intl("No triggers selected to destroy."),
					intl("Select a trigger template to destroy."), obj));
		}
		return errors;
	}

	private static Collection createAttractorErrors(MerlinData md, ErrorAnalysis analysis,
			CreateAttractor obj) {
		List<SimError> errors = new ArrayList<>();
		// Only the fixed-location mode needs a room; other modes are not checked here.
		if (obj.getLocation() == CreateAttractor.LocationMode.FIXED_LOCATION && obj.getFixedRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL,
					intl("Trigger create location is not in a room."),
					intl("Move trigger create location to a room."), obj));
		}
		if (obj.getAttractors().isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, intl("No triggers selected to create."),
					intl("Select a trigger template to create."), obj));
		}
		return errors;
	}

	private static Collection changeTagsErrors(MerlinData md, ErrorAnalysis analysis,
			ChangeTags obj) {
		Collection<SimError> errors = Collections.emptyList();
		if (!obj.get(ChangeTags.OPERATION).tagsCanBeEmpty && obj.get(ChangeTags.TAGS).isEmpty()) {
			errors = lazyAdd(errors,
					new SimError(SimError.Level.CRITICAL, "<html>" + intl("<i>Tags</i> must not be empty."),
							intl("Specify tags in the property panel."), obj));
		}
		return errors;
	}

	private static Collection revertProfilePropErrors(MerlinData md, ErrorAnalysis analysis,
			RevertProfileProp obj) {
		// collect errors. errors is an immutable empty list until an error is added.
		Collection<SimError> errors = Collections.emptyList();

		// check that a property is specified
		if (obj.get(RevertProfileProp.PROFILE_PROP) == null) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL,
					intl("A property must be specified."), intl("Specify a property to change."), obj));
		}

		return errors;
	}

	private static Collection changeProfilePropErrors(MerlinData md, ErrorAnalysis analysis,
			ChangeProfileProp obj) {
		// Objects not yet in a domain cannot be checked, so they report nothing.
		if (obj.getDomain() == null) {
			return List.of();
		}
		List<SimError> errors = new ArrayList<>(2);
		obj.getProfileProp().ifPresent(pprop -> {
			getValueErrors(obj, pprop, obj.get(pprop.asProp()), errors::add);
		});
		return errors;
	}

	private static Collection assistOccupantsErrors(MerlinData md, ErrorAnalysis analysis,
			AssistOccupants obj) {
		// collect errors. errors is a new empty list until an error is added.
		ArrayList<SimError> errors = new ArrayList<>();

		// check that rooms are specified if using "rooms" client awareness
		if (obj.get(AssistOccupants.CLIENT_AWARENESS) == ClientAwareness.ROOMS
				&& obj.get(AssistOccupants.ROOMS).isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE,
					intl("No rooms are specified. Assistant will not be able to assist any clients."),
					intl("Specify rooms for the assistant."), obj));
		}

		return errors;
	}

	private static Collection noGotoOccTargetErrors(MerlinData md, ErrorAnalysis analysis,
			GotoOccTarget obj) {
		// Go-to-occupant-target actions have no checks of their own; this always returns an empty
		// list.
		return Collections.emptyList();
	}

}
