/*
 * Supplies Merlin-specific comparison editors to the shared property comparison framework through
 * one shared factory instance. Unit-bearing types pass a supplier that looks up the unit type in
 * UnitSystem, and object references get combo boxes or set choosers fed by an ObjSrcSupplier for
 * the current MerlinData. ObjsFilter properties get their own panel, which pairs a query combo
 * with a set chooser and turns the current selection into a predicate over ObjsFilter values.
 * Events from the data reach that chooser only through the panel's update() forwarding.
 */
package merlin.data.property;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.gui.ObjSources;
import merlin.gui.SetChooser;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.ISimplePropComparisonEd;
import thunderheadeng.gui.framework.property.PropComparisonsFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.value.IVariant;

/**
 * Factory class for constructing various Merlin-specific property comparison
 * editors.
 */
public class PropComparisons extends PropComparisonsFramework<MerlinData, IMerlinObj>
{
    /**
     * Created once when the class loads; factory() hands out this instance, so every caller shares
     * it.
     */
    private static final PropComparisons s_instance = new PropComparisons();

    public static PropComparisons factory()
    {
        return s_instance;
    }

//--------------------------------------------------------------------
// Simple value types. Merlin-specific, since they have unit type dependencies

    public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, UnitDouble> unitdouble(int unitType)
    {
        // The UnitSystem lookup is wrapped in a supplier, so it runs when the framework asks for
        // the unit type rather than while the supplier is being built. The same pattern is used by
        // the point, curve, distribution and variant methods below.
        return unitdouble(() -> UnitSystem.getType(unitType, true));
    }

    public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, UnitPoint3D> unitPoint3D(int unitType)
    {
        return unitPoint3D(() -> UnitSystem.getType(unitType, true));
    }

//--------------------------------------------------------------------
// Object References

    public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, RefT>
    singleObj(ObjSrcSupplier<RefT> source)
    {
        // The combo box and the multi-chooser both draw their objects from the same source for the
        // data they are given; this overload passes null as the null option.
        return singleObj(source, (vd) -> new MerlinComboBox<>(vd, source.get(vd)), getMultiChooser(source), null);
    }

    public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, RefT>
    singleObj(ObjSrcSupplier<RefT> source, RefT nullOption)
    {
        // Same as the overload above, except that nullOption is passed through to the framework.
        return singleObj(source, (vd) -> new MerlinComboBox<>(vd, source.get(vd)), getMultiChooser(source), nullOption);
    }

    public <RefT> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, Collection<? extends RefT>>
    multiObj(ObjSrcSupplier<RefT> source)
    {
        // Collection-valued references reuse the set chooser that singleObj also passes along.
        return multiObj(source, getMultiChooser(source));
    }

    public <RefT> Function<MerlinData, ? extends IValEditor<Set<RefT>>>
    getMultiChooser(ObjSrcSupplier<RefT> source)
    {
        // Each call of the returned function builds a new chooser over the source's objects for
        // that data.
        return (vd) -> new SetChooser<>(vd, Intl.intl("Select Objects"), Intl.intl("Invalid Selection"), 1, source.get(vd));
    }

//--------------------------------------------------------------------
// Distribution Curves

    public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, IDistributedVal<UnitDouble>>
    curve(int unitType)
    {
        return curve(() -> UnitSystem.getType(unitType, true));
    }

    public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, IDistributedVal<UnitDouble>>
    distributedValue(int unitType)
    {
        return distributedValue(() -> UnitSystem.getType(unitType, true));
    }

//--------------------------------------------------------------------
// Other types

    public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, IUrn<RefT>>
    objUrn(ObjSrcSupplier<RefT> source)
    {
        // Unlike the other unit-aware methods, this one takes no unit type and always looks up the
        // fixed code shown.
        return objUrn((vd) -> new MerlinComboBox<>(vd, source.get(vd)), () -> UnitSystem.getType(10, true));
    }

    public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, IVariant<UnitDouble>>
    udVariant(int unitType)
    {
        return udVariant(() -> UnitSystem.getType(unitType, true));
    }

//--------------------------------------------------------------------
// ObjsFilter stuff

    public interface ObjSrcSupplier<RefT> extends PropComparisonsFramework.ObjSrcSupplier<MerlinData, RefT> {}

    public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, ObjsFilter<RefT>>
    objsFilter(ObjSrcSupplier<RefT> source)
    {
        // The framework's second argument is cast to MerlinData, which is used both to build the
        // chooser and to resolve the object source later.
        return (parent, obj) ->
        {
            MerlinData md = (MerlinData)obj;
            return new ObjsFilterCompare<>(md, source, new SetChooser<>(md, Intl.intl("Select Objects"),
                Intl.intl("None"), 1, source.get(md)));
        };
    }

    /**
     * Object source for floors.
     */
    public static ObjSrcSupplier<Floor> getFloorSrc(String nullName)
    {
        // nullName is passed to ObjSources, and the data is read each time the source is resolved.
        return (vd) -> ObjSources.getFloors(vd, nullName);
    }

    /**
     * Object source for rooms.
     */
    public static ObjSrcSupplier<IEgressOccupiable> getRoomSrc(String nullName)
    {
        return (vd) -> ObjSources.getRooms(vd, nullName);
    }

