/*
 * Adds a new scripting queue, named from the queue name generator, to a queue composite within one
 * undo group that also records the selection, then selects the new queue. The main-menu instance
 * always adds to md.queues; the context-menu instance observes the selection, is enabled from it,
 * and adds to the selected queue group when there is one.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command for creating a new scripting queue.
 */
public class NewQueueObject extends AMerlinOp implements IEventObserver
{
    static final private String s_uiHookLbl = Intl.intl("New Queue...");
    /**
     * Main-menu variant with icon; it never registers for selection, so update does not run for
     * it.
     */
    static final public UIHook MENU_HOOK = 
            new UIHook(new NewQueueObject(true), s_uiHookLbl, EntryPointFactory.queueIcon);
    /**
     * Context-menu variant, enabled from the selection.
     */
    static final public UIHook CONTEXT_HOOK = new UIHook(new NewQueueObject(false), s_uiHookLbl);
    
    private final boolean d_mainMenu;
    
    public NewQueueObject(boolean mainMenu)
    {
        d_mainMenu = mainMenu;
        
        // Only the context variant tracks the selection; the initial update sets its enabled state
        // before any event arrives.
        if ( !d_mainMenu )
        {
            SelectionObserver.add(this, IMerlinObj.class);
            update(null);
        }
    }
    
    /**
     * Enabled only when the selection is a single exclusive QueueObjectComp.
     */
    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isSingleExclusive(QueueObjectComp.class));
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // Get write lock...
        try(MerlinData.WriteLock loc = md.lockWrite())
        {
            Undo.begin(Intl.intl("Add Queue"));

            // Find a place to put the new node.
            QueueObjectComp group = null;
            // The main menu ignores the selection; the context variant takes the first selected
            // queue group.
            if ( !d_mainMenu )
            {
                Set<QueueObjectComp> selQueueGroups = md.selection.getSelected(QueueObjectComp.class);
                if ( !selQueueGroups.isEmpty() )
                    group = selQueueGroups.iterator().next();
            }
            // Falls back to the top-level queue group when nothing usable was selected.
            if ( group == null )
            {
                group = md.queues;
            }

            // Create the object.
            QueueObject newQ = new QueueObject(md.queueObjectNameGen.getCurrentName());
            // Advances after the current name was used, so the next queue is offered a different
            // name.
            md.queueObjectNameGen.nextName();

            // Add to model tree.
            Undo.insertUndoEntry_delete(group, newQ);
            // The delete entry above is recorded before the add, so undo removes the queue.
            group.add(newQ);

            // Record the selection so undo restores it, then select the new node.
            Undo.insertUndoEntry_restoreSelection(md);
            // Selection changes only after its earlier state was recorded, so undo can restore it.
            md.selection.set(newQ);

            Undo.end(md);
        }
    }
}
