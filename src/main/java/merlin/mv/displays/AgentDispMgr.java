/*
 * Displays egress agents through a batch AgentRenderer instead of per-object scene objects. The
 * base class's per-scene hooks and per-object refresh steps are overridden, so creation, removal,
 * visibility, selection and transform previews reach the renderer as lists. update extends the
 * base event flow in three ways. It first moves agents across the display type's filter when their
 * general or profile properties change. After the base handling, it refreshes agents whose
 * behavior changed. Finally, it re-syncs the renderer's section box with the active view's. The
 * single-agent refresh overrides assert false because every path here uses the batched versions.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.mv.displays.GlobalDisplayMgr.SceneInfo;
import merlin.mv.displays.scenefinders.DefSceneProvider;
import merlin.mv.displays.scenefinders.ISceneProvider.IScene;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

// entirely managed 3d renderer
public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay> {
   
   private final AgentRenderer d_renderer;
   private final AgentDisplayType d_type;

   public AgentDispMgr(MerlinData data, SceneInfo egressScene, AgentRenderer ar, AgentDisplayType type) {
      // The display type supplies the filter, and the only scene comes from a default provider
      // built around the egress scene.
      super(data, EgressAgent.class, type.getFilter(), new DefSceneProvider(egressScene, Optional.empty()));
      d_renderer = ar;
      d_type = type;
      // The section box is synced at construction, so the renderer starts with the active view's
      // section box from the outset.
      syncSectionBox();
   }
   
   public AABox getBoundingBox(Collection<EgressAgent> agents) {
      // An empty input yields a default box; agents without a display are left out of the bounds.
      if (agents.isEmpty()) {
         return new AABox();
      }
      ArrayList<AgentDisplay> displays = new ArrayList<>(agents.size());
      for (EgressAgent agent : agents) {
         AgentDisplay display = this.getDisplay(agent);
         if (display != null) {
            displays.add(display);
         }
      }
      return d_renderer.getBoundingBox(displays);
   }
   
   @Override
   protected void addDisplays(IScene<EgressAgent> scene, Collection<AgentDisplay> disps, Collection<? extends EgressAgent> objs) {
      // The scene argument is ignored because the renderer holds all agent displays. Selection is
      // pushed afterwards because createDisplay sets only visibility.
      d_renderer.addDisplays(disps);
      updateSelection(objs); // update to current selection
   }
   @Override
   protected void removeDisplays(IScene<EgressAgent> scene, Collection<AgentDisplay> disps) {
      d_renderer.removeDisplays(disps);
   }

   @Override
   protected AgentDisplay createDisplay(EgressAgent obj, boolean visible, boolean selected) {
      AgentDisplay disp = new AgentDisplay(d_type, obj);
      disp.setVisible(visible);
   //// TODO: FIXME: ADD SELECTION when there's a way to batch it
      return disp;
   }

   public Object getSelectionObj() {
      return null;
   }
   
   @Override
   public ITransformPreview getTransformPreview(IDisplayMgr<? super EgressAgent> copyMgr, Collection<? extends EgressAgent> objs, boolean copyMode) {
      // Previews work only between agent managers; any other target gets the empty preview.
      if (!(copyMgr instanceof AgentDispMgr)) {
         /// TODO: add support for copying between editors
         return EmptyTransformPreview.INSTANCE;
      }
      return new GeomDispTransformPreview<>(this, copyMgr, objs, copyMode, new GeomDispTransformPreview.IAppHook<EgressAgent, AgentDisplay>() {

         @Override
         public AgentDisplay getDisplay(IDisplayMgr<EgressAgent> mgr, EgressAgent obj) {
            return ((AgentDispMgr)mgr).getDisplay(obj);
         }

         @Override
         public void setDispAnim(IDisplayMgr<EgressAgent> mgr, Collection<? extends AgentDisplay> displays, Function<AgentDisplay, PrimTransformAnim> anims) {
            ((AgentDispMgr)mgr).updateXformAnims(displays, (disp)->{ 
               PrimTransformAnim anim = anims.apply(disp);
               // The identity animation is sent as null so the renderer treats those agents as
               // untransformed.
               return anim == GeomDispTransformPreview.IDENTITY_ANIM ? null : anim;
            });
         }

         // Hiding clears both selection and visibility by testing every display against an
         // always-false predicate.
         @SuppressWarnings("unchecked") // cast to sub type
         @Override
         public void hide(IDisplayMgr<EgressAgent> mgr, Collection<? extends AgentDisplay> disp) {
            ((AgentDispMgr)mgr).updateSelection(disp, Predicates.alwaysFalse());
            ((AgentDispMgr)mgr).updateVisibility(disp, Predicates.alwaysFalse());
         }

         // Each destination display, the second of each pair, takes the selection and visibility
         // of its own agent as read through this manager.
         @SuppressWarnings("unchecked") // cast to sub type
         @Override
         public void copyVis(IDisplayMgr<EgressAgent> srcMgr, IDisplayMgr<EgressAgent> destMgr, Collection<Pair<AgentDisplay, AgentDisplay>> displays) {
            ((AgentDispMgr)destMgr).updateSelection(theUtil.map(displays, (disp)->disp.v2), (disp)->isSelected(disp.agent));
            ((AgentDispMgr)destMgr).updateVisibility(theUtil.map(displays, (disp)->disp.v2), (disp)->isVisible(disp.agent));
         }

         // Only the renderer's animations are refreshed, since source and destination are both
         // agent managers here.
         @Override
         public void transformUpdated(IDisplayMgr<EgressAgent> mgr) {
            ((AgentDispMgr)mgr).d_renderer.updateAnims(); // in this case only copying between same display type
         }
      });
   }

   /**
    * Every agent passed in must already have a display.
    */
   protected List<AgentDisplay> getAgentDisplays(Collection<? extends EgressAgent> objs) {
      List<AgentDisplay> displays = new ArrayList<>(objs.size());
      for (EgressAgent agent : objs) {
         AgentDisplay disp = getDisplay(agent);
         assert(disp != null);
         displays.add(disp);
      }
      return displays;
   }
   
   @SuppressWarnings("unchecked") // FIXME: check all uses of raw collections mixing types?
   @Override
   public void update(Events events) {
      Predicate<EgressAgent> filter = getFilter();
      // When the filter is the accept-all predicate, no agent can cross it, so the scan is
      // skipped.
      if (!Predicates.alwaysTrue(filter)) {
         final IEventRecord<EgressAgent> oevts = events.<EgressAgent>getEvents(getType());
         final List<EgressAgent> added = new ArrayList<>();
         final List<EgressAgent> removed = new ArrayList<>();
         // Example: a displayed agent whose profile change makes the filter reject it goes to
         // removed, and an undisplayed agent that now passes goes to added.
         for (EgressAgent agent : oevts.getChangedObjs(Events.EVT_GENERAL, EgressAgent.PROFILE_PROP_CHANGED)) {
            boolean isDisplayed = getDisplay(agent) != null;
            boolean shouldDisplay = filter.test(agent);
            if (isDisplayed != shouldDisplay) {
               if (isDisplayed) {
                  removed.add(agent);
               }
               else {
                  added.add(agent);
               }
            }
         }
         
         addDisplays(added);
         removeDisplays(removed);
      }
      // The base update then handles the type's added, removed and changed agents, narrowed by the
      // filter.
      super.update(events);
      
      List<EgressAgent> updateAgents = new ArrayList<>();
      // Agents whose current behavior is among the changed behaviors are refreshed even if the
      // agents themselves had no events.
      Set<Behavior> changedBehaviors = events.getEvents(Behavior.class).getChangedObjs();
      if (!changedBehaviors.isEmpty()) {
         for (EgressAgent agent : this.getObjs()) {
            if (changedBehaviors.contains(agent.getBehavior())) {
               updateAgents.add(agent);
            }
         }
      }
      updateDisplays(updateAgents);
      
      // The check is wrapped in a supplier and evaluated once below. It fires on section boxes
      // being created or deleted, on bounds changes of the current box, or on a change of active
      // view.
      BooleanSupplier isSectionBoxEvt = ()-> {
         SectionBox currSection = getCurrModelSection();
         IEventRecord<SectionBox> sbevts = events.getEvents(SectionBox.class);
         if (sbevts.hasAddedObjs() || sbevts.hasRemovedObjs() || (currSection != null && events.isChanged(currSection, SectionBox.BOUNDS))) {
            return true; // section created, deleted, or bounds updated
         }
         if (events.isChanged(getData().views, ViewRoot.ACTIVE_VIEW)) {
            return true; // active view changed
         }
         return false;
      };
      if (isSectionBoxEvt.getAsBoolean()) {
         syncSectionBox();
      }
   }
   
   private SectionBox getCurrModelSection() {
      // section box of the active view, if any
      MerlinData md = getData();
      View active = md.views.getActiveView();
      // Null when there is no active view or the view has no section box.
      return active != null ? active.get(View.SECTION_BOX) : null;
   }
   
   private void syncSectionBox() {
      SectionBox section = getCurrModelSection();
      d_renderer.setSectionBox(section);
   }
   
   @Override
   public void updateDisplays(Collection<? extends EgressAgent> objs) {
      // Empty input returns before any renderer call.
      if (objs.isEmpty()) {
         return;
      }
      for (EgressAgent agent : objs) {
         AgentDisplay disp = getDisplay(agent);
         // Every agent passed here must have a display, or this call fails.
         disp.update();
         disp.setVisible(isVisible(agent));
      }
      // The whole batch goes to the renderer in one call before selection is pushed in a second
      // batch.
      d_renderer.agentsUpdated(getAgentDisplays(objs), 1);
      updateSelection(objs);
   }
   
   @Override
   public void updateVisibility(Collection<? extends EgressAgent> objs) {
      // Agents are mapped to their displays, so each agent passed in must already have one.
      updateVisibility(theUtil.map(objs, this::getDisplay), (disp)->isVisible(disp.getAgent()));
   }
   
   protected void updateVisibility(Collection<? extends AgentDisplay> objs, Predicate<AgentDisplay> isVisible) {
      List<AgentDisplay> displays = new ArrayList<>(objs.size());
      for (AgentDisplay display : objs) {
         display.setVisible(isVisible.test(display));
         displays.add(display);
      }
      d_renderer.agentsUpdated(displays, 2);
   }

   @Override
   protected void updateSelection(Collection<? extends EgressAgent> objs) {
      updateSelection(theUtil.map(objs, (obj)->getDisplay(obj)), (disp)->isSelected(disp.getAgent()));
   }

   protected void updateSelection(Collection<? extends AgentDisplay> objs, Predicate<AgentDisplay> isSelected) {
      List<AgentDisplay> displays = new ArrayList<>(objs.size());
      // The flags are kept parallel to the displays list by index, so the renderer can pair them
      // up.
      boolean[] selection = new boolean[objs.size()];
      int ix = 0;
      for (AgentDisplay disp : objs) {
         displays.add(disp);
         selection[ix++] = isSelected.test(disp);
      }
      d_renderer.updateAgentSelection(displays, selection);
   }
   
   protected void updateXformAnims(Collection<? extends AgentDisplay> objs, Function<AgentDisplay, IPrimTransformAnim> getAnim) {
      List<AgentDisplay> displays = new ArrayList<>(objs.size());
      PrimTransformAnim[] anims = new PrimTransformAnim[objs.size()];
      int ix = 0;
      for (AgentDisplay disp : objs) {
         IPrimTransformAnim anim = getAnim.apply(disp);
         // The renderer takes concrete PrimTransformAnim entries; null entries stand for no
         // animation.
         assert (anim == null || anim instanceof PrimTransformAnim);
         displays.add(disp);
         anims[ix++] = (PrimTransformAnim)anim;
      }
      d_renderer.updateAgentXformAnims(displays, anims);
   }

   /// -------------------- NO NEED TO UPDATE DISPLAY, RENDERED AS BATCH --------------
   @Override
   protected void updateDisplay(EgressAgent obj, AgentDisplay disp) {
      // Never reached, because every refresh in this class is batched through the renderer.
      assert(false);
   }
   
   @Override
   protected void updateSelection(EgressAgent obj, AgentDisplay display) {
      assert(false);
   }

   @Override
   protected void updateVisibility(EgressAgent obj, AgentDisplay display) {
      assert(false);
   }
}
