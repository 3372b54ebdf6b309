/*
 * Builds Merlin-typed property definitions on top of PropertyDefsFramework. The static factories
 * create either root definitions with their own storage, or definitions that inherit properties
 * (and optionally storage) from one or more parents, filtered by a predicate. Every instance
 * shares one static Callback, which routes value reads and writes to IMerlinObj and undo
 * operations to Undo. The Callback also checks scenario-marked properties as they are added.
 * getScenarioProps returns the scenario-marked properties, narrowed to display properties.
 */
package merlin.data.property;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class PropertyDefs<ObjT extends IMerlinObj>
    extends PropertyDefsFramework<MerlinData, ObjT>
{
    private static final Logger LOGGER = Logger.getLogger(PropertyDefs.class.getSimpleName());
    /**
     * Shared by every PropertyDefs instance, so the duplicate-name tracking in Callback covers all
     * definitions created in the process, not just one object type.
     */
    private static final Callback CALLBACK = new Callback();

//----------------------------------------
// Constructors

    public enum ScenarioProps
    {
        /**
         * Each constant selects which scenario-marked properties getScenarioProps returns, by
         * passing its Marked filter to getMarkedProps.
         */
        ALL(Marked.ALL),
        DISPLAY(Marked.NON_WRAPPED),
        STORAGE(Marked.NON_WRAPPING);

        public final Marked markedFilter;

        ScenarioProps(Marked markedFilter)
        {
            this.markedFilter = markedFilter;
        }
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsRoot(Class<ObjT> objType, IStorage<? super ObjT> storage)
    {
        return new PropertyDefs<>(objType, storage);
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritStorageAndProps(Class<ObjT> objType,
        Consumer<ObjT> initLocalStorage, PropertyDefs<? super ObjT> inherited)
    {
        // The always-true filter inherits every property of the parent.
        return defsInheritStorageAndProps(objType, initLocalStorage, inherited, Predicates.alwaysTrue());
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritStorageAndProps(Class<ObjT> objType,
        Consumer<ObjT> initLocalStorage, PropertyDefs<? super ObjT> inherited,
        Predicate<? super TypedProp<?>> inheritedPropFilter)
    {
        return new PropertyDefs<>(objType, initLocalStorage, inherited, inheritedPropFilter);
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnly(Class<ObjT> objType,
        IStorage<? super ObjT> storage, PropertyDefs<? super ObjT> inherited)
    {
        // The always-true filter inherits every parent property; storage still comes only from the
        // storage argument.
        return defsInheritPropsOnly(objType, storage, inherited, Predicates.alwaysTrue());
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnly(Class<ObjT> objType,
        IStorage<? super ObjT> storage, PropertyDefs<? super ObjT> inherited,
        Predicate<? super TypedProp<?>> inheritedFilter)
    {
        // List.of rejects a null element, so a null parent fails here with a NullPointerException.
        return defsInheritPropsOnlyMultiple(objType, storage, List.of(inherited), inheritedFilter);
    }

    public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnlyMultiple(Class<ObjT> objType,
        IStorage<? super ObjT> storage, Collection<PropertyDefs<? super ObjT>> inherited,
        Predicate<? super TypedProp<?>> inheritedFilter)
    {
        return new PropertyDefs<>(objType, storage, inherited, inheritedFilter);
    }

    private PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage)
    {
        // The raw casts let these wildcard-typed arguments fit the framework constructor's
        // parameter types, so the compiler does not check that storage and parents match ObjT.
        super(CALLBACK, objType, (IStorage)storage);
    }

    private PropertyDefs(Class<ObjT> objType, Consumer<ObjT> initLocalStorage,
        PropertyDefs<? super ObjT> inherited, Predicate<? super TypedProp<?>> inheritedFilter)
    {
        super(CALLBACK, objType, initLocalStorage, (PropertyDefsFramework)inherited, (Predicate)inheritedFilter);
    }

    private PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage,
        Collection<? extends PropertyDefs<? super ObjT>> inherited, Predicate<? super TypedProp<?>> inheritedFilter)
    {
        super(CALLBACK, objType, (IStorage)storage, (Collection)inherited, (Predicate)inheritedFilter);
    }

//----------------------------------------

    @Override
    public <ValT> PropertyDefs<ObjT> attrDefaults(Class<ValT> valType,
        Consumer<? super DefaultAttributes> modify)
    {
        // Returns this as PropertyDefs so chained calls keep the Merlin subtype.
        super.attrDefaults(valType, modify);
        return this;
    }

    // Whether the given property is defined by these defs
    public boolean contains(TypedProp<?> prop)
    {
        return has(prop);
    }

    public SequencedSet<IDisplayProp<?>> getScenarioProps(ScenarioProps filter)
    {
        Class<IDisplayProp<?>> dpClazz = theUtil.makeGeneric(IDisplayProp.class);
        // Collects the properties carrying the scenario marker that pass this constant's Marked
        // filter, keeping their order in a SequencedSet.
        SequencedSet<TypedProp<?>> marked = getMarkedProps(MerlinData.SCENARIO_MARKER, filter.markedFilter);
        return theUtil.<TypedProp<?>, IDisplayProp<?>>filter(marked, dpClazz);
    }

// Pull up for visibility

    @Override
    public <T, PropT extends TypedProp<T>> boolean isSetSupported(PropT prop)
    {
        return super.isSetSupported(prop);
    }

    @Override
    public <T, PropT extends TypedProp<T>> ICloneValue<ObjT, T> getAttrCloneValue(PropT prop)
    {
        return super.getAttrCloneValue(prop);
    }

//----------------------------------------
// ICallback

    private static class Callback implements ICallback<MerlinData, IMerlinObj>
    {
        public Class<IMerlinObj> getObjType()
        {
            return IMerlinObj.class;
        }

        @Override
        public UndoFramework.UndoOp getUndoRestoreProp(MerlinData md, IMerlinObj obj, Collection<? extends TypedProp<?>> props)
        {
            return Undo.getRestorePropOp(obj, props);
        }

        @Override
        public UndoFramework.UndoOp getUndoRestoreAll(MerlinData md, IMerlinObj obj)
        {
            return Undo.getRestoreAllOp(md, obj);
        }

        @Override
        public <T> T getObjValue(IMerlinObj obj, TypedProp<T> prop)
        {
            return obj.get(prop);
        }

        @Override
        public <T> void setObjValue(IMerlinObj obj, TypedProp<T> prop, T value)
        {
            obj.set(prop, value);
        }

        /**
         * Maps each scenario display name to the most recently added property with that name.
         */
        private final Map<String, TypedProp<?>> d_scenarioPropNames = new HashMap<>();
        /**
         * Each unordered pair is stored once, so a clash between the same two properties is logged
         * once, whichever of them is added first.
         */
        private final HashSet<UnorderedPair<TypedProp<?>, TypedProp<?>>> d_warnedDuplicateScenarioNames = new HashSet<>();
        public void propAdded(PropertyDefsFramework<MerlinData, ? extends IMerlinObj> props, TypedProp<?> prop)
        {
            // Failures other than assertion errors are logged and do not propagate out of
            // propAdded, while assertion errors are rethrown.
            try
            {
                Set<Object> markers = props.getMarkers(prop);
                if (markers.contains(MerlinData.SCENARIO_MARKER))
                {
                    // Warn when the same scenario property name is bound to multiple keys
                    if (prop instanceof IDisplayProp<?> dp)
                    {
                        // Names are only tracked in development mode, so outside it no duplicate
                        // warnings are produced.
                        if (MerlinApp.isDev())
                        {
                            // For example, if A and then B are added with display name "Speed",
                            // put returns A and the pair {A, B} is logged. If A is then added
                            // again, put returns B, but the pair {B, A} is equal to {A, B}, so
                            // there is no second warning. Adding the same property twice in a row
                            // returns itself and is skipped.
                            TypedProp<?> prevProp = d_scenarioPropNames.put(dp.getDisplayName(), prop);
                            if (prevProp != null && prevProp != prop && d_warnedDuplicateScenarioNames.add(new UnorderedPair<>(prevProp, prop)))
                                LOGGER.log(Level.WARNING, () -> String.format("Property name %1$s is associated with both %2$s and %3$s.", dp.getDisplayName(), prevProp.key, prop.key));
                        }
                    }
                    else assert false : String.format("%s: Scenario property <%s> constructed as wrong type. Expected=%s, Found=%s",
                        props, prop.key, IDisplayProp.class.getName(), prop.getClass().getName());
                }
            }
            catch (AssertionError e) { throw e; }
            catch (Throwable t)
            {
                TeciLogging.log(LOGGER, t);
            }
        }
    }
}
