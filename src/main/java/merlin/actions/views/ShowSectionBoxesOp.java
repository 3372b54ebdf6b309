/*
 * A toggle action whose checked state mirrors whether section boxes are shown: checked means the
 * display filter is not hiding every SectionBox. Toggling rewrites the display filter under a
 * write lock, hiding all section boxes or removing the filter for that type. The resulting
 * DisplayFilter change reaches update as an event, which re-reads the filter and resyncs the
 * checked state. The constructor syncs the state once before registering as an observer, so the
 * action is correct before any event arrives.
 */
package merlin.actions.views;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.UIHook;
import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.data.views.SectionBox;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowSectionBoxesOp extends AMerlinBoolAction implements IEventObserver {

    // ----------------------------------------------------------------------
    /*-----------------*\
    |*    Constants    *|
    \*-----------------*/

    private static final long serialVersionUID = 1;

    /**
     * Localized name shared by the super constructor and the UI hook.
     */
    private static final String s_name = Intl.intl("Show Section Boxes");

    // ----------------------------------------------------------------------
    /*------------------------*\
    |*    Public Constants    *|
    \*------------------------*/

    public static final UIHook UI_HOOK = new UIHook(new ShowSectionBoxesOp(), s_name);

    // ----------------------------------------------------------------------
    /*--------------------------------*\
    |*    Construction / Destruction  *|
    \*--------------------------------*/

    /**
     * Create a new show section boxes op.
     */
    public ShowSectionBoxesOp() {
        super(s_name, true);

        // Reads the current filter so the initial checked state matches the data.
        updateState();
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    // ----------------------------------------------------------------------
    /*--------------*\
    |*    Methods   *|
    \*--------------*/

    @Override
    protected void work(MerlinData data, boolean selected) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            // The selected argument is the new toggle state: unchecked hides every section box,
            // checked clears the filtering for the type.
            if (!selected) {
                data.displayFilter.filterAllOfType(SectionBox.class);
            } else {
                data.displayFilter.filterNoneOfType(SectionBox.class);
            }
        }
    }

    // ----------------------------------------------------------------------
    /*--------------------------*\
    |*    IEventObserver Impl   *|
    \*--------------------------*/

    @Override
    public void update(Events events) {
        // Only DisplayFilter modifications can change the answer; all other events are ignored.
        if (events.getEvents(DisplayFilter.class).isModified()) {
            updateState();
        }
    }

    private void updateState() {
        MerlinData md = MerlinApp.getAppData();
        // Checked unless every section box is filtered, so a partial filter still shows as
        // checked.
        setSelected(!md.displayFilter.isFilteringAllOf(SectionBox.class));
    }
}
