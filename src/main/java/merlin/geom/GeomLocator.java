/*
 * Indexes displayable geometry for box searches. Objects with finite bounds go into an RTree,
 * while objects with null or infinite bounds go into a set that every search reports as
 * intersecting. Searches skip objects that MerlinData reports as invisible, or whose ENABLED
 * property is false, unless the option flags include them. update is a remove followed by an add,
 * so an object is re-indexed with whatever its bounds are at that moment.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;

/**
 * This class maintains an RTree that allows searching of all the geometry in the model.
 * Geometry without finite bounds is kept in a separate set.
 */
public class GeomLocator {

    /**
     * Option bits combine with bitwise OR; for example, INCLUDE_INVISIBLE | INCLUDE_DISABLED = 3
     * turns off both filters.
     */
    public static final int INCLUDE_INVISIBLE = 1;
    public static final int INCLUDE_DISABLED = 2;
    /**
     * Skips the RTree search only; the infinite set is still reported.
     */
    public static final int EXCLUDE_FINITE = 4;

    private final MerlinData d_data;

    private final RTree<IDisplayableGeomSrc> d_finite;

    private final Set<IDisplayableGeomSrc> d_infinite;

    public GeomLocator(MerlinData data) {

        d_data = data;

        d_finite = new RTree<>(2, 16);

        d_infinite = new LinkedIdentityHashSet<>();
    }

    public AABox getBounds() {

        // Covers only the finite geometry in the tree.
        return d_finite.getBoundingBox();
    }

    public AABox getBounds(Object obj) {

        // Returns null for objects that are not displayable geometry or that sit in the infinite
        // set; otherwise it returns the bounds the tree reports.
        return obj instanceof IDisplayableGeomSrc && !d_infinite.contains(obj) ?

                (AABox) d_finite.getBounds((IDisplayableGeomSrc) obj) : null;
    }

    public void pauseCondensing() {

        d_finite.pauseCondensing();
    }

    public void resumeCondensing() {

        d_finite.resumeCondensing();
    }

    public void add(IDisplayableGeomSrc geom) {

        // Bounds are read once at insertion, so an object whose bounds change must go through
        // update to be found in its new place.
        AABox bounds = geom.getBounds();

        if (bounds == null || bounds.isInfinite()) {

            d_infinite.add(geom);

            return;
        }

        d_finite.insert(bounds, geom);
    }

    public void add(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        for (IDisplayableGeomSrc snapper : searchGeom) {
            add(snapper);
        }
    }

    public boolean remove(IDisplayableGeomSrc geom) {

        // Condensing is paused around the removal. The infinite set is tried first and the tree
        // only if the object was not there, so the result is true when either held it.
        pauseCondensing();


        boolean result = true;

        if (!d_infinite.remove(geom))

            result = d_finite.remove(geom);

        resumeCondensing();

        return result;
    }

    public boolean remove(Collection<? extends IDisplayableGeomSrc> searchGeom) {

        pauseCondensing();

        // Uses &= rather than && so every element is still removed after a failure; the result is
        // false if any removal failed.
        boolean result = true;

        for (IDisplayableGeomSrc snapper : searchGeom) {

            result &= remove(snapper);
        }

        resumeCondensing();

        return result;
    }

    public void update(IDisplayableGeomSrc geom) {

        // The remove result is ignored, so updating an object never added simply adds it, which is
        // how the dirty-set flushes insert new objects.
        remove(geom);

        add(geom);
    }

    public void find(
            ITest<AABox> test,
            IResult<? super IDisplayableGeomSrc> result,
            int options) {

        // The test only narrows the tree search, and infinite objects are reported regardless of
        // it.
        if ((options & EXCLUDE_FINITE) == 0)

            find(test, result, d_finite, options);

        find(
                result,
                d_infinite,
                options);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(
            ITest<AABox> test,
            Class<T> type,
            int options
    ) {

        return find(test, type, Predicates.alwaysTrue(), options);
    }

    public <T extends IDisplayableGeomSrc> void find(
            ITest<AABox> test,
            Class<T> type,
            int options,
            Consumer<T> result
    ) {

        find(test, type, Predicates.alwaysTrue(), options, result);

    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test,
                                                              Class<T> type,
                                                              Predicate<T> filter,
                                                              int options) {

        List<T> result = new ArrayList<>();

        find(test, type, filter, options, result::add);

        return result;

    }

    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test,
                                                     Class<T> type,
                                                     Predicate<T> filter,
                                                     int options,
                                                     Consumer<T> result
    ) {

        find(
                test, (obj, ctmt) -> {
                    // Objects of another type, or rejected by the filter, are dropped before
                    // reaching the consumer.
                    if (type.isInstance(obj) && filter.test(type.cast(obj)))
                        result.accept(type.cast(obj));
                },
                options
        );
    }

    /**
     * Searches the finite geometry with the given test, skipping invisible or
     * disabled objects unless the options include them.
     *
     * @param test
     * @param result
     * @param finiteGeom
     * @param options
     */
    private void find(
            ITest<AABox> test,
            IResult<? super IDisplayableGeomSrc> result,
            RTree<IDisplayableGeomSrc> finiteGeom,
            int options) {

        IResult<? super IDisplayableGeomSrc> res = result;

        // The wrapper is added only when at least one filter is active; with both include flags
        // set, marks go straight to the caller's result.
        if ((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0) {

            res = new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc obj, Containment ctmt) {

                    if ((options & INCLUDE_INVISIBLE) == 0 && !isVisible(obj))

                        return;

                    if ((options & INCLUDE_DISABLED) == 0 && !isEnabled(obj))

                        return;

                    result.mark(obj, ctmt);
                }
            };

        }

        finiteGeom.find(test, res);
    }

    /**
     * Marks every infinite geometry object as intersecting, skipping invisible
     * or disabled objects unless the options include them.
     *
     * @param result
     * @param infiniteGeom
     * @param options
     */
    private void find(
            IResult<? super IDisplayableGeomSrc> result,
            Set<IDisplayableGeomSrc> infiniteGeom,
            int options) {

        for (IDisplayableGeomSrc geom : infiniteGeom) {

            if (((options & INCLUDE_INVISIBLE) == 0 && !isVisible(geom)) ||
                    ((options & INCLUDE_DISABLED) == 0 && !isEnabled(geom))) {

                continue;
            }

            result.mark(geom, Containment.INTERSECTS);
        }
    }

    private boolean isVisible(IDisplayableGeomSrc geom) {

        return d_data.isVisible(geom);


    }

    protected boolean isEnabled(IDisplayableGeomSrc obj) {



        // Objects that are not IMerlinObj, or have no ENABLED value, count as enabled.
        if (obj instanceof IMerlinObj) {

            IMerlinObj merlinObj = (IMerlinObj)obj;

            PropValue<Boolean> enabled = merlinObj.getWithDetails(MerlinData.ENABLED);

            return enabled.asOption().orElse(true);

        }

        return true;

    }

    /**
     * Clears the finite geometry tree.
     */
    public void reset() {

        // Only the tree is cleared; objects in the infinite set are kept.
        d_finite.clear();

    }
}
