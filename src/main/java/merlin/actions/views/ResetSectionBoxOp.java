/*
 * Replaces the bounds of section boxes with freshly generated ones, as one undo step. The targets
 * are the active view's box when nothing is selected; otherwise they are the section boxes taken
 * from the selection. update reacts to the same events as AddSectionBoxOp and enables the action
 * only when such a box exists.
 */
package merlin.actions.views;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.views.SectionBox;
import merlin.data.views.ViewRoot;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class ResetSectionBoxOp extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ResetSectionBoxOp(), 
        intl("&Reset Section Box,-,Resets the selected section box(es) to the visible objects."));

    public ResetSectionBoxOp()
    {
        { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getAppData();
        assert(md != null);

        IEventRecord<SectionBox> sbEvents = events.getEvents(SectionBox.class);
        
        if ( SelectionObserver.isSelectionEvent(events) ||
            events.changed(md.views, ViewRoot.ACTIVE_VIEW) ||
            sbEvents.hasAddedObjs() || sbEvents.hasRemovedObjs() )
        {
            updateEnabled(md);
        }
    }

    private void updateEnabled(MerlinData md)
    {
        // These branches match the supplier in run, so the action is enabled only when run has at
        // least one box to reset.
        if ( md.selection.isEmpty() )
            setEnabled( md.views.getActiveView()
                .getOptionalSectionBox().isPresent() );
        else
            setEnabled( !md.selection.isDeepEmpty(SectionBox.class) );
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Supplier<Collection<SectionBox>> getSections = () ->
        {
            // get throws on an empty Optional, so this path relies on updateEnabled having seen a
            // box on the active view.
            if ( md.selection.isEmpty() )
                return List.of(md.views.getActiveView()
                    .getOptionalSectionBox().get());
            else
                return md.selection.flatten(SectionBox.class);
        };

        Collection<SectionBox> selected = getSections.get();

        /* stash away the visible geometry bounds of the entire document and
           use it as a default for the bounds */
        try ( MerlinData.WriteLock unused = md.lockWrite() )
        {
            Undo.begin( intl("Reset Section Box") );
            for ( SectionBox sb : selected )
            {
                // Each box's BOUNDS is recorded before it changes, so a single undo restores every
                // box.
                Undo.insertUndoEntry_propRestore(md, sb, 
                    SectionBox.BOUNDS);
                
                // Every box gets bounds from generateSectionBoxBounds, regardless of which view
                // owns it or what it held before.
                sb.set(SectionBox.BOUNDS, 
                    SectionBox.generateSectionBoxBounds(app));
            }
            Undo.end(md);
        }
    }
}
