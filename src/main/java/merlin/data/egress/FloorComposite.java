/*
 * Keeps the model's floors as a composite, tracks which member is active, and lazily builds a
 * vertical clipping hull for each floor. Construction, reset and removing the last member all fall
 * back to a default floor at 0 m, which becomes active when it is the sole member. Edits run
 * between pauseUpdates and resumeUpdates. Each add or remove drops the cached hulls, so the next
 * clipping lookup rebuilds them from the current floor heights and z-filters.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class FloorComposite extends Composite<Floor> {

    static final long serialVersionUID = 0x01L;

    /**
     * The definitions take invalidateClippingRegions as their hook, along with the storage and
     * properties inherited from Composite.
     */
    public static final PropertyDefs<FloorComposite> PROP_TYPES =
        PropertyDefs.defsInheritStorageAndProps(FloorComposite.class,
            FloorComposite::invalidateClippingRegions, Composite.PROP_TYPES);

    static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;

    public static final TypedProp<Floor> ACTIVE_FLOOR;

    static {
        // Reads and writes go through getActive and setActive. cloneActiveFloor returns null, so a
        // clone does not carry the source's active floor through this property. restoreActiveFloor
        // hands the stored value back unchanged.
        ACTIVE_FLOOR = TypedProps.build("FloorComposite.ACTIVE_FLOOR",
            Floor.class)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrGetter(FloorComposite::getActive, Stream.empty())
        .attrSetter(FloorComposite::setActive, null)
        .attrCloneValue(FloorComposite::cloneActiveFloor)
        .attrRestoreValue(FloorComposite::restoreActiveFloor)
        .attrFinish();
    }

    /**
     * Slack added to each clipping plane's constant, in Geometry.LENGTH_UNIT.
     */
    private static final double GEOM_TOL = 1.0e-4;

    @SkipDep
    private Floor d_activeFloor;

    /**
     * Cache keyed by Floor identity, where null means stale. The field is transient, so a
     * deserialized composite rebuilds the cache on first lookup.
     */
    @SkipDep
    private transient Map<Floor, ConvexHull> d_clippingRegions;
    
    private static final Predicate<IMerlinObj> s_filter =
        new TypeFilter<>(Floor.class);

    public FloorComposite() {
        super(Intl.intl("Floors"));
        addDefFloor();
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public FloorComposite clone() {
        return (FloorComposite) super.clone();
    }

    /**
     * The new floor becomes active only when it is the sole member, so an existing active floor is
     * kept.
     */
    private void addDefFloor() {
        final Floor floor = new Floor(
            new UnitDouble(0., SI.METER));
        pauseUpdates();
        add(floor);
        if (getMembers().size() == 1) {
            setActive(floor);
        }
        resumeUpdates();
    }

    @Override
    public Predicate<IMerlinObj> getFilter() { return s_filter; }

    @Override
    public FloorComposite newGroup(final String name) { return null; }

    @Override
    public void add(final IMerlinObj obj) {
        pauseUpdates();
        super.add(obj);
        // Another floor changes the sorted heights that the CURR_FLOOR and NEXT_FLOOR bounds
        // resolve against, so the hulls must be rebuilt.
        invalidateClippingRegions();
        resumeUpdates();
    }

    @Override
    public boolean remove(final IMerlinObj obj) {
        pauseUpdates();
        final boolean result = super.remove(obj);
        // The repair runs only after a real removal. An emptied composite gets a fresh default
        // floor, which addDefFloor activates. Otherwise, losing the active floor passes activity
        // to the first remaining member in iteration order.
        if (result) {
            if (getMembers().isEmpty()) {
                addDefFloor();
            } else if (d_activeFloor == obj) {
                setActive((Floor) getMembers().iterator().next());
            }
            invalidateClippingRegions();
        }
        resumeUpdates();
        return result;
    }

    public Floor getActive() {
        return d_activeFloor;
    }

    public void setActive(final Floor floor) {
        // Same reference means nothing changes, so no events fire.
        if (floor == d_activeFloor) return;
        pauseUpdates();
        // The old floor, the new floor and then the composite each get an ACTIVE_FLOOR event.
        // Either side may be null.
        if (d_activeFloor != null) d_activeFloor.changedEvt(ACTIVE_FLOOR);
        d_activeFloor = floor;
        if (d_activeFloor != null) d_activeFloor.changedEvt(ACTIVE_FLOOR);
        changedEvt(ACTIVE_FLOOR);
        resumeUpdates();
    }

    /**
     * Returns the first member whose working Z matches loc within 1e-6, or null when none does.
     */
    public Floor getFloor(final UnitDouble loc) {
        for (final Floor floor : getMembers(Floor.class)) {
            if (floor.getWorkingZ().epsilonEquals(loc, 1e-6)) {
                return floor;
            }
        }
        return null;
    }

    public Floor[] getSurroundingFloors(final UnitDouble loc) {
        return getSurroundingFloors(loc, 1e-6);
    }

    public Floor[] getSurroundingFloors(final UnitDouble loc, final double tol) {
        // Binary search needs the members in ascending working-Z order and at least one floor. The
        // comparator gets a floor first and loc second, and compares both in LENGTH_UNIT using
        // tol.
        final List<Floor> floors = new ArrayList<>(getMembers(Floor.class));
        assert !floors.isEmpty();
        int ix =
            Collections.binarySearch(floors, loc, new Comparator<Object>() {
                public int compare(final Object o1, final Object o2) {
                    final Floor floor = (Floor) o1;
                    final UnitDouble v = (UnitDouble) o2;
                    final double v1 =
                        floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
                    final double v2 = v.getValue(Geometry.LENGTH_UNIT);
                    return theUtil.compare(v1, v2, tol);
                }
            });
        // A miss returns -(insertion point) - 1, and -ix - 2 turns that into the index of the
        // floor just below loc. With floors at 0, 3 and 6 m, loc 4 m gives -3, so ix is 1 and the
        // pair is (3 m, 6 m). loc -1 m gives ix -1 and (null, 0 m). loc 7 m gives ix 2 and (6 m,
        // null). An exact hit keeps its index, so that floor comes back as the lower one.
        if (ix < 0) {
            ix = -ix - 2;
        }
        if (ix < 0) {
            return new Floor[] { null, floors.get(0) };
        } else if (ix == floors.size() - 1) {
            return new Floor[] { floors.get(ix), null };
        }
        return new Floor[] { floors.get(ix), floors.get(ix + 1) };
    }

    public void loadFrom(final FloorComposite nn) {
        pauseUpdates();
        // Each of nn's floors is repaired against nn, iterating over a snapshot list. Then this
        // composite's members are replaced with nn's without adding a default floor, and nn's
        // active floor and results id are taken over.
        final Collection<Floor> floors =
            new ArrayList<>(nn.getMembers(Floor.class));
        for (final Floor f : floors) {
            f.repairBrokenFloors(nn);
        }
        super.clear();
        addAll(nn.getMembers());
        setActive(nn.d_activeFloor);
        setResultsId(nn.getResultsId());
        resumeUpdates();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFrom(final Composite<Floor> obj) {
        // A non-FloorComposite fails the assertion when assertions are on; otherwise the cast
        // throws ClassCastException.
        assert obj instanceof FloorComposite;
        loadFrom((FloorComposite) obj);
    }

    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        // addDefFloor activates the new floor only if the inherited reset left no other member.
        addDefFloor();
        resumeUpdates();
    }

    private void generateClippingRegions() {
        // A non-null map is still current, since every membership change nulls it.
        if (d_clippingRegions != null) return;

        d_clippingRegions = new IdentityHashMap<>();

        final Collection<Floor> floors = getMembers(Floor.class);
        final Unit lu = Geometry.LENGTH_UNIT;
        UnitDouble[] floorLocs = null;
        // Sorted heights are needed only when some floor's z-filter uses the CURR_FLOOR or
        // NEXT_FLOOR sentinel, compared by reference. The first such floor builds the array from
        // all floors, and the loop stops there.
        for (final Floor floor : floors) {
            final UnitDouble[] zfilter = floor.getZFilter();
            if (zfilter[0] != Floor.CURR_FLOOR && zfilter[1] != Floor.NEXT_FLOOR) continue;
            final Collection<Floor> allFloors = getMembers(Floor.class);
            floorLocs = new UnitDouble[allFloors.size()];
            int ix = 0;
            for (final Floor floor1 : allFloors) {
                floorLocs[ix++] = floor1.getWorkingZ();
            }
            Arrays.sort(floorLocs);
            break;
        }

        for (final Floor floor : floors) {
            UnitDouble[] zfilter = floor.getZFilter();
            UnitDouble minz = zfilter[0];
            UnitDouble maxz = zfilter[1];
            // Sentinels are resolved from the floor's index in the sorted heights. On the lowest
            // floor CURR_FLOOR stays a sentinel, and on the top floor NEXT_FLOOR does, so that
            // side gets no plane. With floors at 0, 3 and 6 m and both sentinels set, the 3 m
            // floor gets 3 to 6 m, the 0 m floor only an upper plane at 3 m, and the 6 m floor
            // only a lower plane at 6 m.
            if (minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
                assert floorLocs != null;
                final int locix =
                    Arrays.binarySearch(floorLocs, floor.getWorkingZ());
                assert locix >= 0 && locix < floorLocs.length;
                if (minz == Floor.CURR_FLOOR && locix > 0) {
                    minz = floorLocs[locix];
                }
                if (maxz == Floor.NEXT_FLOOR && locix < floorLocs.length - 1) {
                    maxz = floorLocs[locix + 1];
                }
            }
            // Zero, one or two Z planes. A floor bounded on neither side gets a hull built from an
            // empty plane list.
            final ArrayList<Plane3d> planes = new ArrayList<>(2);
            if (minz != Floor.CURR_FLOOR) {
                planes.add(new Plane3d(0, 0, -1,
                    minz.getValue(lu) - GEOM_TOL));
            }
            if (maxz != Floor.NEXT_FLOOR) {
                planes
                    .add(new Plane3d(0, 0, 1, -maxz.getValue(lu) + GEOM_TOL));
            }
            d_clippingRegions.put(floor, new ConvexHull(planes));
        }
    }

    /**
     * Hulls come back in argument order. A floor that is not a member has no entry: the assertion
     * reports it, or its slot is null.
     */
    public ConvexHull[] getClippingRegions(final Floor... floors) {
        generateClippingRegions();
        final ConvexHull[] hulls = new ConvexHull[floors.length];
        for (int m = 0; m < floors.length; m++) {
            final Floor floor = floors[m];
            final ConvexHull ch = d_clippingRegions.get(floor);
            assert ch != null;
            hulls[m] = ch;
        }
        return hulls;
    }

    public ConvexHull getClippingRegion(final Floor floor) {
        generateClippingRegions();
        final ConvexHull ch = d_clippingRegions.get(floor);
        assert ch != null;
        return ch;
    }

    protected void invalidateClippingRegions() {
        // Dropping the map is enough, because the next lookup rebuilds every hull.
        d_clippingRegions = null;
    }

    @SuppressWarnings("unused") private static Floor restoreActiveFloor(final FloorComposite obj, final Floor val) {
        return val;
    }

    @SuppressWarnings("unused")
    private static Floor cloneActiveFloor(final FloorComposite obj,
        final Floor val) {
        return null;
    }

}
