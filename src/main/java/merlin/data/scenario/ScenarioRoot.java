package merlin.data.scenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class ScenarioRoot extends Composite<Scenario> implements IDirectDependent<MerlinData>
{
   private static final long serialVersionUID = 1L;

   public static final PropertyDefs<ScenarioRoot> LOCAL_PROPS = PropertyDefs.defsInheritStorageAndProps(ScenarioRoot.class, null, Composite.PROP_TYPES);
   static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;

   public static final DisplayProp<Scenario> ACTIVE_SCENARIO = DisplayProps.<ScenarioRoot, Scenario>build("ACTIVE_SCENARIO", Scenario.class, null, Intl.intl("Active Scenario"), Intl.intl("Specifies the active scenario"))
      .attrFormatValue(s -> s.getName())
      .attrStoreAsPlainOldData(LOCAL_PROPS)
      .<Scenario>attrSetter(ScenarioRoot::setActive, (obj, val) -> obj.d_activeScenario = val)
      .attrGetter(ScenarioRoot::getActive, Stream.empty())
      .attrCloneValue((obj, val) -> (Scenario)null)
      .attrRestoreValue((obj,val) -> val)
      .attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, Scenario.class,
            (MerlinData md, ScenarioRoot src, Scenario scenario) -> Stream.of(scenario),
            Predicates.alwaysTrue(),
            (md, src, val, old, replacement) -> {
               // The dependency only ever points at the active scenario.
               assert old == src.d_activeScenario;
                // Cloned roots do not carry the active scenario. The copy's active scenario is set
                // on restore.
                return replacement != null ? replacement : src.d_default; //<-- if the replacement is null we need to default because the dependent property must have a value in order for it to stick around
            }))
      .attrFinish();

   /**
    * Internal storage for d_default, so it is saved and restored along with the root's other
    * props.
    */
   static final TypedProp<Scenario> DEFAULT_SCENARIO = TypedProps.<Scenario>build("ScenarioRoot.DEFAULT_SCENARIO", Scenario.class)
         .attrStoreAsPlainOldData(LOCAL_PROPS)
         .attrGetter(obj -> obj.d_default, Stream.empty())
         .attrSetter((obj, val) -> obj.d_default = val, null)
         .attrCloneValue((obj, val) -> (Scenario)null)
         .attrRestoreValue((obj,val) -> val)
         .attrFinish();

   @SkipDep private Scenario d_default;
   @SkipDep private Scenario d_activeScenario;
   private transient boolean d_updateLock = false;

   private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Scenario.class);
   
   public ScenarioRoot()
   {
      super(Intl.intl("Scenarios"));
      setActive(addDefault());
   }

   /**
    * Adds no default scenario, unlike the no-argument constructor. Used for groups created by
    * newGroup.
    */
   public ScenarioRoot(String name)
   {
      super(name);
   }

   public boolean getScenariosSupported()
   {
      return false;
   }

   /**
    * While a non-default scenario is active the object holds that scenario's values, so a default
    * value stored in d_default takes precedence. Otherwise the object's own value is the default,
    * and an empty value reports unsupported.
    */
   public <ObjT extends IMerlinObj, ValT> PropValue<ValT> getDefaultScenarioValue(ObjT obj, IDisplayProp<ValT> prop)
   {
      if( !d_activeScenario.isDefault() )
      {
         PropValue<ValT> val = d_default.getObjValue(obj, prop);
         if( val.isSupported() )
            return val;
      }
      PropValue<ValT> optVal = obj.getWithDetails(prop.asProp());
      if( optVal.isEmpty() )
         return PropValue.unsupported();
      return optVal;
   }

   public record ScenarioValue<ValT>(boolean customized, ValT value)
   {}

   /**
    * customized is true for the default scenario and for props the scenario overrides. For props
    * it does not override, the value comes from the default scenario with customized false.
    */
   public <ObjT extends IMerlinObj, ValT> PropValue<ScenarioValue<ValT>> getScenarioValue(Scenario scenario, ObjT obj, IDisplayProp<ValT> prop)
   {
      if( scenario.isDefault() )
      {
         PropValue<ValT> val = getDefaultScenarioValue(obj, prop);
         if( !val.isSupported() )
            return PropValue.unsupported();
         return PropValue.of(new ScenarioValue<>(true, val.get()));
      }
      else if( !scenario.isOverridden(obj, prop) )
      {
         PropValue<ScenarioValue<ValT>> defVal = getScenarioValue(getDefault(), obj, prop);
         return defVal.isSupported() ? PropValue.of(new ScenarioValue<>(false, defVal.get().value)) : PropValue.unsupported();
      }
      else
      {
         PropValue<ValT> val = scenario.getObjValue(obj, prop);
         return val.isSupported() ? PropValue.of(new ScenarioValue<>(true, val.get())) : PropValue.unsupported();
      }
   }

   /**
    * When the active scenario overrides prop, the object is showing the override, so the default
    * value must go into d_default instead of onto the object.
    */
   public <ObjT extends IMerlinObj, ValT> void setDefaultScenarioValue(ObjT obj, IDisplayProp<ValT> prop, ValT value)
   {
      if( !d_activeScenario.isDefault() && d_activeScenario.isOverridden(obj, prop) )
         d_default.setObjValue(obj, prop, value);
      else
         obj.set(prop.asProp(), value); //<-- if we're in default mode we get down this path and it sets the data; ScenarioRoot is then notified about the change and updates the current scenario to match, so there is a single pathway for the property to be stored
   }

   public <ObjT extends IMerlinObj, ValT> boolean setScenarioValue(Scenario scenario, ObjT obj, IDisplayProp<ValT> prop, ValT value)
   {
      if( !scenario.isDefault() && !scenario.isOverridden(obj, prop) )
         return false; //nothing to do; the scenario is not overriding the value so all work will naturally end up in the default value

      if( scenario.isDefault() )
      {
         setDefaultScenarioValue(obj, prop, value);
         //^-- do default scenario in order to get notifyObjModified called to get the current scenario updated
      }
      else
         scenario.setObjValue(obj, prop, value);
      return true;
   }

   public void setActive(Scenario scenario)
   {
      if( d_activeScenario == scenario )
         return;

      //determine which custom values of d_activeScenario and scenario are shared; for shared values they are
      //matched to the value stored in the default scenario. In this case:
      // * if we are moving TO default: set shared values in default to the values in d_activeScenario
      // * if we are moving FROM default: set shared values in d_activeScenario to the values in default

      pauseUpdates(); //<-- pause updates so the rest of the system doesn't react to the intermediate states below

      assert !d_updateLock;
      d_updateLock = true;
      try
      {
         // The switch is non-reentrant: d_updateLock makes notifyObjModified ignore every obj.set
         // below, so intermediate object values are never copied back into a scenario's stored
         // overrides.
         d_activeScenario = scenario;

         // Fired while updates are paused, so listeners see the new active scenario only once
         // resumeUpdates runs in the finally block.
         changedEvt(ACTIVE_SCENARIO);

         if( scenario.isDefault() )
         {
            //apply all custom values stored in the default scenario to the objects
            for( IMerlinObj obj : scenario.getCustomizedObjects() )
               scenario.streamCustomVals(obj).forEach(entry -> obj.set(entry.prop().asProp(), entry.val()));
            // Every stored value now lives on the objects themselves, so in default mode the
            // default scenario stores nothing.
            scenario.clearAllObjValues(); //<-- now clear all values since we're in default scenario and they're just duplicated
         }
         else
         {
            //an object value to be stored in the default scenario
            record ObjPropVal(IMerlinObj obj, IDisplayProp prop, Object val) {}

            //find values that are custom in the active scenario but not in default and defined in the actual object;
            //move the values to a temporary collection
            var moveToDefault = new ArrayList<ObjPropVal>();
            // Must run before any obj.set below: it snapshots the object's current values for
            // props the new scenario customizes but d_default lacks, so d_default can keep them
            // once the object shows the scenario's values.
            for( IMerlinObj obj : scenario.getCustomizedObjects() )
            {
               scenario.streamCustomVals(obj).forEach(entry -> {
                  IDisplayProp prop2=  entry.prop();
                  if( !d_default.isObjValueDefined(obj,prop2) )
                  {
                     var objVal = obj.getWithDetails(prop2.asProp());
                     if( objVal.isPresent() )
                     {
                        Object toStore = objVal.get();
                        moveToDefault.add(new ObjPropVal(obj, prop2, toStore));
                     }
                  }
               });
            }

            //find custom values that are custom in default but not active scenario; take the default scenario value and add to the object (leaving both scenarios the same value)
            //this must be done after identifying values to be moved to d_default (otherwise one will overwrite the other)
            List<Pair<IMerlinObj, IDisplayProp<?>>>clearFromDefault = new ArrayList<>();
            // Values customized only in d_default are written back onto the object so both
            // scenarios share them. Removal is collected and done afterwards so d_default's values
            // are not cleared while they are still being streamed.
            for( IMerlinObj obj : d_default.getCustomizedObjects() )
            {
               d_default.streamCustomVals(obj).forEach(entry -> {

                  IDisplayProp prop2=  entry.prop();
                  if( !scenario.isObjValueDefined(obj, prop2) )
                  {
                     obj.set(prop2.asProp(), entry.val());
                     clearFromDefault.add(new Pair<>(obj, prop2));
                  }
               });
            }
            clearFromDefault.stream().forEach(p -> {
               d_default.clearObjValue(p.v1, p.v2);
            });

            //take all temporarily stored values from d_activeScenario and copy them into d_default
            moveToDefault.forEach( v -> {
               d_default.setObjValue(v.obj, v.prop, v.val);
            });

            //applies values from the scenario to the objects
            for( IMerlinObj obj : scenario.getCustomizedObjects() )
            {
               scenario.streamCustomVals(obj).forEach(entry -> {
                  IDisplayProp prop2=  entry.prop();
                  obj.set(prop2.asProp(), entry.val());
               });
            }
         }
      }
      finally
      {
         d_updateLock = false;
         resumeUpdates();
      }
   }

   public Scenario getActive()
   {
      return d_activeScenario;
   }

   public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
   {
      return LOCAL_PROPS;
   }

   /**
    * Only acts while a non-default scenario is active and overrides obj. It copies the object's
    * new value into that scenario, so edits made on the object go to the active scenario's
    * override.
    */
   public void notifyObjModified(IMerlinObj obj, Object[] changes)
   {
      if( d_updateLock || d_activeScenario.isDefault() ) //<-- when in default we always get direct updates to the objects
         return;
      if( !d_activeScenario.isOverridden(obj) )
         return;

      BiConsumer<IDisplayProp<?>, Boolean> updateProp = (overrideProp, expectPresent) -> {
         var objVal = obj.getWithDetails(overrideProp.asProp());
         Object toStore; //^-- toStore is the value that we'll set after determining if we store the property value found on the object or the default value for that property
         if( objVal.isPresent() )
         {
            //value exists on this object: override scenario property with the object property
            toStore = objVal.get();
         }
         else
         {
            assert !expectPresent : String.format("The property, %s, was customized in scenario %s, but isn't supported by %s.", overrideProp.asProp().key, d_activeScenario.getName(), obj.getClass().getSimpleName());
            //use the prop's default value since the object doesn't supply one
            toStore = overrideProp.asProp().defVal;
         }
         d_activeScenario.setObjValue(obj, (IDisplayProp)overrideProp, toStore);
      };

      // An empty change list or EVT_GENERAL gives no specific property, so every overridden prop
      // is refreshed. A missing value is then allowed and falls back to defVal.
      boolean isGenericChange = changes.length == 0 || Stream.of(changes).anyMatch(c -> c == EventChannel.EVT_GENERAL);
      if( isGenericChange )
      {
         //do everything (lots of work)
         d_activeScenario.streamCustomProps(obj).toList().forEach(prop -> updateProp.accept(prop,false));
      }
      else
         Stream.of(changes).map(ScenarioUtil::asScenarioProp).filter(sprop -> sprop.isPresent()).map(sprop -> sprop.get()).filter(sprop -> d_activeScenario.isOverridden(obj, sprop)).forEach(prop -> updateProp.accept(prop, true));

   }

   public Stream<? extends IDisplayProp<?>> streamActiveOverrides(IMerlinObj obj)
   {
      return d_activeScenario.streamCustomProps(obj);
   }

   public boolean anyOverriden(Collection<? extends IDomainObject> objs)
   {
      var scenarios = flatten(Scenario.class);
      var flattenedObjs = MerlinUtil.flatten(objs, IMerlinObj.class);
      // The default scenario is ignored because it stores no overrides of its own.
      return scenarios.stream().filter(scenario -> !scenario.isDefault()).anyMatch(scenario -> flattenedObjs.stream().anyMatch(scenario::isOverridden));
   }

   /**
    * Returns false and changes nothing while the default scenario is active.
    */
   public boolean setOverrides(MerlinData md, IMerlinObj obj, Collection<? extends IDisplayProp<?>> overrides)
   {
      if( d_activeScenario.isDefault() )
         return false;
      else
         setOverrides(md, obj, Map.of(d_activeScenario, overrides));
      return true;
   }

   /**
    * Default scenarios in the map are skipped. All scenario edits go through one undoable
    * ApplyScenarioOverrides entry.
    */
   public void setOverrides(MerlinData md, IMerlinObj obj, Map<Scenario, ? extends Collection<? extends IDisplayProp<?>>> scenarioOverrides)
   {
      assert scenarioOverrides.values().stream().flatMap(Collection::stream).noneMatch(prop -> prop instanceof CompositeProp); //composite props not allowed because they are dangerous to use for restoring state when duplicates could occur

      pauseUpdates();

      assert !d_updateLock;
      d_updateLock = true;
      try
      {
         var scenarioChanges = new ArrayList<ScenarioChange>();
         var newObjVals = new ArrayList<Pair<IDisplayProp<?>, Object>>();

         for( var scenarioEntry : scenarioOverrides.entrySet() )
         {
            var scenario = scenarioEntry.getKey();
            if( scenario.isDefault() )
               continue;

            //remove scenario changes for overridden props which are no longer specified
            var overrides = scenarioEntry.getValue();
            scenario.streamCustomProps(obj).forEach( prop-> {
               if( overrides.contains(prop) )
                  return;

               scenarioChanges.add(new ScenarioChange(scenario, prop, PropValue.unsupported()));

               // Only the active scenario's values are on the object. If d_default stores nothing
               // for prop, the object keeps its current value.
               if( d_activeScenario == scenario )
               {
                  var defVal = d_default.getObjValue(obj, prop);
                  if( defVal.isSupported() )
                  {
                     //revert the object value to whatever exists in the default scenario
                     newObjVals.add(new Pair<>(prop, defVal.get()));
                     scenarioChanges.add(new ScenarioChange(d_default, prop, PropValue.unsupported())); //<-- side effect: ensure the default scenario is clean of this value once we move back to it
                  }
               }
            });

            //add scenario changes for newly overridden props; snapshot the object's current value and use that as the initial value for the newly overridden property
            for( IDisplayProp<?> overrideProp : overrides )
            {
               if( scenario.isObjValueDefined(obj, overrideProp) )
                  continue;

               // The new override starts from the object's current value, or the prop's defVal
               // when the object has none.
               var objVal = obj.getWithDetails(overrideProp.asProp());
               var newVal = PropValue.of(objVal.map(val -> (Object)val).orElse(overrideProp.asProp().defVal));

               scenarioChanges.add(new ScenarioChange(scenario, overrideProp, newVal));

               // The object keeps showing newVal, so d_default gets the same value to restore when
               // switching back to default.
               if( d_activeScenario == scenario )
               {
                  //carry over new overrides directly to default value
                  scenarioChanges.add(new ScenarioChange(d_default, overrideProp, newVal));
               }
            }
         }

         if( !scenarioChanges.isEmpty() )
         {
            Undo.insertEntry(md, new ApplyScenarioOverrides(obj, scenarioChanges).perform());
         }

         if( !newObjVals.isEmpty() )
         {
            //values that are no longer overridden in the active scenario are reverted on the object; record the change so undo restores it

            List<? extends TypedProp<?>> toRestore = theUtil.map(newObjVals, p -> p.v1.asProp());
            // Inserted before the values change so undo restores the object's prior values.
            Undo.insertUndoEntry_propRestore(md, obj, toRestore);

            //process actual restore
            newObjVals.stream().forEach(pair -> obj.set((TypedProp)pair.v1.asProp(), pair.v2));
         }
      }
      finally
      {
         d_updateLock = false;
         resumeUpdates();
      }
   }

   public Scenario getDefault()
   {
      return d_default;
   }

   private Scenario addDefault()
   {
      var def = new Scenario();
      add(def);
      // checkForAdd registers a default scenario as soon as it is added.
      assert d_default == def; //<-- field will have been set at this spot in execution by add(...)
      return def;
   }

   public void clear()
   {
      pauseUpdates();
      // Until reset or restore, both fields stay null, and methods that read d_activeScenario
      // would throw.
      d_default = null;
      d_activeScenario = null;
      super.clear();
      changedEvt();
      resumeUpdates();
   }

   @Override
   public boolean canRemove(IMerlinObj obj)
   {
      // The active scenario can only be replaced through the dependency on ACTIVE_SCENARIO, never
      // removed directly.
      return obj != d_activeScenario;
   }

   public boolean remove(IMerlinObj obj)
   {
      assert obj != d_activeScenario : "The active scenario must not be removed without using the dependency system.";
      if( obj instanceof Scenario scenario && scenario.isDefault() )
      {
         // Only the registered default may be removed. Removing it leaves the root with no
         // default.
         if( scenario != d_default )
         {
            assert false : "Trying to remove a default scenario that is not currently the registered default.";
            return false;
         }
         d_default = null;
      }
      return super.remove(obj);
   }

   @Override
   public void add(IMerlinObj obj)
   {
      checkForAdd(obj);
      super.add(obj);
   }

   /**
    * Every insert path checks each scenario, so a default scenario added by insert is registered
    * too.
    */
   @Override
   public void insert(Scenario[] objs, int[] insertPositions)
   {
      Stream.of(objs).forEach(this::checkForAdd);
      super.insert(objs, insertPositions);
   }

   @Override
   public void insert(Collection<? extends IMerlinObj> objs, int insertPos)
   {
      objs.forEach(this::checkForAdd);
      super.insert(objs, insertPos);
   }

   private void checkForAdd(IMerlinObj obj)
   {
      // At most one default scenario per root. Adding the registered one again is allowed.
      if( obj instanceof Scenario scenario && scenario.isDefault() )
      {
         assert d_default == null || d_default == scenario : "Trying to add a default scenario when there is already one defined.";
         d_default = scenario;
      }
   }

   @Override
   protected void restoreFromLoad(Composite<Scenario> restoreObj)
   {
      assert restoreObj instanceof ScenarioRoot;
      if( restoreObj instanceof ScenarioRoot root )
      {
         pauseUpdates();
         d_activeScenario = null; //<-- don't break any references we are trying to set below
         super.restoreFrom(restoreObj);
         // Fields are copied directly, without setActive, so no values move between objects and
         // d_default.
         d_default = root.d_default;
         d_activeScenario = root.d_activeScenario;
         changedEvt(ACTIVE_SCENARIO); //<-- force the update so the current scenario gets applied
         resumeUpdates();
      }
   }

   @Override
   public Predicate<IMerlinObj> getFilter()
   {
      return s_filter;
   }

   @Override
   public boolean canAddGroup()
   {
      return false;
   }

   @Override
   public Composite<?> newGroup(String name)
   {
      return new ScenarioRoot(name);
   }

   @Override
   public String getNewGroupName()
   {
      return Intl.intl("Scenario Group");
   }

   @Override
   public void reset()
   {
      pauseUpdates();
      super.reset();
      // addDefault returns a new scenario, so setActive never takes the early return here.
      setActive(addDefault()); //<-- force re-default
      resumeUpdates();
   }

   public boolean purgeLegacyPropReferences(final MerlinData md, final Collection<? extends IMerlinObj> objs, IDisplayProp<?> prop)
   {
      boolean modelChanged=false;
      // Walks every scenario in md.scenarios, the default included. |= keeps the result true once
      // any clear reports a change.
      for( var scenario : md.scenarios.flatten(Scenario.class) )
      {
         for( var obj : objs )
         {
            modelChanged |= scenario.clearObjValue(obj,prop);
         }
      }
      return modelChanged;
   }

   private record ScenarioChange(Scenario scenario, IDisplayProp<?> prop, PropValue<?> val)
   {}

   private record ApplyScenarioOverrides(IMerlinObj obj, List<ScenarioChange> scenarioChanges) implements UndoFramework.UndoOp
   {
      public boolean isMajor()
      {
         return true;
      }

      @Override
      public UndoFramework.UndoOp perform()
      {
         // The prior values must be read before applying, since the returned op is the inverse
         // that undo performs.
         var restoreChanges = scenarioChanges.stream().map(change -> {
            var restoreVal = change.scenario.getObjValue(obj, change.prop);
            return new ScenarioChange(change.scenario, change.prop, (PropValue)restoreVal);
         }).toList();

         for( var scenarioChange : scenarioChanges )
         {
            // An unsupported value means clear the override rather than store a value.
            if( !scenarioChange.val.isSupported() )
               scenarioChange.scenario.clearObjValue(obj, scenarioChange.prop);
            else
               scenarioChange.scenario.setObjValue(obj, (IDisplayProp)scenarioChange.prop, scenarioChange.val.get());
         }

         return new ApplyScenarioOverrides(obj, restoreChanges);
      }
   }
}
