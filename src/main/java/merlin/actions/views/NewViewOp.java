/*
 * Adds a view that stores the current camera state and makes it both the active view and the
 * selection, in one undo step. The camera is captured through md.ui before the write lock is
 * taken. The view is appended to the selected view node, or to the view root when none is
 * selected, and copies the active view's section box if there is one. UI_HOOK's instance is
 * enabled only for an empty selection or a single view root or view node. MENU_HOOK's instance
 * overrides update and enables itself on every event it receives.
 */
package merlin.actions.views;

import java.util.Set;

import merlin.EntryPointFactory;
import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.views.IViewObj;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.data.views.Viewpoint;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewViewOp extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new NewViewOp(), 
        intl("New View,-,Add a view initialized to the current perspective view."), 
        EntryPointFactory.cameraIcon );

    /**
     * The anonymous subclass keeps the observer registration of the constructor but replaces the
     * selection check with an unconditional enable.
     */
    public static final UIHook MENU_HOOK = new UIHook( new NewViewOp()
    {
        @Override
        public void update(Events events) { setEnabled(true); }
    },
        intl("New View,-,Add a view initialized to the current perspective view."), 
        EntryPointFactory.cameraIcon );

    public NewViewOp()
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
        // only enable new view op in the context of view nodes
        setEnabled( md.selection.isSingleExclusive(ViewRoot.class) ||
            md.selection.isSingleExclusive(ViewRoot.ViewNode.class) ||
            md.selection.isEmpty() );
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // Predefined camera 3 is captured through md.ui, which returns the lambda's result here,
        // before the write lock is taken.
        CameraRecord state = md.ui( () ->
        {
            ModelView mv = app.getModelView();
            Camera mvcam = mv.getPredefCamera(3);
            return mvcam.capture();
        });

        try ( MerlinData.WriteLock lock = md.lockWrite() )
        {
            // Composites support addition of 1 or more models.  Select the 
            // group we're going to.  
            Composite<IViewObj> group = null;
            Set<ViewRoot.ViewNode> selCamGroups = md.selection.getSelected(ViewRoot.ViewNode.class);

            // If several view nodes are selected, the first one returned by the set's iterator
            // receives the view.
            if ( !selCamGroups.isEmpty() )
                group = (Composite) selCamGroups.iterator().next();
            else
                group = md.views;

            Undo.begin( intl("Add View") );

            View newView = new View( md.viewNameGen.nextName() );

            // An index equal to the child count appends the view after the existing children.
            AddObject.add(md, group, group.getChildren().size(), newView);

            Viewpoint vp = new Viewpoint();
            vp.setViewpointState(state);
            Undo.insertUndoEntry_propRestore(md, newView, 
                View.VIEWPOINT);
            
            newView.set(View.VIEWPOINT, vp);

            // get the active view, and copy its section box if it has one
            md.views.getActiveView().getOptionalSectionBox().ifPresent( activeSB ->
            {
                SectionBox newSB = activeSB.clone();
                Undo.insertUndoEntry_propRestore(md, newView, 
                    View.SECTION_BOX);
                newView.set(View.SECTION_BOX, newSB);
            });

            // restore selection so that user can start editing new view
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(newView);

            // ACTIVE_VIEW is recorded so that undo also returns to the previously active view.
            Undo.insertUndoEntry_propRestore(md, md.views, 
                ViewRoot.ACTIVE_VIEW);

            md.views.set(ViewRoot.ACTIVE_VIEW, newView);

            Undo.end(md);
        }
    }
}
