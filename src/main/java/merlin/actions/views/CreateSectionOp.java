/*
 * Fits a section box around the selected geometry and places it either on the active view or, at
 * the user's choice, on a new view that becomes active. update appends "..." to the menu name when
 * the active view already has a box, because running then asks a question first. The action is
 * enabled only for a selection that contains geometry and no legacy tour. run asks that question
 * outside the write lock. Under the lock, as one undo step, it optionally creates the view with a
 * captured camera state, computes bounds through getSectionBoxBounds, and sets and selects the
 * box.
 */
package merlin.actions.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.views.LegacyTour;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.data.views.Viewpoint;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.AgentDispMgr;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class CreateSectionOp extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new CreateSectionOp(), 
        intl("&Create Section,-,Create Section Box from selection."));

    /**
     * Holds the last answer given in the dialog, so the next prompt preselects it. It stays null
     * until the dialog is first answered, and until then the modify option is preselected.
     */
    private Object d_prevSel = null;

    public CreateSectionOp()
    {
        { MerlinApp.getApp().getData().getEvents().addObserver(this); }
        // Starts disabled until the first selection event reaches update.
        setEnabled(false);
    }

    @Override
    public void update(Events events)
    {
        if ( SelectionObserver.isSelectionEvent(events) )
        {
            MerlinData md = MerlinApp.getAppData();
            assert(md != null);

            md.views.getActiveView().getOptionalSectionBox()
                .ifPresentOrElse( 
                    (sb) -> UI_HOOK.setName(intl("Create Section...")),
                    () -> UI_HOOK.setName(intl("Create Section")) );
            
            updateEnabled(md);
        }
    }

    private void updateEnabled(MerlinData md)
    {
        // it is sketchy that creating a section requires us to run, and 
        // capture camera state, which by definition must be done in the 
        // UI thread.  That a potential deadlock...
        if ( !md.selection.isDeepEmpty(LegacyTour.class) )
        {
            setEnabled(false);
        }
        else
        {
            // Enabled only when the selection yields at least one geometry source.
            setEnabled( !md.selection.flatten(IMerlinGeomSrc.class)
                .isEmpty() );
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md) 
    { 
        View activeView = md.views.getActiveView();

        boolean createNewView = false;

        // The prompt appears only when a box would be overwritten; otherwise the box goes straight
        // onto the active view.
        if ( activeView.getOptionalSectionBox().isPresent() )
        {
            String msg = intl("The active view already has a section box. "
                + "How would\nyou like to proceed?");
                
            String newView = intl("Create a new view with the section box.");
            String resetBox = intl("Modify the section box in the active view.");

            Object initSel = 
                (d_prevSel != null ? d_prevSel : resetBox);

            Object sel = JOptionPane.showInputDialog(
                app.getActiveFrame(), msg, 
                intl("Section Box Exists"),
                JOptionPane.QUESTION_MESSAGE,
                null, new Object[]{resetBox, newView}, initSel);
            // A null result means the dialog was cancelled, so nothing changes and the remembered
            // answer is kept.
            if ( sel == null )
                return;
            d_prevSel = sel;
            // sel is one of the two option strings, so anything other than the new-view text keeps
            // the active view as the target.
            if ( newView.equals(sel) )
                createNewView = true;
        }

        try ( MerlinData.WriteLock lock = md.lockWrite() )
        {
            Undo.begin(intl("Create Section Box"));

            // The geometry is read under the lock, so the bounds match the model state this step
            // changes.
            List<IMerlinGeomSrc> objs = 
                md.selection.flatten(IMerlinGeomSrc.class)
                    .stream().toList();

            View view = null;

            if ( createNewView )
            {
                // Passing the current child count as the index appends the new view after the
                // existing top-level views.
                View newView = new View( 
                    md.viewNameGen.nextName() );

                // set up a default viewpoint
                AddObject.add(md, md.views, md.views.getChildren().size(), 
                    newView);

                // md.ui runs the lambda and hands back the captured CameraRecord; predefined
                // camera 3 is the one recorded, as in NewViewOp.
                CameraRecord state = md.ui( () ->
                {
                    ModelView mv = app.getModelView();
                    Camera mvcam = mv.getPredefCamera(3);
                    return mvcam.capture();
                });
                
                Viewpoint vp = new Viewpoint();
                vp.setViewpointState(state);
                Undo.insertUndoEntry_propRestore(md, newView, 
                    View.VIEWPOINT);
                
                newView.set(View.VIEWPOINT, vp);

                // we also insert an undo entry to update the active 
                // page, so that the user can see what they're working 
                // on :)
                Undo.insertUndoEntry_propRestore(md, md.views, 
                    ViewRoot.ACTIVE_VIEW);

                // The undo entry above also covers this switch, so undo makes the previously
                // active view active again.
                md.views.set(ViewRoot.ACTIVE_VIEW, newView);

                view = newView;
            }
            else
            {
                view = activeView;
            }

            // The bounds come only from the selected geometry, not from the whole scene.
            AABox bounds = getSectionBoxBounds(app, objs);

            SectionBox sb = new SectionBox( bounds );

            // Recording SECTION_BOX first lets undo restore the previous box, or the absence of
            // one on a new view.
            Undo.insertUndoEntry_propRestore(md, view, View.SECTION_BOX);
            view.set( View.SECTION_BOX, sb );

            Undo.insertUndoEntry_restoreSelection(md);
            // The restore-selection entry brings back the old selection on undo, while the new box
            // becomes the selection now so it can be adjusted at once.
            md.selection.set(sb);

            Undo.end(md);
        }
    }

    /**
     * Builds one union box from the display objects of the given sources plus the boxes that the
     * agent display managers report for any egress agents among them. The union then passes
     * through SectionBox.finalizeSectionBounds.
     */
    private static 
    AABox getSectionBoxBounds(MerlinApp app, 
        Collection<? extends IMerlinGeomSrc> objs)
    {
        List<Object3D> displays = new ArrayList(objs.size());

        // bounding boxes for simple geometry comes from the 
        // base object holding the triangle buffers
        displays.addAll(theUtil.filter(
            app.getModelView().getDisplayManager().getDisplayObjs(objs),
            Object3D.class));

        BoundsCalculator boundsCalc = new BoundsCalculator();
        boundsCalc.add( theUtil.toArray(displays, Object3D.class) );

        // add in bounding boxes from agents
        List<EgressAgent> agents = objs.stream()
            .filter( (o) -> o instanceof EgressAgent )
            .map( (o) -> (EgressAgent) o )
            .toList();

        // Every agent display manager is asked, even when the agent list is empty, and each result
        // is merged into the same calculator.
        for ( AgentDispMgr mgr : app.getModelView().getAgentDispMgrs() )
            boundsCalc.add( mgr.getBoundingBox(agents) );

        return SectionBox.finalizeSectionBounds(boundsCalc.getBounds());
    }
}
