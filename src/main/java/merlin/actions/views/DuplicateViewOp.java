/*
 * Clones each selected view, gives the copy a unique name and places it directly after its
 * original in the same parent, as one undo session that ends with the copies selected. run first
 * gathers the distinct parents of the selected views. For each parent it builds the new member
 * order, adds the copies, and applies that order through a ReorderGroupOp whose entry joins the
 * session. The action is enabled only while the selection is exclusive to view roots, view nodes
 * and views.
 */
package merlin.actions.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.ReorderGroupOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;

public class DuplicateViewOp extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook( new DuplicateViewOp(),
        intl("&Duplicate View,-,Duplicates the selected view(s)") );

    public DuplicateViewOp()
    {
        SelectionObserver.add(this, View.class);
        // update ignores its argument, so passing null just sets the initial enabled state.
        update(null);
    }

    @Override
    public void update(Events events)
    { 
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md.selection.isExclusive(ViewRoot.class, 
            ViewRoot.ViewNode.class, View.class) ); 
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Set<View> views = new LinkedIdentityHashSet(
            md.selection.flatten(View.class));

        // create a parallel collection of ViewGroups

        Set<Composite<? super View>> affectedParents = 
            new LinkedIdentityHashSet();

        for ( View view : views )
        {
            Composite<? super View> cparent;
            // A view whose parent is not a Composite is treated as a child of the view root.
            Object parent = md.hierarchy.getParent(view);
            if ( parent instanceof Composite<?> c )
                cparent = ( (Composite<? super View>) c );
            else
                cparent = md.views;
            affectedParents.add(cparent);
        }

        try ( MerlinData.WriteLock lock = md.lockWrite() )
        {
            try ( UndoFramework.UndoSession unused = Undo.begin(md, 
                intl("Duplicate View(s)")) )
            {
                // The generator starts from the names of all existing views. Each new name is
                // registered right after use, so a copy clashes neither with existing views nor
                // with earlier copies.
                NameGenerator nameGen = 
                    md.viewNameGen.asNameGenerator(md.views.flatten(View.class), 
                        NamedMerlinObj::getName);

                List<View> allNewViews = new ArrayList(views.size());

                // for each parent, insert a new view after each selected view,
                // then performan ReorderGroupOp
                for ( Composite<? super View> parent : affectedParents )
                {
                    List<View> newViews = new ArrayList();
                    // newOrder lists every current member in order, with each copy inserted
                    // directly after its original; members A, B, C with B selected give A, B, copy
                    // of B, C.
                    List<IMerlinObj> newOrder = 
                        new ArrayList(parent.getChildren().size());

                    for ( IMerlinObj child : parent.getMembers() )
                    {
                        if ( !views.contains(child) )
                        {
                            newOrder.add(child);
                            continue;
                        }

                        if ( child instanceof View view )
                        {
                            View newView = view.clone();

                            String name = nameGen.generateValidName(newView.getName());
                            newView.setName(name);
                            nameGen.registerName(name);
                            
                            newViews.add(newView);
                            newOrder.add(child);
                            newOrder.add(newView);

                            allNewViews.add(newView);
                        }
                    }

                    // The copies are added before the reorder, so the reorder finds them among the
                    // members and only has to move them into place.
                    AddObject.add(md, parent, newViews, false);

                    // A snapshot of the current members is passed as the old order, together with
                    // the wanted order.
                    ReorderGroupOp reorderOp = new ReorderGroupOp(parent,
                        new ArrayList(parent.getMembers()), newOrder);
                    // perform applies the reorder and returns its undo entry, which is inserted
                    // into the same session.
                    Undo.insertEntry(md, reorderOp.perform());
                }

                // return selection to the user
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(allNewViews);
            }
        }
    }
}
