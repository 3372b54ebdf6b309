/*
 * Builds ObjSource instances, each of which bundles an object type, a display formatter, a
 * font-style function, an ordering and a supplier of selectable objects drawn from the model.
 * fromModelRobust gathers matching objects across the model's composite children, and can prepend
 * special values and a null entry with its own caption. fromRoot gathers from a single composite.
 * The per-collection getters name objects relative to their own collection and usually sort by
 * displayed name. getSourceWithSpecialVal pins one sentinel object to the front. Object lists are
 * produced by suppliers instead of being captured up front, so they read the model whenever the
 * supplier is invoked.
 */
package merlin.gui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.material.Material;
import merlin.data.tag.Tag;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class ObjSources {
    /**
     * Accepts every object of the type, with the defaults of the next overload.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final MerlinData data, final Class<T> type, String nullName) {
        return fromModelRobust(data, type, nullName, Predicates.<T>alwaysTrue());
    }

    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final MerlinData data, final Class<T> type, String nullName, Predicate<? super T> filter) {
        // The defaults are style 0 for every object, a null sorter so the MerlinUtil.getSorter
        // ordering is used, and no special values beyond the optional null.
        return fromModelRobust(data, type, nullName, filter, o -> 0, null, md -> List.of());
    }

    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(
            final MerlinData md, final Class<T> type, String nullName, Predicate<? super T> filter,
            final ToIntFunction<T> getFontStyle, final Comparator<T> nonNullSorter,
            final Function<MerlinData, ? extends Collection<? extends T>> getSpecialValues) {

        // Names an object relative to the composite that EntryPointFactory reports as its root, so
        // identical names under different roots can be told apart. When no root is found, or obj
        // is null, it names against the whole model.
        final ObjSource.IFormat<T> baseFormatter = (final T obj, final boolean bc) -> {
            final Composite<?> root = obj != null ?
                    EntryPointFactory.get(obj).getRootComposite(md) : null;
            if (root != null) {
                // cannot call super which looks up global root instead of being discriminating about which
                // root the object is a member of.
                return MerlinUtil.getName(root, obj, bc);
            } else {
                return MerlinUtil.getName(md, obj, bc);
            }
        };

        final ObjSource.IFormat<T> format;
        final Function<MerlinData, ? extends Collection<? extends T>> finalGetSpecialValues;
        // With no nullName, no null entry is added here; only what getSpecialValues supplies
        // appears ahead of the model objects.
        if (nullName == null) {
            format = baseFormatter;
            finalGetSpecialValues = getSpecialValues;
        } else {
            format = (final T obj, final boolean bc) -> {
                return obj == null ? nullName : baseFormatter.apply(obj, bc);
            };
            // If the supplied special values already contain null, they are returned as they are,
            // so null keeps the supplier's position. Otherwise null is put first: for example, [a,
            // b] becomes [null, a, b].
            finalGetSpecialValues = (data) -> {
                // allow null to become part of the special values if included by supplier and
                // return collection unchanged.
                final Collection<? extends T> baseVals = getSpecialValues.apply(data);
                assert baseVals != null;
                // Collections that reject null lookups throw NullPointerException from
                // contains(null). The default List.of() is one of them. The exception is treated
                // as "null not present", so the default gives just [null].
                try {
                    if (baseVals.contains(null)) return baseVals;
                } catch (NullPointerException ex) {}
                // put null first but keep other values in original order
                final List<T> items = new ArrayList<>(1 + baseVals.size());
                items.add(null);
                items.addAll(baseVals);
                return items;
            };
        }

        return fromModelRobust(md, type, filter, getFontStyle, nonNullSorter, format, finalGetSpecialValues);
    }

    /**
     * Core overload. The special values come first, unfiltered and in the order supplied, followed
     * by the filtered and sorted model objects.
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(final MerlinData md, final Class<T> type,
            final Predicate<? super T> filter,
            final ToIntFunction<T> getFontStyle, final Comparator<T> nonNullSorter,
            final ObjSource.IFormat<T> format,
            final Function<MerlinData, ? extends Collection<? extends T>> getSpecialValues) {

        final Supplier<Stream<? extends T>> getBaseObjs = () -> {
            final Stream<? extends T> stream;
            // Materials are searched only in the materials collection. Every other type is
            // searched in each Composite child of the model, with the filter applied during
            // flatten; children that are not composites are skipped.
            if (type.equals(Material.class)) {
                stream = md.materials.flatten(type, filter).stream();
            } else {
                stream = md.getChildren().stream()
                        .filter(x -> x instanceof Composite<?>)
                        .map(x -> (Composite<?>)x)
                        .flatMap(comp -> comp.flatten(type, filter).stream());
            }
            // Without an explicit sorter, the values are first collected so that
            // MerlinUtil.getSorter can pick an ordering from the actual objects, then sorted in
            // place.
            if (nonNullSorter == null) {
                final ArrayList<? extends T> values = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                final Comparator<T> sort = MerlinUtil.getSorter(md, values);
                Collections.sort(values, sort);
                return values.stream();
            }
            return stream.sorted(nonNullSorter);
        };

        final Supplier<Stream<? extends T>> getObjs = () -> {
            // Special values are fetched again on every call, so a supplier that depends on the
            // model reflects its current state.
            final Collection<? extends T> specialValues = getSpecialValues.apply(md);
            return Stream.concat(specialValues.stream(), getBaseObjs.get());
        };

        return new ObjSource<>(type, format, getFontStyle, getObjs, true);
    }

    public static <T extends IMerlinObj> ObjSource<T> fromRoot(
            final MerlinData md, final Composite<? extends IMerlinObj> root,
            final Class<T> clazz, final Predicate<? super T> availFilter) {
        return fromRoot(md, root, clazz, availFilter, null);
    }

    public static <T extends IMerlinObj> ObjSource<T> fromRoot(
            final MerlinData md, final Composite<? extends IMerlinObj> root,
            final Class<T> clazz, final Predicate<? super T> availFilter,
            final Comparator<T> sorter) {

        // A null availFilter is replaced by Filters.acceptAll for the class, so flatten always
        // gets a predicate.
        final Predicate<? super T> filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;

        // Every object is named relative to the given root and gets font style 0; only objects
        // under that root are listed.
        return new ObjSource<T>(clazz,
                (obj, bc) -> MerlinUtil.getName(root, obj, bc),
                o -> 0,
                () -> {
                    // As in fromModelRobust, a null sorter means MerlinUtil.getSorter chooses the
                    // order from the collected objects.
                    Stream<T> stream = root.flatten(clazz, filter).stream();
                    if (sorter == null) {
                        ArrayList<T> objs = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                        Comparator<T> sort = MerlinUtil.getSorter(md, objs);
                        Collections.sort(objs, sort);
                        return objs.stream();
                    } else {
                        return stream.sorted(sorter);
                    }
                },
                true);
    }

    /**
     * Lists every floor ordered by ascending working Z, not by name; the nullName argument is not
     * forwarded.
     */
    public static ObjSource<Floor> getFloors(final MerlinData md, String nullName) {
        return ObjSource.includeNull(Floor.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.floors, obj, bc),
                obj -> Font.PLAIN,
                (f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()),
                () -> md.floors.flatten(Floor.class).stream(),
                true);
    }

    /**
     * Lists every occupiable object found under the floors, named relative to the floors and
     * sorted by displayed name.
     */
    public static ObjSource<IEgressOccupiable> getRooms(final MerlinData md, String nullName) {
        return includeNull(IEgressOccupiable.class, nullName,
                (obj, bc) -> MerlinUtil.getName(md.floors, obj, bc),
                obj -> Font.PLAIN,
                () -> md.floors.flatten(IEgressOccupiable.class).stream());
    }

    public static ObjSource<Material> getMaterials(final MerlinData md, String nullName) {
        return includeNull(Material.class, nullName,
                (obj, bc) -> MerlinUtil.getName(md.materials, obj, bc),
                obj -> Font.PLAIN,
                () -> md.materials.flatten(Material.class).stream());
    }

    /**
     * Takes its objects from AvatarChooser instead of the model, and names them by their own
     * getName. The comparator calls every pair equal, so no name ordering is imposed on the list
     * AvatarChooser already sorted.
     */
    public static ObjSource<IAvatar> getAvatars(final ResourceAvatar.Type type, String nullName) {
        return ObjSource.includeNull(IAvatar.class, nullName,
                (obj, bc) -> obj.getName(),
                obj -> Font.PLAIN,
                (obj1, obj2) -> 0,
                () -> AvatarChooser.getSortedAvailableAvatars(type, false).stream(),
                false);
    }

    public static ObjSource<Tag> getTags(final MerlinData md, String nullName) {
        return includeNull(Tag.class, nullName,
                (obj, bc) -> MerlinUtil.getName(md.tags, obj, bc),
                obj -> Font.PLAIN,
                () -> md.tags.flatten(Tag.class).stream());
    }

    /**
     * When includeNoChangeProf is true, the profiles' NO_CHANGE object is pinned ahead of the
     * name-sorted profiles.
     */
    public static ObjSource<OccProfile> getProfiles(final MerlinData md, String nullName, boolean includeNoChangeProf) {
        return getSourceWithSpecialVal(md, OccProfile.class, nullName,
                includeNoChangeProf ? md.profiles.NO_CHANGE : null,
                () -> md.profiles);
    }

    /**
     * The root is fetched through getRoot each time a name or list is needed. Sorting is by the
     * name produced without the bc flag, except that specialVal always sorts first.
     */
    private static <T extends IMerlinObj> ObjSource<T> getSourceWithSpecialVal(final MerlinData md,
            final Class<T> type, String nullName, final T specialVal, final Supplier<Composite<? super T>> getRoot) {
        final ObjSource.IFormat<T> getName = (obj, bc) -> MerlinUtil.getName(getRoot.get(), obj, bc);
        final Comparator<T> sortByName = MerlinUtil.sortByName(obj -> getName.apply(obj, false));
        return ObjSource.includeNull(type, nullName,
                getName,
                obj -> Font.PLAIN,
                (obj1, obj2) -> {
                    // The identity check comes first so that specialVal compared with itself gives
                    // 0 and not -1.
                    if (obj1 == obj2) return 0;
                    // at most one is this possibly-null/possibly-missing value
                    if (obj1 == specialVal) return -1;
                    if (obj2 == specialVal) return 1;
                    return sortByName.compare(obj1, obj2);
                },
                specialVal == null ?
                        () -> getRoot.get().flatten(type).stream() :
                        () -> Stream.concat(Stream.of(specialVal), getRoot.get().flatten(type).stream()),
                true);
    }

    /**
     * Same pattern as getProfiles, with the behaviors' NO_CHANGE object as the optional sentinel.
     */
    public static ObjSource<Behavior> getBehaviors(final MerlinData md, String nullName, boolean includeNoChangeBehavior) {
        return getSourceWithSpecialVal(md, Behavior.class, nullName,
                includeNoChangeBehavior ? md.behaviors.NO_CHANGE : null,
                () -> md.behaviors);
    }

    /**
     * Like the getters below, this lists every object in one model collection, named relative to
     * that collection and sorted by displayed name. It passes null instead of nullName.
     */
    public static ObjSource<EgressAgent> getEgressAgents(final MerlinData md, String nullName) {
        return includeNull(EgressAgent.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.agents, obj, bc),
                obj -> Font.PLAIN,
                () -> md.agents.flatten(EgressAgent.class).stream());
    }

    /**
     * When includeUngrouped is true, NO_GROUP_TYPE is pinned ahead of the name-sorted group types.
     */
    public static ObjSource<OccGroupTypeObj> getGroupTypes(final MerlinData md, String nullName, boolean includeUngrouped) {
        return getSourceWithSpecialVal(md, OccGroupTypeObj.class, nullName,
                includeUngrouped ? md.occGroupTypes.NO_GROUP_TYPE : null,
                () -> md.occGroupTypes);
    }

    /**
     * Doors are searched under the floors, just as rooms are, but nullName is not forwarded.
     */
    public static ObjSource<EgressDoor> getDoors(final MerlinData md, String nullName) {
        return includeNull(EgressDoor.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.floors, obj, bc),
                obj -> Font.PLAIN,
                () -> md.floors.flatten(EgressDoor.class).stream());
    }

    public static ObjSource<Elevator> getElevators(final MerlinData md, String nullName) {
        return includeNull(Elevator.class, null,
                (obj, bc) -> MerlinUtil.getName(md.elevators, obj, bc),
                obj -> Font.PLAIN,
                () -> md.elevators.flatten(Elevator.class).stream());
    }

    public static ObjSource<OccTarget> getOccTargets(final MerlinData md, String nullName) {
        return includeNull(OccTarget.class, null,
                (obj, bc) -> MerlinUtil.getName(md.occTargets, obj, bc),
                obj -> Font.PLAIN,
                () -> md.occTargets.flatten(OccTarget.class).stream());
    }

    public static ObjSource<IGotoQueueDestination> getQueueDestinations(final MerlinData md, String nullName) {
        return includeNull(IGotoQueueDestination.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.queues, obj, bc),
                obj -> Font.PLAIN,
                () -> md.queues.flatten(IGotoQueueDestination.class).stream());
    }

    public static ObjSource<AssistedEvacTeam> getEvacTeams(final MerlinData md, String nullName) {
        return includeNull(AssistedEvacTeam.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.assistedEvacTeams, obj, bc),
                obj -> Font.PLAIN,
                () -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).stream());
    }

    public static ObjSource<Attractor> getAttractors(final MerlinData md, String nullName) {
        return includeNull(Attractor.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.attractors, obj, bc),
                obj -> Font.PLAIN,
                () -> md.attractors.flatten(Attractor.class).stream());
    }
    
    /**
     * Uses the same Attractor type as getAttractors but reads the separate attractor templates
     * collection.
     */
    public static ObjSource<Attractor> getAttractorTemplates(final MerlinData md, String nullName) {
        return includeNull(Attractor.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.attractorTemplates, obj, bc),
                obj -> Font.PLAIN,
                () -> md.attractorTemplates.flatten(Attractor.class).stream());
    }

    public static ObjSource<VehicleShape> getVehicleShapes(final MerlinData md, String nullName) {
        return includeNull(VehicleShape.class, null, // include null but don't allow null to be replaned value
                (obj, bc) -> MerlinUtil.getName(md.vehicleShapes, obj, bc),
                obj -> Font.PLAIN,
                () -> md.vehicleShapes.flatten(VehicleShape.class).stream());
    }

    /**
     * Wraps ObjSource.includeNull with an ordering by displayed name. The name is computed by
     * nonNullFormat with bc set to false, so the sort does not depend on that flag.
     */
    public static <ObjT extends IMerlinObj>
    ObjSource<ObjT> includeNull(final Class<ObjT> type, final String nullName,
            final ObjSource.IFormat<ObjT> nonNullFormat,
            final ToIntFunction<ObjT> getFontStyle,
            final Supplier<? extends Stream<? extends ObjT>> getNonNullObjs) {
        return ObjSource.includeNull(type, nullName, nonNullFormat,
                getFontStyle,
                MerlinUtil.sortByName(obj -> nonNullFormat.apply(obj, false)),
                getNonNullObjs,
                true);
    }
}
