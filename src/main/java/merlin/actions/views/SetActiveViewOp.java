/*
 * Enables a "set active view" operation when the selection points to exactly one view other than
 * the active one, and on run makes that view active. The target is either a single selected View
 * or the parent of a single selected Viewpoint. The constructor registers with SelectionObserver
 * for View and Viewpoint selections and sets the initial enabled state at once. Each update
 * recomputes the state from the application data. The static setActiveViewOp makes the change
 * under a write lock inside one undo group.
 */
package merlin.actions.views;

import java.util.Optional;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.data.views.Viewpoint;

import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;

public class SetActiveViewOp extends AMerlinOp implements IEventObserver {

    // ----------------------------------------------------------------------
    /*-----------------*\
    |*    Constants    *|
    \*-----------------*/

    public static final UIHook UI_HOOK = new UIHook(new SetActiveViewOp(), Intl.intl("&Set Active,-,Set as the active view"));

    // ----------------------------------------------------------------------
    /*--------------------------------*\
    |*    Construction / Destruction  *|
    \*--------------------------------*/

    public SetActiveViewOp() {
        // Selection changes touching View or Viewpoint objects trigger update; update ignores its
        // argument, so passing null just computes the initial enabled state.
        SelectionObserver.add(this, View.class, Viewpoint.class);
        update(null);
    }

    // ----------------------------------------------------------------------
    /*--------------*\
    |*    Methods   *|
    \*--------------*/

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        updateEnabled(md);
    }

    /**
     * A single selected View wins. Several selected Views give no target, even if a Viewpoint is
     * also selected. Otherwise a lone selected Viewpoint yields its parent view. In every branch
     * the active view itself is rejected, so selecting only the current active view disables the
     * op.
     */
    private static Optional<View> getView(MerlinData vd) {
        View activeView = vd.views.getActiveView();
        Predicate<? super View> filter = Filters.reject(activeView);

        IFilteredCollection<View> selViews = vd.selection.flatten(View.class);
        if (selViews.size() == 1) {
            return selViews.stream()
                    .filter(filter)
                    .findFirst();
        } else if (!selViews.isEmpty()) {
            return Optional.empty();
        }

        IFilteredCollection<Viewpoint> selViewpoints = vd.selection.flatten(Viewpoint.class);
        if (selViewpoints.size() == 1) {
            Viewpoint vp = selViewpoints.iterator().next();
            // The parent is cast to View, then dropped by the filter if it is already the active
            // view.
            return Optional.of((View) vp.getParent())
                    .filter(filter);
        }

        return Optional.empty();
    }

    private void updateEnabled(MerlinData vd) {
        Optional<View> view = getView(vd);
        setEnabled(view.isPresent());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Optional<View> view = getView(md);
        // The target is resolved again at run time; with none, the op does nothing.
        if (!view.isPresent()) {
            return;
        }
        setActiveViewOp(md, view.get());
    }

    public static void setActiveViewOp(MerlinData md, View view) {
        ViewRoot viewRoot = md.views;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Set Active View"));
            // The restore entry records the current ACTIVE_VIEW value, so it must be inserted
            // before the set below for undo to bring back the previous view.
            Undo.insertEntry(md, Undo.global().newPropRestoreOp(ViewRoot.ACTIVE_VIEW, viewRoot, false));
            md.views.set(ViewRoot.ACTIVE_VIEW, view);
            Undo.end(md);
        }
    }
}
