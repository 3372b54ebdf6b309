/*
 * Adds a default section box to each target view that lacks one, as a single undoable step, and
 * keeps its menu entry's enabled state and description current. When nothing is selected, the
 * target is the active view; otherwise the targets are views taken from the selection. update
 * listens to model events and recomputes the enabled state only on selection changes, active-view
 * changes, or section boxes being added or removed. run collects its targets before taking the
 * write lock, then sets a new box on each view without one and finally selects the new boxes.
 */
package merlin.actions.views;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

public class AddSectionBoxOp extends AMerlinOp implements IEventObserver
{
    /**
     * The constructor reaches the app's data and its event list, so both must exist when this
     * class is first loaded.
     */
    public static final UIHook UI_HOOK = new UIHook(new AddSectionBoxOp(), 
        intl("&Add Section Box,-,Add a section box to the selected view(s)"));

    public AddSectionBoxOp()
    {
        { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getAppData();
        assert(md != null);

        IEventRecord<SectionBox> sbEvents = 
            events.getEvents(SectionBox.class);
        
        // Other events cannot change which views lack a box, so they are ignored.
        if ( SelectionObserver.isSelectionEvent(events) ||
            events.changed(md.views, ViewRoot.ACTIVE_VIEW) ||
            sbEvents.hasAddedObjs() || sbEvents.hasRemovedObjs() )
        {
            updateEnabled(md);
        }
    }

    private void updateEnabled(MerlinData md)
    {
        // With an empty selection the action works on the active view, so it is enabled only while
        // that view has no box.
        if ( md.selection.isEmpty() )
        {
            setEnabled( md.views.getActiveView()
                .getOptionalSectionBox().isEmpty() );
            UI_HOOK.setShortDesc(
                intl("Adds a section box to the active view."));
        }
        else
        {
            // One selected view without a box is enough to enable the action; views that already
            // have one are skipped in run, so a mixed selection still does useful work.
            Set<View> views = md.selection.getDeepSelected(View.class);
            setEnabled(views.stream()
                .anyMatch(v -> v.getOptionalSectionBox().isEmpty() ) );
            UI_HOOK.setShortDesc(
                intl("Add a section box to the selected view(s)."));
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // The supplier applies the same empty-selection rule as updateEnabled, and it is evaluated
        // once, before the write lock is taken.
        Supplier<Collection<View>> getViews = () ->
        {
            if ( md.selection.isEmpty() )
                return List.of(md.views.getActiveView());
            else
                return md.selection.flatten(View.class);
        };

        Collection<View> views = getViews.get();

        try ( MerlinData.WriteLock lock = md.lockWrite() )
        {
            Undo.begin(intl("Add Section Box"));

            LinkedIdentityHashSet<Object> boxes = 
                new LinkedIdentityHashSet();

            for ( View view : views )
            {
                // Views that already own a box keep it; their box and its undo history are not
                // touched.
                if ( view.getOptionalSectionBox().isEmpty() )
                {
                    AABox modelSceneBounds = 
                        SectionBox.generateSectionBoxBounds(app);
                    
                    SectionBox sb = new SectionBox( modelSceneBounds );

                    // Recording SECTION_BOX before the set means undo returns this view to having
                    // no box.
                    Undo.insertUndoEntry_propRestore(md, view, 
                        View.SECTION_BOX);

                    view.set(View.SECTION_BOX, sb);

                    boxes.add(sb);
                }
            }

            // restore the section box selection - handy for undo/redo
            Undo.insertUndoEntry_restoreSelection(md);
            // If every target already had a box, the set is empty and the selection is set to
            // nothing.
            md.selection.set(boxes);

            // This closes the step opened by Undo.begin, so every entry above undoes together.
            Undo.end(md);
        }
    }
}
