/*
 * Shows the navigation-mesh triangles of the whole model as one scene object, not as per-object
 * displays, so the per-object members do nothing, return null or reject every object. A dirty flag
 * marks the display as stale; it is set by mesh changes, by egress component or blockage events
 * other than pure selection changes, and by updateAll. update rebuilds the display only while it
 * is visible and otherwise clears its data.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;

public class NavMeshTriDispMgr implements IMerlinDispMgr<Object> {
    private final MerlinData d_data;
    private final NavMeshTriDisplay d_display;

    /**
     * Starts hidden and dirty, so the first time it is shown it is built.
     */
    private boolean d_visible = false;
    private boolean d_dirty = true;

    public NavMeshTriDispMgr(MerlinData data, ModelScene scene, INativeDisplayProps dispProps) {
        d_data = data;
        d_display = new NavMeshTriDisplay(dispProps);
        d_display.setVisible(d_visible);
        scene.addSceneObjects(new ISceneObject[]{d_display});
    }

    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> copyMgr,
            Collection<? extends Object> objs, boolean copyMode) {
        return EmptyTransformPreview.INSTANCE;
    }

    public void setVisible(boolean visible) {
        // Setting the same value again does nothing.
        if(visible == d_visible) return;
        d_visible = visible;
        // Updates before showing, so the display has fresh data by the time it turns visible.
        update();
        d_display.setVisible(d_visible);
    }

    public void setSelected(boolean selected) {/*NOP*/}

    @Override
    public void update(Events events) {
        for(EventChannel<? extends MerlinData> channel : events.getAffectedChannels(MerlinData.class)) {
            // One MESH_CHANGED change in any affected channel is enough, so the loop stops at the
            // first.
            if(channel.containsChange(MerlinData.MESH_CHANGED)) {
                d_dirty = true;
                break;
            }
        }
        // A record counts if it adds or removes objects or has any change besides
        // SELECTION_CHANGED; selecting a blockage alone leaves the flag as it was.
        Predicate<IEventRecord<?>> testChannel = (IEventRecord<?> record) -> 
        record.hasAddedObjs() || record.hasRemovedObjs() || !record.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED);
        // The OR keeps an earlier dirty state until a regeneration clears it.
        d_dirty = d_dirty 
                || testChannel.test(events.getEvents(IEgressComp.class))
                || testChannel.test(events.getEvents(EgressBlockage.class));

        update();
    }

    @Override
    public void updateVisibility(Collection<? extends Object> obj) {}


    @Override
    public void updateAll() {
        d_dirty = true;
        update();
    }

    public void update() {
        // While hidden, the data is reset but the flag stays set, so showing the display later
        // still rebuilds it.
        if(d_dirty) {
            if(d_visible) regenerateDisplay();
            else d_display.resetData();
        }
    }

    private void regenerateDisplay() {
        d_display.regenerateDisplay(d_data);
        // Only a full rebuild clears the flag.
        d_dirty = false;
    }

    @Override
    public void getScenes(Consumer<ModelScene> scenes) {}
    @Override
    public void getScenes(Object t, Consumer<ModelScene> scenes) {}

    public Object getSelectionObj() {
        return null;
    }
    @Override
    public Predicate<Object> getFilter() {
        // Rejecting everything makes isManaged false for every object.
        return Filters.rejectAll();
    }
    @Override
    public IMerlinDisplay getDisplay(Object value) {
        return null;
    }
    @Override
    public void updateClipping(ClippingDisplayMgr clipMgr) {}
    @Override
    public Class<Object> getType() {
        return Object.class;
    }
    @Override
    public void removeAll() {}
    @Override
    public void addDisplays(Collection<? extends Object> objs) {}
    @Override
    public void updateDisplays(Collection<? extends Object> objs) {}
    @Override
    public void removeDisplays(Collection<? extends Object> objs) {}
    @Override
    public void removeFromScene(Collection<? extends Object> obj) {}
    @Override
    public void addToScene(Collection<? extends Object> obj) {}
}
