/*
 * Enables an operation that moves the 3D model view's camera to a viewpoint, and runs it. The
 * target is the single selected Viewpoint, or, when nothing is selected, the active view's
 * viewpoint if it has one. The enabled state is recomputed on selection events and whenever
 * Viewpoints are added or removed. The constructor only registers the observer and sets no initial
 * state.
 */
package merlin.actions.views;

import java.util.Optional;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.views.Viewpoint;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;

public class ShowViewpoint extends AMerlinOp implements IEventObserver {

    // ----------------------------------------------------------------------
    /*-----------------*\
    |*    Constants    *|
    \*-----------------*/

    public static final UIHook UI_HOOK = new UIHook(new ShowViewpoint(),
            Intl.intl("Show Viewpoint,-,Resets the scene camera to the selected viewpoint."),
            0);

    // ----------------------------------------------------------------------
    /*--------------------------------*\
    |*    Construction / Destruction  *|
    \*--------------------------------*/

    /**
     * Create a new show viewpoint op.
     */
    public ShowViewpoint() {
        // Observes all data events; update picks out the relevant ones.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    // ----------------------------------------------------------------------
    /*--------------*\
    |*    Methods   *|
    \*--------------*/

    @Override
    public void update(Events events) {
        IEventRecord<Viewpoint> vpEvents = events.getEvents(Viewpoint.class);
        // Only selection changes or added/removed Viewpoints can change whether a target exists;
        // edits to an existing viewpoint are skipped.
        if (SelectionObserver.isSelectionEvent(events)
                || vpEvents.hasAddedObjs() || vpEvents.hasRemovedObjs()) {
            MerlinData md = MerlinApp.getAppData();
            assert md != null;
            updateEnabled(md);
        }
    }

    private Optional<Viewpoint> getViewpoint(MerlinData vd) {
        // With an empty selection the op falls back to the active view, which may have no
        // viewpoint, leaving the op disabled.
        if (vd.selection.isEmpty()) {
            return vd.views.getActiveView().getOptionalViewpoint();
        }

        IFilteredCollection<Viewpoint> viewpoints = vd.selection.flatten(Viewpoint.class);
        // Exactly one selected Viewpoint is required; with none or with two, for example, the
        // result is empty.
        return viewpoints.size() == 1 ? viewpoints.stream().findFirst() : Optional.empty();
    }

    private void updateEnabled(MerlinData vd) {
        setEnabled(getViewpoint(vd).isPresent());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Optional<Viewpoint> viewpoint = getViewpoint(md);
        if (viewpoint.isEmpty()) {
            return;
        }

        Viewpoint vp = viewpoint.get();
        showIn3DView(md, vp);
    }

    public static void showIn3DView(MerlinData md, Viewpoint vp) {
        // Applies the viewpoint's stored camera state to the application's model view.
        MerlinApp.getApp().getModelView().applyCamera(vp.getViewpointState());
    }
}