    public static ObjSrcSupplier<Material> getMaterialSrc(String nullName)
    {
        return (vd) -> ObjSources.getMaterials(vd, nullName);
    }

    public static ObjSrcSupplier<IAvatar> getAvatarSrc(ResourceAvatar.Type type, String nullName)
    {
        return (vc) -> ObjSources.getAvatars(type, nullName);
    }

//--------------------------------------------------------------------

    private static class ObjsFilterCompare<RefT> extends guiPanel
        implements ISimplePropComparisonEd<IMerlinObj, ObjsFilter<RefT>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * The query chosen here decides which branch getSimplePredicate takes.
         */
        protected final guiComboBox<Query> d_queryCb;
        private MerlinData d_md;
        private final ObjSrcSupplier<RefT> d_source;
        /**
         * Holds the user's selected objects; its value is read each time a returned predicate
         * runs, not copied when the predicate is built.
         */
        private final IValEditor<Set<RefT>> d_compareMulti;

        private enum Query
        {
            /**
             * EXACTLY is never run through its test field: getSimplePredicate handles it
             * separately, so reaching this lambda trips the assertion.
             */
            EXACTLY(Intl.intl("accepts exactly"),
                (filter, unused) ->
                {
                    // Should take a special path
                    assert false;
                    return false;
                }),
            /**
             * A filter in ALL mode passes ANY and ALL without checking the objects. Because
             * getSimplePredicate returns alwaysFalse for an empty selection, these streams only
             * see non-empty collections.
             */
            ANY(Intl.intl("accepts any"),
                (filter, stuff) ->
                    filter.mode == ObjsFilter.Mode.ALL || stuff.stream().anyMatch(t -> filter.test(t))),
            ALL(Intl.intl("accepts all"),
                (filter, stuff) ->
                    filter.mode == ObjsFilter.Mode.ALL || stuff.stream().allMatch(t -> filter.test(t))),
            /**
             * A filter in NONE mode passes at once; any other filter must reject every selected
             * object.
             */
            NONE(Intl.intl("accepts none"),
                (filter, stuff) ->
                    filter.mode == ObjsFilter.Mode.NONE || stuff.stream().noneMatch(t -> filter.test(t)));

            public final String desc;
            public final BiPredicate<ObjsFilter, Collection> test;

            Query(String desc, BiPredicate<ObjsFilter, Collection> test)
            {
                this.desc = desc;
                this.test = test;
            }
        }

        public ObjsFilterCompare(MerlinData md, ObjSrcSupplier<RefT> source,
            IValEditor<Set<RefT>> multiEd)
        {
            d_md = md;
            d_source = source;

            // Each combo entry is labelled with its query's desc.
            this.d_queryCb = guiUtil.newCombo(c -> new Pair<>(c.desc, null), Query.values());
            d_compareMulti = multiEd;
            // Removes the chooser from the data's observers so it gets events through update()
            // below rather than directly from the data.
            if (d_compareMulti instanceof IEventObserver obs)
                md.getEvents().removeObserver(obs);

            GridBagHelper gb = new GridBagHelper(this);
            gb.add(d_queryCb, d_compareMulti);
            gb.finalizeRows();
        }

        @Override
        public Predicate<? super ObjsFilter> getSimplePredicate()
        {
            if (d_queryCb.getSelectedItem() == Query.EXACTLY)
            {
                // Every object from the source for the current data, collected when the predicate
                // is built; objects added later are not in this set.
                Set<? extends RefT> allObjs = d_source.get(d_md).getObjs().get().collect(Collectors.toSet());
                HashSet<? extends RefT> remainderObjs = new HashSet<>(allObjs);
                // Example: source objects {A, B, C} with A selected leaves {B, C} as the objects
                // the filter must not accept.
                remainderObjs.removeAll(d_compareMulti.getValue());

                return (filter) ->
                {
                    // Continuing the example, a filter in ALL mode fails because B and C remain.
                    // Otherwise the filter must accept A and reject B and C. With an empty
                    // selection, the filter must either list no objects with rejected false, or
                    // list every source object with rejected true.
                    if (filter.mode == ObjsFilter.Mode.ALL)
                        return remainderObjs.isEmpty();
                    else if (filter.mode == ObjsFilter.Mode.NONE)
                        return d_compareMulti.getValue().isEmpty();
                    else if (d_compareMulti.getValue().isEmpty())
                        return !filter.rejected && filter.objects.isEmpty()
                            || filter.rejected && filter.objects.containsAll(allObjs);
                    else
                        return d_compareMulti.getValue().stream().allMatch(o -> filter.test(o))
                            && remainderObjs.stream().noneMatch(o -> filter.test(o));
                };
            }
            else if (d_compareMulti.getValue().isEmpty())
            {
                // With nothing selected, ANY, ALL and NONE queries match no filter.
                return Predicates.alwaysFalse();
            }
            else
            {
                // The query is fixed when the predicate is built, but the selection is read again
                // on every test.
                Query query = (Query)d_queryCb.getSelectedItem();
                return (filter) -> query.test.test(filter, d_compareMulti.getValue());
            }
        }

        @Override
        public guiPanel getUi()
        {
            return this;
        }

        @Override
        public void update(Events events)
        {
            // The chooser receives events only through this call, since the constructor removed it
            // as an observer.
            if (d_compareMulti instanceof IEventObserver obsv)
                obsv.update(events);
        }
    }
}
