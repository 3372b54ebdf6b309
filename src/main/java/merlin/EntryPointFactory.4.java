package merlin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.vecmath.Point3d;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.GeomUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Checks on occupant sources, agents, elevators and movement groups, each reporting problems as
 * SimError entries to the given consumer.
 */
public class EntryPointFactory
{
    /**
     * Maps a vehicle shape and behavior to pairs of (one-based action ID, occupant load needed)
     * for each elevator action where no candidate elevator fits.
     */
    private record FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors)
    {
    }

    /**
     * Reports behavior actions where the team assisting a vehicle-using occupant may be too small.
     * Only profile and behavior pairs expected to produce at least one occupant are checked.
     */
    private static void getNotEnoughAssistingErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, OccSourceObj os)
    {
        double totNumOccs = getTotNumOccs(md, os);
        if (totNumOccs == 0.0)
            return;

        Map<Behavior, Double> behaviors = ((IUrn) os.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights();
        Map<OccProfile, Double> profiles = ((IUrn) os.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights();
        for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet())
        {
            VehicleShape shape = pentry.getKey().get(OccProfile.PROP_VEHICLE_SHAPE);
            if (shape == VehicleShape.NONE)
                continue;

            OccProfile profile = pentry.getKey();
            for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet())
            {
                // Expected occupants for this pair, e.g. 40 occupants with weights 0.25 and 0.5
                // give round(5.0) = 5. Pairs that round to 0 are skipped, so rare combinations are
                // never reported.
                int noccs = (int) Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                if (noccs == 0)
                    continue;

                Behavior behavior = bentry.getKey();
                List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
                if (nNeeded.isEmpty())
                    continue;

                for (int[] error : nNeeded)
                {
                    // error[0] is a zero-based action index, shown one-based; error[1] is how many
                    // more helpers are needed.
                    String cause = String.format(
                        Intl.intl(
                            "Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."),
                        guiUtil.escapeHTML(profile.getName()), guiUtil.escapeHTML(behavior.getName()), error[0] + 1);
                    String fix = String.format(
                        Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                        error[1]);
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                }
            }
        }
    }

    /**
     * Fit results are shared under one key and rebuilt only when the dirty predicate below sees a
     * change to one of its listed types.
     */
    private static FitInElevator getFitInElevator(ErrorAnalysis errAnalysis)
    {
        return errAnalysis.getSharedValue(
            "FIT_IN_ELEVATOR",
            (md, key) ->
            {
                Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
                // With no elevators in the model, no action can fail to fit.
                if (elevators.isEmpty())
                    return new FitInElevator((vs, b) -> Collections.emptyList());

                Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p ->
                {
                    Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
                    Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);
                    // Behaviors that never go to elevators need no check.
                    if (goToElevators.isEmpty())
                        return Collections.emptyList();

                    Point3d[] points = p.v1.getBodyPoints();
                    double area = Util3D.simplePolygonArea(Arrays.asList(points));

                    // Footprint of a single occupant, taken as a circle of radius 0.24
                    double occArea = Math.PI * Math.pow(0.24, 2);
                    // Vehicle footprint in occupant equivalents. A 0.8 by 1.2 footprint has area
                    // 0.96, and 0.96 / 0.181 rounds to 5.
                    int correspondingOccCount = (int) Math.round(area / occArea);

                    // Fit results per elevator for the current helper count. Cleared whenever that
                    // count changes so an answer for a different load is not reused.
                    Map<Elevator, Boolean> checked = new HashMap<>();
                    // IDs are one-based positions among all actions, so every action advances the
                    // counter, not only elevator actions.
                    int actionID = 1;
                    int currentHelperCount = 0;
                    List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<>();
                    for (IBehaviorAction action : allActions)
                    {
                        if (action instanceof WaitForAssistance)
                        {
                            // Each wait adds one helper per attachment position of the vehicle.
                            // Consecutive waits accumulate until a detach resets the count.
                            currentHelperCount += p.v1.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS)
                                .length;
                            checked.clear();
                        }
                        else if (action instanceof DetachAssistants)
                        {
                            currentHelperCount = 0;
                            checked.clear();
                        }
                        else if (action instanceof GotoElevators)
                        {
                            GotoElevators gte = (GotoElevators) action;
                            boolean isError = true;

                            Set<Elevator> els = gte.getElevators();
                            if (els.isEmpty())
                            {
                                // An elevator action with no elevators selected may use any
                                // elevator in the model.
                                els = new HashSet<>(elevators);
                            }

                            if (els.isEmpty())
                            {
                                isError = false;
                            }

                            for (Elevator el : els)
                            {
                                // Copied because the lambda can only capture an effectively final
                                // value.
                                int chc = currentHelperCount;
                                boolean fit = checked.computeIfAbsent(el, elev ->
                                {
                                    // Nominal load is read as a plain number and compared with
                                    // vehicle equivalents plus helpers, so it acts as an occupant
                                    // capacity.
                                    double load = elev.getNominalLoad().get(Unit.ONE);
                                    return (correspondingOccCount + chc) <= load;
                                });

                                // The action is an error only if no candidate fits; the first
                                // elevator that fits ends the search.
                                isError &= !fit;
                                if (fit)
                                    break;
                            }

                            if (isError)
                            {
                                // The second value is the load that would fit, e.g. a 5-occupant
                                // vehicle with 2 helpers needs 7.
                                errorActionIDs.add(new Pair<>(actionID,
                                    correspondingOccCount + currentHelperCount));
                            }
                        }
                        ++actionID;
                    }

                    return errorActionIDs;
                };

                // Synchronized so concurrent callers can share the cache. Each shape and behavior
                // pair is computed once for the life of this shared value.
                Map<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = Collections
                    .synchronizedMap(new HashMap<>());

                return new FitInElevator((vs, b) -> errorCache
                    .computeIfAbsent(new Pair<>(vs, b), getError));
            },
            (md, events) ->
            {
                // A change to any of these types can alter shapes, behaviors, loads, or which
                // agents and sources exist, so the cached results are discarded.
                Predicate<Class<?>> isModified = type -> isModified(events, type);
                return isModified.test(OccProfile.class) ||
                    isModified.test(EgressAgent.class) ||
                    isModified.test(OccSourceObj.class) ||
                    isModified.test(Behavior.class) ||
                    isModified.test(VehicleShape.class) ||
                    isModified.test(Elevator.class);
            });
    }

    private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, EgressAgent a)
    {
        // Agents without a stored vehicle shape never produce elevator fit errors.
        VehicleShape vs = a.getStoredProfileVal(OccProfile.PROP_VEHICLE_SHAPE).value();
        if (vs == null)
            return;

        Behavior b = a.getBehavior();
        List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, b);
        if (errorActions.isEmpty())
            return;

        for (Pair<Integer, Integer> action : errorActions)
        {
            Integer actionID = action.v1;
            Integer minLoad = action.v2;

            String cause = String.format(
                Intl.intl(
                    "Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."),
                actionID, minLoad);
            String fix = String.format(
                Intl.intl(
                    "Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."),
                actionID, minLoad);
            errors.accept(new SimError(SimError.Level.MODERATE, cause, fix));
        }
    }

    private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md,
        ErrorAnalysis errAnalysis, OccSourceObj source)
    {
        // Every profile and behavior in the distributions is checked regardless of weight, unlike
        // the assistance check.
        for (OccProfile prof : ((IUrn<OccProfile>) source.get(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet())
        {
            VehicleShape vs = prof.get(OccProfile.PROP_VEHICLE_SHAPE);
            if (vs == null)
                continue;

            for (Behavior b : ((IUrn<Behavior>) source.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet())
            {
                List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors
                    .apply(vs, b);

                for (Pair<Integer, Integer> action : errorActions)
                {
                    Integer actionID = action.v1;
                    Integer minLoad = action.v2;

                    String cause = String.format(
                        Intl.intl(
                            "Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
                        guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(b.getName()), actionID, minLoad);
                    String fix = String.format(
                        Intl.intl(
                            "Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."),
                        actionID, minLoad);
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, prof, b));
                }
            }
        }
    }

    /**
     * Checks the level layout of an enabled double-deck elevator. Rooms are taken in
     * getDeepMembers order and paired as (0,1), (2,3) and so on. The discharge room starts one
     * pair, and the room after it is the upper discharge deck.
     */
    private static void getDoubleDeckElevatorWarnings(Consumer<? super SimError> errors, MerlinData md,
        Elevator elevator)
    {
        PropValue<Boolean> enabledObj = elevator.getWithDetails(MerlinData.ENABLED);
        // An unset enabled state counts as enabled.
        boolean enabled = enabledObj.asOption()
            .orElse(true);

        if (!enabled || !elevator.isDoubleDeck())
            return;

        ElevatorRoom dischargeRoom = elevator.getDischargeRoom();

        List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
        int index = 0;
        for (ElevatorRoom room : rooms)
        {
            if (dischargeRoom == room)
                break;
            index++;
        }
        assert index < rooms.size();

        int beforeDischarge = index;
        // Levels above the upper discharge deck. With 6 rooms and the discharge room at index 2, 2
        // rooms lie below and 6 - 2 - 2 = 2 lie above. If the discharge room is the last room,
        // this is -1.
        int afterDischarge = rooms.size() - index - 2;

        boolean incorrectNumberOfLevels = false;
        // Fewer than 4 rooms is reported even when the other counts are valid, e.g. when only the
        // two discharge decks exist.
        if (rooms.size() < 4)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl("Double-deck elevator has to contain at least 4 levels."),
                Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
            incorrectNumberOfLevels = true;
        }

        if ((beforeDischarge % 2) != 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain an even number of levels under the discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains even number of levels under the discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }

        if (afterDischarge < 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain at least one level above the discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains at least one level above the discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }
        else if ((afterDischarge % 2) != 0)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl(
                    "Double-deck elevator has to contain an even number of levels above the upper discharge level."),
                Intl.intl(
                    "Make sure the double-deck elevator contains even number of levels above the upper discharge level."),
                elevator));
            incorrectNumberOfLevels = true;
        }

        // Returning here keeps the indexing below in range. Passing every count check makes the
        // room count even (even below, plus 2, plus even above), so rooms.get(i + 1) and
        // rooms.get(index + 1) exist.
        if (incorrectNumberOfLevels)
            return;

        double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
        double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
        // Reference spacing between the two discharge decks. Every pair must match it within 1e-6.
        double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;

        for (int i = 0; i < rooms.size(); i += 2)
        {
            ElevatorRoom er1 = rooms.get(i);
            ElevatorRoom er2 = rooms.get(i + 1);
            double er1Height = er1.getBounds().getMinZ();
            double er2Height = er2.getBounds().getMinZ();

            double distanceTopToBottom = er2Height - er1Height;
            if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 1e-6))
            {
                errors.accept(new SimError(SimError.Level.CRITICAL,
                    Intl.intl(
                        "Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
                    Intl.intl("Change height of floors to match the requirement."), elevator));
                // Only the first mismatching pair is reported.
                break;
            }
        }

        if (elevator.getConnectedFloor(rooms.get(index + 1)) == null)
        {
            errors.accept(new SimError(SimError.Level.CRITICAL,
                Intl.intl("Elevator is not connected at its upper discharge floor."),
                Intl.intl(
                    "Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."),
                elevator));
        }
    }

    private static void getOverlappingOccSourceAndObstaclesErrors(Consumer<? super SimError> errors,
        MerlinData md,
        OccSourceObj obj)
    {
        // The bounding-box search only narrows the candidate obstacles. The exact solid
        // intersection test below decides whether they overlap.
        Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md,
            (ITest) new AABoxTest(obj.getBounds(), 1e-6), 1);
        if (blockages.isEmpty())
            return;

        OccSourceObj.ModelRep occSourceModel = obj.getModel();
        if (occSourceModel == null)
            return;

        for (EgressBlockage eb : blockages)
        {
            if (!eb.getPreventOccPlacement())
                continue;

            NmtSolidUtil.IntersectionResult overlapResult = NmtSolidUtil.testIntersection(eb.getSearchModel(),
                occSourceModel.rep(), occSourceModel.isSolid(), true);

            // For a non-solid source, a model with faces counts touching a face as overlap, and an
            // edge-only model counts edge adjacency. A model with faces never falls through to the
            // edge rule.
            BooleanSupplier testResult = () ->
            {
                if (overlapResult.positive)
                    return true;

                if (!occSourceModel.isSolid())
                {
                    if (!occSourceModel.rep()
                        .getFaces()
                        .isEmpty())
                    {
                        return overlapResult == NmtSolidUtil.IntersectionResult.TOUCHING_FACE;
                    }

                    if (!occSourceModel.rep()
                        .getEdges()
                        .isEmpty())
                    {
                        return overlapResult == NmtSolidUtil.IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;
                    }
                }

                return false;
            };

            if (testResult.getAsBoolean())
            {
                String msg;

                var enforceFlowRateUrn = obj.get(OccSourceObj.PROP_ENFORCE_FLOWRATE);
                // The flag is drawn from its distribution with a fresh Random. The draw only
                // selects which message is shown.
                boolean enforceFlowRate = enforceFlowRateUrn.getValue(new Random());

                if (enforceFlowRate)
                {
                    msg = Intl.intl(
                        String.format(
                            "Occupant source enforces flow rate and intersects obstacle %s, which doesn't allow occupants. The source may need to produce some occupants inside the obstacle.",
                            eb.getName()));
                }
                else
                {
                    msg = Intl.intl(
                        String.format(
                            "Occupant source doesn't enforce flow rate and intersects obstacle %s, which doesn't allow occupants. The source may produce fewer occupants than expected.",
                            eb.getName()));
                }

                errors.accept(new SimError(SimError.Level.MODERATE, msg,
                    Intl.intl(
                        "Move the obstacle or occupant source bounds so that they do not overlap or uncheck 'Prevent Occupant Placement' on obstacle."),
                    obj, eb));
            }
        }
    }

    /**
     * Checks movement groups and group types. Members must share one behavior, may not use a
     * multi-option behavior change, and must have a valid enabled leader where one is required.
     * Creation parameters must allow at least one member.
     */
    private static final ErrorAnalysis.ErrorGenerator<OccGroupObj> getOccGroupObjErrorGenerator()
    {
        ErrorAnalysis.IIsDirtyPredicate<OccGroupObj> isDirty = events -> isModified(events, EgressAgent.class) ||
            isModified(events, Behavior.class) ||
            isModified(events, ChangeBehavior.class) ||
            isModified(events, GotoOccTarget.class) ||
            isModified(events, OccGroupTypeObj.class) ||
            isModified(events, OccGroupObj.class) ||
            isModified(events, Proxy.class);

        ErrorAnalysis.IGenerateErrors<OccGroupObj> genErrs = (md, analysis, group, errors) ->
        {
            String disabledLeaderErrorMsg = Intl
                .intl("Movement group leader is disabled.");
            String disabledLeaderFix = Intl.intl("Enable the movement group leader.");

            boolean multipleBehaviors = false;

            PropValue<Boolean> groupEnabledObj = group.getWithDetails(MerlinData.ENABLED);
            boolean groupEnabled = groupEnabledObj.orElse(true);

            if (groupEnabled)
            {
                Behavior b = null;

                for (Proxy p : group.flatten(Proxy.class))
                {
                    PropValue<Boolean> enabled = p.getWithDetails(MerlinData.ENABLED);
                    // Proxies whose enabled state is mixed are skipped entirely.
                    if (!enabled.isUniform())
                        continue;

                    IMerlinObj obj = p.getObj();
                    if (!(obj instanceof EgressAgent a))
                        continue;

                    // Disabled members take no part in the behavior checks. Only a disabled leader
                    // of a concrete group that requires one is reported here.
                    if (!enabled.get())
                    {
                        if (!(group instanceof OccGroupTypeObj))
                        {
                            if (group.<Boolean> get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
                            {
                                if (group.<EgressAgent> get(OccGroupObj.PROP_GROUP_LEADER) == a)
                                {
                                    errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg,
                                        disabledLeaderFix, group));
                                }
                            }
                        }

                        continue;
                    }

                    // The first enabled agent's behavior is the reference. Behaviors are compared
                    // by identity, and a mismatch is reported once per group.
                    if (b == null)
                    {
                        b = a.getBehavior();
                    }
                    else if (!multipleBehaviors && a.getBehavior() != b)
                    {
                        String errorMsg = Intl.intl(
                            "Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
                        String fix = Intl.intl("Change the behavior of selected occupants.");
                        errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                        multipleBehaviors = true;
                    }
                }

                if (b != null)
                {
                    Collection<ChangeBehavior> changeBehaviorActions = b.deepFlatten(ChangeBehavior.class);
                    for (ChangeBehavior changeBehavior : changeBehaviorActions)
                    {
                        if (changeBehavior.getAllTargetBehaviors()
                            .size() > 1)
                        {
                            // Relies on the action's direct parent in the hierarchy being a
                            // Behavior.
                            String errorMsg = String.format(
                                Intl.intl(
                                    "Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."),
                                guiUtil.escapeHTML(((Behavior) md.hierarchy.getParent(changeBehavior)).getName()));
                            String fix = Intl.intl("Change the behavior of movement group members.");
                            errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                            // One report per group, even if several actions have multiple options.
                            break;
                        }
                    }

                    getGotoOccTargetErrors(errors, analysis, group, true, b);
                }

                // Leader checks are skipped for group types.
                if (!(group instanceof OccGroupTypeObj))
                {
                    if (group.<Boolean> get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
                    {
                        EgressAgent leader = group
                            .<EgressAgent> get(OccGroupObj.PROP_GROUP_LEADER);

                        if (leader == null)
                        {
                            String errorMsg = Intl.intl("Movement group leader is not set.");
                            String fix = Intl
                                .intl("Set the movement group leader to one of the movement group members.");
                            errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                        }
                        else if (!leader.isEnabled())
                        {
                            errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg,
                                disabledLeaderFix, group));
                        }
                        else if (group.flatten(Proxy.class)
                            .stream()
                            .noneMatch(p -> p.getObj() == leader))
                        {
                            errors.accept(new SimError(SimError.Level.CRITICAL,
                                Intl.intl("Movement group leader is not a member of the group."),
                                Intl.intl("Select a group member as the leader.")));
                        }
                    }
                }
            }

            // Creation parameters are checked even when the group is disabled.
            if (group instanceof OccGroupTypeObj groupType)
            {
                if (groupType.<Boolean> get(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
                {
                    Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData = groupType
                        .<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> get(
                            OccGroupTypeObj.PROP_PROFILE_DATA);

                    // Sum of the per-profile minimum member counts. For example, minimums of 0,
                    // 0.4 and 0.6 reach 1.0 and pass. The loop stops as soon as 1 is reached.
                    double minTotal = 0d;
                    for (OccProfile prof : profData.keySet())
                    {
                        minTotal += profData.get(prof).prefNumberOfMembers.getMin()
                            .get(Unit.ONE);

                        if (minTotal >= 1d)
                            break;
                    }

                    if (minTotal < 1d)
                    {
                        String errorMsg = OccGroupsPanel.MIN_WARNING;
                        String fix = Intl.intl("Review movement group creation parameters.");
                        errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                    }

                    // When per-profile data is specified, the overall preferred member count is
                    // not checked.
                    return;
                }

                double min = ((ICurve) groupType
                    .get(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS)).getMin()
                        .get(Unit.ONE);

                if (min < 1d)
                {
                    String errorMsg = OccGroupsPanel.MIN_WARNING;
                    String fix = Intl.intl("Review group creation parameters.");
                    errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
                }
            }
        };

        return new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(OccGroupObj.class), isDirty, genErrs);
    }
}
