/*
 * Keeps one display per data object of a given type and places those displays in the model scenes
 * offered by a scene provider. Data events come in through update. It narrows them to this type
 * and filter, creates displays for added objects, drops displays for removed ones, and refreshes
 * changed ones. It then re-checks visibility when a display filter touching this type changed.
 * Subclasses supply createDisplay and may override the per-scene add/remove hooks or the
 * per-object refresh steps. Visibility and selection are read from the shared data model whenever
 * they are applied, not cached here.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.ISceneProvider;
import merlin.mv.displays.scenefinders.ISceneProvider.IScene;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay> implements IMerlinDispMgr<MerlinT> {
   
   private final MerlinData  d_md;
   private final Class<MerlinT> d_type;
   private final Predicate<MerlinT> d_filter;
   private final ISceneProvider<MerlinT> d_sceneFinder;
   /**
    * Maps each data object to its display. An entry exists only for objects that some possible
    * scene accepted in addDisplays, and getObjs and getDisplays return this map's key and value
    * views.
    */
   private Map<MerlinT, DispT> d_dispMap = new LinkedIdentityHashMap<>();

   public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, ISceneProvider<MerlinT> sceneFinder) {
      // The default filter accepts every object of the type.
      this(md, type, Filters.acceptAll(), sceneFinder);
   }
   
   public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, Predicate<MerlinT> filter, ISceneProvider<MerlinT> sceneFinder) {
      d_md = md;
      d_sceneFinder =sceneFinder;
      d_type = type;
      d_filter = filter;
   }
   
   public ISceneProvider<MerlinT> getSceneProvider() {
      return d_sceneFinder;
   }
   
   @Override
   public void getScenes(Consumer<ModelScene> scenes) {
      // Reports every scene the provider knows about, unwrapping the ModelScene from each info
      // record.
      d_sceneFinder.getAllSceneInfo((info)->scenes.accept(info.scene));
   }
   @Override
   public void getScenes(MerlinT obj, Consumer<ModelScene> scenes) {
      // Only the scenes under the object's own scene entry are reported; if the provider has no
      // entry for it, the consumer is never called.
      Optional<? extends ISceneProvider.IScene<MerlinT>> optScene = d_sceneFinder.getScene(obj);
      optScene.ifPresent((scene)->scene.getAllSceneInfo((info)->scenes.accept(info.scene)));
   }

   public MerlinData getData() {
      return d_md;
   }
   
   @Override
   public Class<MerlinT> getType() {
      return d_type;
   }
   
   protected abstract DispT createDisplay(MerlinT obj, boolean visible, boolean selected);
   
   @Override
   public Predicate<MerlinT> getFilter() {
      return d_filter;
   }
   
   protected List<IDisplayable> getDisplays(RenderTarget target, Collection<DispT> disps) {
      // Each display may contribute zero or several displayables for a target, so the initial
      // capacity is only an estimate.
      List<IDisplayable> displays = new ArrayList<>(disps.size());
      Consumer<IDisplayable> addDisplays = displays::add;
      for (DispT obj : disps) {
         obj.getDisplayObjs(target, addDisplays);
      }
      return displays;
   }
   
   protected void addDisplays(IScene<MerlinT> scene, Collection<DispT> disps, Collection<? extends MerlinT> objs) {
      for (RenderTarget target : RenderTarget.values()) {
         // Targets for which the scene has no model scene are skipped.
         scene.getModelScene(target).ifPresent((modelScene)->modelScene.scene.addObjects(this.getDisplays(target, disps)));
      }
   }
   
   protected void removeDisplays(IScene<MerlinT> scene, Collection<DispT> disps) {
      for (RenderTarget target : RenderTarget.values()) {
         scene.getModelScene(target).ifPresent((modelScene)->modelScene.scene.removeObjects(this.getDisplays(target, disps)));
      }
   }

   @Override
   public void updateAll() {
      // Refreshes every object that currently has a display.
      updateDisplays(getObjs());
   }

   @Override
   public void updateClipping(ClippingDisplayMgr clipMgr) {
      ///// TODO: FIXME: not for models?
   }

   @Override
   public DispT getDisplay(MerlinT obj) {
      return d_dispMap.get(obj);
   }

   public Collection<DispT> getDisplays() {
      return d_dispMap.values();
   }

   public Collection<MerlinT> getObjs() {
      return d_dispMap.keySet();
   }
   
   @SuppressWarnings("unchecked") // changes type filter
   @Override
   public void update(Events events) {
      // Events are narrowed first to this manager's type and then to its filter, so objects the
      // filter rejects never get displays through this path.
      final IEventRecord<MerlinT> oevts = events.<MerlinT>getEvents(getType()).filter(d_filter);
      // Adds run before removes and before refreshes. Removed objects then have no display, and
      // the null checks in the refresh methods skip them.
      addDisplays(oevts.getAddedObjs());
      removeDisplays(oevts.getRemovedObjs());
      updateDisplays(oevts);
      updateVisIfModified(events);
   }
   
   // true if a display filter changed for this manager's type
   private boolean testUpdateVis(Events events) {
      for (EventChannel<? extends DisplayFilter> channel : events.getAffectedChannels(DisplayFilter.class)) {
         Set<Object> changedTypes = channel.getChanges();
         for (Object type : changedTypes) {
            // A change matches when the changed class is this type or one of its supertypes. For
            // example, a filter change recorded for a supertype of this type triggers a visibility
            // pass here.
            if (type instanceof Class && ((Class<?>)type).isAssignableFrom(getType())) {
               return true;
            }
         }
      }
      return false;
   }

   public void updateVisIfModified(Events events) {
      if (testUpdateVis(events)) {
         // Every displayed object is re-evaluated, since a filter change can affect any of them.
         updateVisibility(getObjs());
      }
   }
   
   @Override
   public void addDisplays(Collection<? extends MerlinT> objs) {
      if (objs.isEmpty()) {
         return;
      }
      // Each possible scene gets fresh displays for the objects selected by its filter. An object
      // accepted by two scenes would trip the assertion, and the second put would replace its
      // first display in the map.
      for (IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes()) {
         Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), scene.getFilter());
         List<DispT>  displays = new ArrayList<>(sobjs.size());
         for (MerlinT obj : sobjs) {
            assert(!d_dispMap.containsKey(obj));
            // Initial visibility and selection come from the data model at creation time.
            DispT disp = createDisplay(obj, this.isVisible(obj), this.isSelected(obj));
            d_dispMap.put(obj, disp);
            displays.add(disp);
         }
         addDisplays(scene, displays, sobjs);
      }
   }

   @Override
   public void removeDisplays(Collection<? extends MerlinT> objs) {
      if (objs.isEmpty()) {
         return;
      }
      List<DispT> disps = new ArrayList<>(objs.size());
      for (MerlinT obj : objs) {
         // Removal from the map happens first, and the collected displays are then removed from
         // every possible scene, because the map does not record which scene a display went into.
         DispT disp = d_dispMap.remove(obj);
         // Objects that no scene accepted have no display and are skipped.
         if (disp != null) {
            disps.add(disp);
         }
      }
      for (IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes()) {
         removeDisplays(scene, disps);
      }
   }

   protected void updateDisplays(final IEventRecord<? extends MerlinT> events) {
      // Objects with a general change get a full refresh that already resets selection and
      // visibility. They are therefore removed from copies of the visibility and selection sets.
      // Example: object A with both a visibility and a general change gets only the full refresh.
      // Object B with only a selection change gets only a selection update.
      Set<? extends MerlinT> visObjs = events.getChangedObjs(MerlinData.VISIBILITY);
      Set<? extends MerlinT> selObjs = events.getChangedObjs(MerlinData.SELECTION_CHANGED);
      Set<? extends MerlinT>    genObjs = events.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY);
      if (!genObjs.isEmpty()) {
         Set<MerlinT>   tobjs = new LinkedIdentityHashSet<>(visObjs);
         tobjs.removeAll(genObjs);
         visObjs = tobjs;
         tobjs = new LinkedIdentityHashSet<>(selObjs);
         tobjs.removeAll(genObjs);
         selObjs = tobjs;
      }
      updateVisibility(visObjs);
      updateSelection(selObjs);
      updateDisplays(genObjs);
   }
   
   @Override
   public void updateDisplays(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         // Objects without a display, because they were filtered out or no scene accepted them,
         // are skipped.
         DispT disp = this.getDisplay(obj);
         if (disp != null) {
            updateDisplay(obj, disp);
         }
      }
   }
   
   protected void updateDisplay(MerlinT obj, DispT disp) {
      // The display itself is refreshed before selection and visibility are reapplied on top of
      // it.
      disp.update();
      updateSelection(obj, disp);
      updateVisibility(obj, disp);
   }
   
   @Override
   public void updateVisibility(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         DispT display = getDisplay(obj);
         if (display != null) {
            updateVisibility(obj, display);
         }
      }
   }

   protected void updateVisibility(MerlinT obj, DispT display) {
      display.setVisible(isVisible(obj));
   }

   protected boolean isVisible(final MerlinT obj) {
      return d_md.isVisible(obj);
   }
   
   protected void updateSelection(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         DispT display = getDisplay(obj);
         if (display != null) {
            updateSelection(obj, display);
         }
      }
   }

   protected void updateSelection(MerlinT obj, DispT display) {
      display.setSelected(isSelected(obj));
   }
   
   protected boolean isSelected(MerlinT obj) {
      // An object counts as selected when it is selected directly or through a proxy.
      return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
   }

   @Override
   public void removeAll() {
      // The keys are copied because removeDisplays removes entries from the map whose key view
      // getObjs returns; iterating that view directly would change it mid-loop.
      this.removeDisplays(new ArrayList<>(getObjs()));
   }

   /**
    * Looks up existing displays of the objects the scene accepts, without creating any. Objects
    * with no display are dropped.
    */
   protected List<DispT> getDisplays(IScene<MerlinT> scene, Collection<? extends MerlinT> objs) {
      Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), scene.getFilter());
      List<DispT> displays = new ArrayList<>(sobjs.size());
      for (MerlinT obj : sobjs) {
         DispT disp = d_dispMap.get(obj);
         if (disp != null) {
            displays.add(disp);
         }
      }
      return displays;
   }
   
   @Override
   public void removeFromScene(Collection<? extends MerlinT> objs) {
      // Detaches displays from the scenes but keeps them in the map, so addToScene can reattach
      // the same display objects later.
      for (IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes()) {
         removeDisplays(scene, getDisplays(scene, objs));
      }
   }
   
   @Override
   public void addToScene(Collection<? extends MerlinT> objs) {
      for (IScene<MerlinT> scene : d_sceneFinder.getPossibleScenes()) {
         addDisplays(scene, getDisplays(scene, objs), objs);
      }
   }   
}
