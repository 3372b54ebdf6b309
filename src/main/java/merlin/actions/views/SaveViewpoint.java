/*
 * Copies the model view's current camera state into each target view's viewpoint, creating a
 * viewpoint where a view has none, as one undo step. With nothing selected, the target is the
 * active view. Otherwise the targets are the selected views plus the parent views of selected
 * viewpoints. update recomputes on selection events: the action is enabled when there are targets,
 * and its description is worded for the active view when that view is the only target.
 * updateViewpointOnView is public and static, so callers can pass their own list of views.
 */
package merlin.actions.views;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.views.View;
import merlin.data.views.Viewpoint;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SaveViewpoint extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SaveViewpoint(), 
        intl("Save Viewpoint,-,Saves the current viewpoint to the selected view(s)."));

    public SaveViewpoint()
    {
        { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    }

    @Override
    public void update(Events events) 
    { 
        if ( SelectionObserver.isSelectionEvent(events) )
        {
            MerlinData md = MerlinApp.getAppData();
            assert(md != null);

            updateEnabled(md);
        }
    }

    private void updateEnabled(MerlinData md)
    {
        Collection<View> views = getViews(md);
        setEnabled( !views.isEmpty() );

        // A lone target that is the active view, whether through an empty selection or by
        // selecting it, gets the active-view wording.
        if ( views.size() == 1 && views.contains(getActiveView(md)) )
            UI_HOOK.setShortDesc(
                intl("Saves the current viewpoint to the active view."));
        else
            UI_HOOK.setShortDesc(
                intl("Saves the current viewpoint to the selected view(s)."));
    }

    private View getActiveView(MerlinData vd)
    { 
        return vd.views.getActiveView(); 
    }

    private Collection<View> getViews(MerlinData vd)
    {
        if ( vd.selection.isEmpty() )
            return List.of(getActiveView(vd));
        else
        {
            // Viewpoints add their parent view, and a null parent is dropped. Collecting into a
            // set means a view chosen both directly and through its viewpoint is saved only once.
            return Stream.concat( 
                vd.selection.flatten(View.class).stream(),
                vd.selection.flatten(Viewpoint.class).stream()
                    .map( (vp) -> (View) vp.getParent() )
                    .filter( Objects::nonNull )
                )
                .collect( Collectors.toCollection( 
                    () -> new LinkedIdentityHashSet<>() ) );
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Collection<View> views = getViews(md);
        // Only a selection with neither views nor viewpoints gives an empty list here, since an
        // empty selection yields the active view.
        if ( views.isEmpty() )
            return;

        updateViewpointOnView(app, md, views);
    }

    public static void updateViewpointOnView(MerlinApp app, MerlinData md,
        Collection<View> views)
    {
        // Camera 3 is captured through md.ui before the write lock; unlike NewViewOp, this uses
        // getCamera rather than getPredefCamera.
        CameraRecord state = md.ui( () ->
        {
            Camera cam = app.getModelView().getCamera(3);
            return cam.capture();
        });

        try ( MerlinData.WriteLock lock = md.lockWrite() )
        {
            Undo.begin(intl("Save Viewpoint"));
            for ( View view : views )
            {
                // An existing viewpoint is updated in place, recording only its camera data for
                // undo. Otherwise a new viewpoint is attached, and the view's VIEWPOINT property
                // is recorded instead.
                view.getOptionalViewpoint().ifPresentOrElse( existingVP ->
                    {
                        Undo.insertUndoEntry_propRestore(md, existingVP, 
                            Viewpoint.PROP_CAMDATA);

                        existingVP.setViewpointState(state);
                    },
                    () ->
                    {
                        Viewpoint vp = new Viewpoint();
                        vp.setViewpointState(state);
                        Undo.insertUndoEntry_propRestore(md, view, 
                            View.VIEWPOINT);

                        view.set(View.VIEWPOINT, vp);
                    });
            }
            Undo.end(md);
        }
    }
}
