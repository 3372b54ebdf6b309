/*
 * Adds egress components to the model, placing each one in the group that FloorSortActions chooses
 * for it. An undo delete entry is recorded per component, and the components can optionally be
 * made the selection; the varargs overloads forward to the collection form.
 */
package merlin.builders;

import java.util.Arrays;
import java.util.Collection;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

public class NewCompUtil {

    public static void addEgressComp(MerlinData md, IEgressComp... comps) {
        // Selects the added components by default.
        addEgressComp(md, true, comps);
    }

    public static void addEgressComp(MerlinData md, boolean doSelect, IEgressComp... comps) {
        addEgressComps(md, doSelect, Arrays.asList(comps));
    }

    public static void addEgressComps(MerlinData md, boolean doSelect, Collection<? extends IEgressComp> comps) {
        for (IEgressComp comp : comps) {
            Composite<?> node = FloorSortActions.chooseGroup(md, comp);
            assert node != null;
            // The undo entry is inserted before the add, so undoing removes the component from the
            // same group.
            Undo.insertUndoEntry_delete(node, comp);
            node.add(comp);
        }
        if (doSelect) {
            md.selection.set(comps);
        }
    }

}
