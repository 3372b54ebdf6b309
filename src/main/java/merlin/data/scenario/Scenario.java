/*
 * A named scenario that stores per-object overrides of display-property values, keyed first by
 * object identity and then by property key. The PROPS definitions below connect its fields to the
 * property framework, and each setter fires a change event only when the value actually changes.
 * OBJ_VALUES declares every overridden object as a DLink.WEAK reference: when that object is
 * replaced, its overrides are dropped, and an undo entry can restore them. takeDepSnapshot
 * re-registers the dependencies of each overridden value so that replacing a reference rewrites
 * the scenario's copy instead of the object's. readObject migrates streams older than VER_0177 by
 * renaming a legacy key and reordering blockage overrides.
 */
package merlin.data.scenario;

import java.awt.Color;
import java.io.IOException;
import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class Scenario extends NamedMerlinObj implements ICyclicSurrogate, IDirectDependent<MerlinData> {
   private static final long serialVersionUID = 1L;

   /**
    * Only inherits NamedMerlinObj.PROPS; each attrStoreAs... call below registers one more
    * property into it.
    */
   public static final PropertyDefs<Scenario> PROPS =
      PropertyDefs.defsInheritPropsOnly(Scenario.class, PropertyDefs.legacy(null), NamedMerlinObj.PROPS);

   public static final String DEFAULT_NAME = Intl.intl("Default");

   public static final int BAR_HEIGHT = 16;
   public static final int BAR_WIDTH = 4;

   /**
    * The setter returns early when the flag is unchanged, so no event fires. attrCloneValue yields
    * false, so a clone is never the default scenario, even a clone of the default one.
    */
   static final TypedProp<Boolean> IS_DEFAULT = TypedProps.<Boolean>build("Scenario.IS_DEFAULT", false)
         .attrStoreAsPlainOldData(PROPS)
         .<Scenario, Boolean>attrGetter(obj -> obj.d_isDefault, Stream.empty())
         .<Scenario, Boolean>attrSetter((__, obj, isDefault) -> {
            if (obj.d_isDefault == isDefault) {
               return;
            }
            obj.d_isDefault = isDefault;
            obj.changedEvt(__);
         }, null)
         .<Scenario, Boolean>attrCloneValue((__, val) -> false) // do not propagate value to clone
         .attrSurrogateEquals(null)
         .attrFinish();

   public static final DisplayProp<String> DESCRIPTION = DisplayProps
         .build("DESCRIPTION", "", Intl.intl("Description"), "")
         .attrStoreAsPlainOldData(PROPS)
         .<Scenario, String>attrGetter(Scenario::getDescription, Stream.empty())
         .<Scenario, String>attrSetter(Scenario::setDescription, null)
         .attrSurrogateEquals(null)
         .attrFinish();

   public static final DisplayProp<Color> PROP_COLOR = DisplayProps
         .build("Scenario.COLOR", Color.class, Color.ORANGE, Intl.intl("Color"), "")
         .attrStoreAsPlainOldData(PROPS)
         .<Scenario, Color>attrGetter(Scenario::getColor, Stream.empty())
         .<Scenario, Color>attrSetter(Scenario::setColor, null)
         .attrSurrogateEquals(null)
         .attrFinish();

   /**
    * A read-only view of MerlinData.SEARCH_COLOR that returns this scenario's PROP_COLOR value and
    * is declared dependent on PROP_COLOR.
    */
   public static final DisplayProp<Color> SEARCH_COLOR = PROPS.storeAsReadOnly(MerlinData.SEARCH_COLOR)
         .<Color>attrGetter(service -> service.get(PROP_COLOR), PROP_COLOR)
         .attrFinish();

   /**
    * Cloning gives the default scenario an empty map, because it cannot override anything. Any
    * other scenario gets a two-level copy through cloneObjValues, and restoring copies the same
    * way, so editing a copy's inner maps leaves the source untouched.
    */
   @SuppressWarnings({"unchecked"})
   static final TypedProp<Map<IMerlinObj, Map<Object, Object>>> OBJ_VALUES =
      TypedProps.<Map<IMerlinObj, Map<Object, Object>>>build("OBJ_VALUES", theUtil.makeGeneric(Map.class), Collections.emptyMap())
            .attrStoreAsMutable(PROPS)
            .<Scenario, Map<IMerlinObj, Map<Object, Object>>>attrCloneValue((obj, val) -> {
               if (obj.d_isDefault) {
                  return new LinkedIdentityHashMap<>(); // default cannot override anything
               } // else
               return cloneObjValues(val);
            })
            .<Scenario, Map<IMerlinObj, Map<Object, Object>>>attrRestoreValue((obj, val) -> cloneObjValues(val))
            .<Scenario, Map<IMerlinObj, Map<Object, Object>>>attrGetter(obj -> obj.d_objValues, Stream.empty())
            .<Scenario, Map<IMerlinObj, Map<Object, Object>>>attrSetter(
               (__, obj, objVals) -> {
                  // Maps are compared by content, so setting an equal map is a no-op with no
                  // event. The second setter below assigns without firing an event.
                  if (obj.d_objValues.equals(objVals)) {
                     return;
                  }
                  obj.d_objValues = objVals;
                  obj.changedEvt(__);
               },
               (__, obj, objVals) -> obj.d_objValues = objVals
            )
            .<IMerlinObj>attrDependency(OBJ_VALUES -> createObjValuesDepCallback())
            .attrSurrogateEquals(null)
            .attrFinish();

   /**
    * Streams every key of the override map as a weak reference. When a referenced object is
    * replaced, all of its overrides are cleared rather than moved to the replacement. The get, set
    * and replace entries throw, so only replaceDependency and insertUndoEntry are used.
    */
   private static DepCallback<MerlinData, Scenario, Map<IMerlinObj, Map<Object, Object>>, IMerlinObj>
   createObjValuesDepCallback() {
      return new DepCallback<>(
         DLink.WEAK, IMerlinObj.class,
         (md, scenario, val) -> val.keySet().stream(),
         null,
         new DepCallback.IReplaceDep<>() {
            @Override
            public void replaceDependency(MerlinData md, Scenario src, IMerlinObj old, IMerlinObj replacement) {
               src.clearObjValues(old); // TODO: do we want to perform undo here?
            }

            @Override
            public Map<IMerlinObj, Map<Object, Object>> get(MerlinData mediator, Scenario src) {
               throw new UnsupportedOperationException();
            }

            @Override
            public void insertUndoEntry(MerlinData mediator, final Scenario src, final IMerlinObj ref) {
               // Captures the object's inner map before it is cleared. Undo puts that same map
               // back and fires OBJ_VALUES, and redo clears it again. A missing or empty map trips
               // the assertion and adds no undo entry.
               final var prevVals = src.d_objValues.getOrDefault(ref, Collections.emptyMap());
               if (prevVals.isEmpty()) {
                  assert false;
                  return;
               }
               final Runnable undo = () -> {
                  src.d_objValues.put(ref, prevVals);
                  src.changedEvt(OBJ_VALUES);
               };
               final Runnable redo = () -> src.clearObjValues(ref);
               UndoFramework.UndoOp op = new UndoFramework.CustomOp(undo, redo);
               Undo.insertEntry(mediator, op);
            }

            @Override
            public void set(MerlinData mediator, Scenario src, Map<IMerlinObj, Map<Object, Object>> val) {
               throw new UnsupportedOperationException();
            }

            @Override
            public Map<IMerlinObj, Map<Object, Object>> replace(
               MerlinData md, Scenario src, Map<IMerlinObj, Map<Object, Object>> val,
               IMerlinObj old, IMerlinObj replacement
            ) {
               throw new UnsupportedOperationException();
            }
         }
      );
   }

   private boolean d_isDefault = false;
   private String d_description = "";
   private Color d_color = Color.ORANGE;

   /**
    * The outer map compares objects by identity and keeps insertion order. Inner maps created in
    * this class are LinkedHashMaps keyed by key(...), kept in the order their values were first
    * set; readObject's reordering depends on that order.
    */
   @SkipDep
   private Map<IMerlinObj, Map<Object, Object>> d_objValues = new LinkedIdentityHashMap<>();

   /**
    * Builds the default scenario: the delegated constructor picks a random color, and that color
    * is then replaced by dark gray once the flag is set.
    */
   protected Scenario() {
      this(DEFAULT_NAME);
      d_isDefault = true;
      d_color = Color.DARK_GRAY;
   }

   /**
    * Trims the name, so "  Fire  " becomes "Fire", and assigns a color from
    * theUtil.newMidrangeColor.
    */
   public Scenario(String name) {
      super(name.trim());
      d_color = theUtil.newMidrangeColor();
   }

   public Icon newDecaratorIcon() {
      // The default scenario gets a fully transparent bar of the same 4x16 size, so it shows as a
      // gap of matching width.
      return isDefault() ? new ColorIcon(new Color(0, 0, 0, 0), BAR_WIDTH, BAR_HEIGHT, 0) :
             new ColorIcon(getColor(), BAR_WIDTH, BAR_HEIGHT, 0);
   }

   @SuppressWarnings("unchecked")
   @Serial
   private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
      ois.defaultReadObject();
      // Only non-default scenarios get a new color when none was stored.
      if (!this.isDefault() && d_color == null) {
         d_color = theUtil.newMidrangeColor();
      }
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0177)) {
         // First migration: ChangeProfileProp overrides stored under the legacy key are moved,
         // with their value, to the key of that object's getProp().
         final var prevKey = key(ChangeProfileProp.getPre177LegacyValueKey());
         d_objValues.entrySet().stream()
               .filter(e -> e.getKey() instanceof ChangeProfileProp && e.getValue().containsKey(prevKey))
               .map(e -> new Pair<>((ChangeProfileProp) e.getKey(), e.getValue()))
               .forEach(e -> {
                  final Object prevVal = e.v2.remove(prevKey);
                  final Object newKey = key(e.v1.getProp());
                  e.v2.put(newKey, prevVal);
               });
         // Second migration: EgressBlockage overrides are reordered by each key's position in
         // COMP_DISPLAY_PROP.props. For example, with props [A, B, C] the ranks are 0, 1 and 2,
         // and a key X missing from the list ranks -1. A map ordered {C, X, A} therefore becomes
         // {X, A, C}; List.sort is stable, so equal ranks keep their order.
         final Collection<? extends IDisplayProp<?>> desiredOrder = EgressBlockage.COMP_DISPLAY_PROP.props;
         final Map<Object, Integer> desiredOrderMap = new LinkedHashMap<>();
         for (final IDisplayProp<?> prop : desiredOrder) { desiredOrderMap.put(key(prop.asProp()), desiredOrderMap.size()); }
         d_objValues.entrySet().stream()
               .filter(e -> e.getKey() instanceof EgressBlockage)
               .map(e -> new Pair<>((EgressBlockage) e.getKey(), e.getValue()))
               .forEach(e -> {
                  final List<Pair<Object, Object>> entries = e.v2.entrySet().stream()
                        .map(e2 -> new Pair<>(e2.getKey(), e2.getValue()))
                        .collect(Collectors.toCollection(ArrayList::new));
                  entries.sort((e1, e2) ->
                        Integer.compare(desiredOrderMap.getOrDefault(e1.v1, -1), desiredOrderMap.getOrDefault(e2.v1, -1)));
                  // Clearing and re-putting every entry is what writes the sorted order into the
                  // insertion-ordered inner map.
                  e.v2.clear();
                  entries.forEach(p -> e.v2.put(p.v1, p.v2));
               });
      }
   }

   /**
    * A display prop resolves to the key of its underlying TypedProp.
    */
   private static Object key(IDisplayProp<?> prop) {
      return key(prop.asProp());
   }

   private static Object key(TypedProp<?> prop) {
      return prop.key;
   }

   /**
    * Dispatches at run time, so a display prop, a typed prop or a raw key all map to the same
    * storage key; any other object is used as the key itself.
    */
   private static Object key(Object prop) {
      return prop instanceof IDisplayProp<?> dprop ? key(dprop) :
             prop instanceof TypedProp<?> tprop ? key(tprop) :
             prop;
   }

   @Override
   public Scenario clone() {
      return (Scenario) super.clone();
   }

   /**
    * The outer copy keeps the same key objects, and each inner map becomes a new LinkedHashMap.
    * The stored values themselves are shared, not copied.
    */
   static Map<IMerlinObj, Map<Object, Object>> cloneObjValues(Map<IMerlinObj, Map<Object, Object>> values) {
      final var newValues = new LinkedIdentityHashMap<IMerlinObj, Map<Object, Object>>(values);
      newValues.replaceAll((key, map) -> new LinkedHashMap<>(map));
      return newValues;
   }

   @Override
   public boolean getScenariosSupported() {
      // A scenario cannot itself hold scenario overrides.
      return false;
   }

   @Override
   public boolean isSetNameSupported() {
      // The default scenario can never be renamed.
      return super.isSetNameSupported() && !isDefault();
   }

   protected <T> boolean setObjValue(IMerlinObj obj, IDisplayProp<T> prop, T value) {
      return setObjValueImpl(obj, key(prop), value);
   }

   private <T> boolean setObjValueImpl(IMerlinObj obj, Object key, T value) {
      // Creating a new inner map for obj, or adding a key it lacks, always counts as a change.
      // After that, a change is judged by comparing the old and new value.
      final Map<Object, Object> objVals = d_objValues.computeIfAbsent(obj, __ -> new LinkedHashMap<>());
      boolean modified = !objVals.containsKey(key);
      final Object old = objVals.put(key, value);
      modified = modified || !Objects.equals(old, value);
      if (modified) { changedEvt(OBJ_VALUES); }
      return modified;
   }

   protected <T> boolean clearObjValue(IMerlinObj obj, IDisplayProp<T> prop) {
      return clearObjValues(obj, Collections.singleton(prop));
   }

   /**
    * Removes only the keys present, and returns false without an event if props is empty or obj
    * has no overrides. When the last key goes, obj's entry is removed too, so isOverridden(obj)
    * and getCustomizedObjects stop reporting it.
    */
   protected boolean clearObjValues(IMerlinObj obj, Set<? extends IDisplayProp<?>> props) {
      if (props.isEmpty()) { return false; }
      final Map<Object, Object> objVals = d_objValues.get(obj);
      if (objVals == null) { return false; }
      if (objVals.keySet().removeAll(theUtil.map(props, Scenario::key))) {
         if (objVals.isEmpty()) { d_objValues.remove(obj); }
         changedEvt(OBJ_VALUES);
         return true;
      } // else
      return false;
   }

   @SuppressWarnings("UnusedReturnValue")
   protected boolean clearObjValues(IMerlinObj obj) {
      // Drops every override of obj in one step and fires a single event.
      if (d_objValues.remove(obj) != null) {
         changedEvt(OBJ_VALUES);
         return true;
      } // else
      return false;
   }

   /**
    * prop may be a display prop, a typed prop or a raw key, since it is normalized through
    * key(Object).
    */
   protected <T> boolean isObjValueDefined(IMerlinObj obj, Object prop) {
      return d_objValues.getOrDefault(obj, Collections.emptyMap()).containsKey(key(prop));
   }

   public boolean isOverridden(IMerlinObj obj, Object prop) { return isObjValueDefined(obj, prop); }

   public boolean isOverridden(IMerlinObj obj) { return d_objValues.containsKey(obj); }

   /**
    * Returns unsupported when no override exists. A stored null comes back as PropValue.of(null),
    * so it stays distinguishable from an absent override.
    */
   public <T> PropValue<T> getObjValue(IMerlinObj obj, IDisplayProp<T> prop) {
      final Map<Object, Object> vals = d_objValues.get(obj);
      if (vals == null) { return PropValue.unsupported(); }
      final Object key = key(prop);
      //noinspection unchecked
      return vals.containsKey(key) ? PropValue.of((T) vals.get(key)) : PropValue.unsupported();
   }

   protected <T> void clearAllObjValues() {
      // The event fires only if there was something to clear.
      final boolean modified = !d_objValues.isEmpty();
      d_objValues.clear();
      if (modified) { changedEvt(OBJ_VALUES); }
   }

   public final boolean isDefault() { return d_isDefault; }

   @Override
   public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
      return PROPS;
   }

   public void setDescription(String desc) {
      if (d_description.equals(desc)) { return; }
      d_description = desc;
      changedEvt(DESCRIPTION);
   }

   public String getDescription() {
      return d_description;
   }

   public void setColor(Color c) {
      if (d_color.equals(c)) { return; }
      d_color = c;
      changedEvt(PROP_COLOR);
   }

   public Color getColor() { return d_color; }

   /**
    * An unmodifiable view, so it reflects later changes to the overrides.
    */
   public Set<IMerlinObj> getCustomizedObjects() {
      return Collections.unmodifiableSet(d_objValues.keySet());
   }

   /**
    * Keys that obj's local properties do not know, or that ScenarioUtil does not accept as
    * scenario props, are skipped silently.
    */
   public Stream<? extends IDisplayProp<?>> streamCustomProps(IMerlinObj obj) {
      final Map<Object, Object> vals = d_objValues.getOrDefault(obj, Collections.emptyMap());
      if (vals.isEmpty()) { return Stream.empty(); } // else
      return vals.keySet().stream()
            .<IDisplayProp<?>>map(key -> getPropForKey(obj, key))
            .filter(prop -> prop != null);
   }

   /**
    * Resolves the key through obj's own property definitions and then ScenarioUtil.asScenarioProp;
    * it returns null if either step fails.
    */
   private IDisplayProp<?> getPropForKey(IMerlinObj obj, Object key) {
      final TypedProp<?> prop = obj.getAllLocalProperties().getProp(key);
      if (prop == null) { return null; }
      return ScenarioUtil.asScenarioProp(prop).orElse(null);
   }

   /**
    * Filters the same way as streamCustomProps, but pairs each prop with its stored value.
    */
   public Stream<CustomizedVal> streamCustomVals(IMerlinObj obj) {
      final Map<Object, Object> vals = d_objValues.getOrDefault(obj, Collections.emptyMap());
      if (vals.isEmpty()) { return Stream.empty(); } // else
      return vals.entrySet().stream()
            .map(entry -> {
               Object val = entry.getValue();
               IDisplayProp<?> prop = getPropForKey(obj, entry.getKey());
               return prop != null ? new CustomizedVal(prop, val) : null;
            }).filter(pair -> pair != null);
   }

   @Override
   public void takeDepSnapshot(DepList<MerlinData> deps) {
      super.takeDepSnapshot(deps);

      for (final Map.Entry<IMerlinObj, Map<Object, Object>> entry : d_objValues.entrySet()) {
         final IMerlinObj obj = entry.getKey();
         final Map<Object, Object> values = entry.getValue();
         final PropertyDefs props = obj.getAllLocalProperties();
         for (final var valEntry : values.entrySet()) {
            final Object val = valEntry.getValue();
            final IDisplayProp<?> prop = getPropForKey(obj, valEntry.getKey());
            if (prop == null) {
               continue;
            } // else
            props.streamDependencies(obj, prop.asProp()).forEach(
                  dep -> takeDepSnapshot(deps, obj, (IDisplayProp) prop, (DepCallback) dep, val));
         }
      }
   }

   /**
    * The wrapper keeps the original link type, reference type, reference stream and filter. If the
    * original has a replace hook, get and set are redirected to this scenario's override, undo
    * restores scenarioVal through ScenarioPropRestore, and the value-level replace function is
    * reused. Without a hook, the wrapper has none either.
    */
   private <SrcT extends IMerlinObj, ValT, RefT> void takeDepSnapshot(
      DepList<MerlinData> deps, SrcT source, IDisplayProp<ValT> prop,
      DepCallback<MerlinData, SrcT, ValT, RefT> dep,
      ValT scenarioVal
   ) {
      DepCallback.IReplaceDep<MerlinData, SrcT, ValT, RefT> replDep = null;
      if (dep.replDep() != null) {
         final DepCallback.ReplaceDependencyVal<MerlinData, SrcT, ValT, RefT> replace = dep.replDep()::replace;
         replDep = new DepCallback.ReplaceDep<>(
               (md, src) -> {
                  final var val = getObjValue(src, prop);
                  assert val.isSupported();
                  return val.orElse(null);
               },
               (md, src, ref) -> Undo.insertEntry(md, new ScenarioPropRestore<>(this, src, prop, scenarioVal)),
               (md, src, val) -> setObjValue(src, ((IDisplayProp<ValT>) prop), val),
               replace
         );
      }
      final DepCallback<MerlinData, SrcT, ValT, RefT> wrappedDep =
            new DepCallback<>(dep.link(), dep.refType(), dep.streamRefs(), dep.getReplFilter(), replDep);
      // Registered under the source object with the override value, so the references are streamed
      // from the scenario's value.
      deps.add(source, scenarioVal, wrappedDep);
   }

   @Override
   public String toString() { return getName(); }

   /**
    * Pairs a resolved scenario prop with its override value.
    */
   public record CustomizedVal<T>(IDisplayProp<T> prop, T val) {}

   /**
    * Undo op for a {@link Scenario} prop, setting the scenario's value of
    * {@link #src}{@code .}{@link #prop} to {@link #restoreVal} and returning
    * the op that restores the replaced value.
    *
    * @param <SrcT> type of {@link #src}
    * @param <ValT> type of {@link #restoreVal}
    */
   private record ScenarioPropRestore<SrcT extends IMerlinObj, ValT>(
      Scenario scenario, SrcT src, IDisplayProp<ValT> prop, ValT restoreVal
   ) implements UndoFramework.UndoOp {
      public boolean isMajor() {
         return true;
      }

      @Override
      public UndoFramework.UndoOp perform() {
         final var newRestoreVal = scenario.getObjValue(src, prop);
         assert newRestoreVal.isSupported();
         scenario.setObjValue(src, prop, restoreVal);
         return new ScenarioPropRestore<>(scenario, src, prop, newRestoreVal.orElse(prop.asProp().defVal));
      }
   }
}
