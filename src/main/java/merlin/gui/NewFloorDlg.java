/*
 * Shows a dialog that asks for the Z location of a new floor and two choices: whether to make it
 * the active floor, and whether to resort existing egress components into it. The location field
 * starts with a value extrapolated from the floors already in the application's data. When the
 * dialog is validated, a location equal to the working Z of any existing floor, nested floors
 * included, is rejected. Callers can preset the location and the resort box with the setters, then
 * read the results back through the getters and setActive.
 */
package merlin.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

public class NewFloorDlg extends guiDialog {
    private static final long serialVersionUID = -867758707452381313L;
        
    /**
     * The initial value is replaced in the constructor by the predicted location, so the
     * constructor argument is never what the user sees first.
     */
    private final MerlinUDF d_zlocFld = new MerlinUDF(0);
    private final guiCheckBox d_setActiveCB;
    private final guiCheckBox d_sortCompsCB;
    
    public NewFloorDlg(JFrame parent) {
        super(parent, Intl.intl("New Floor"), 9);
        
        // Prediction reads the global application data, so a model with at least one floor must
        // exist before this dialog is built.
        d_zlocFld.setValue(predictNextFloorLoc());
        d_setActiveCB = new guiCheckBox(Intl.intl("Set as active floor."));
        d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing egress components into new floor."));
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[]{Intl.intl("Enter Floor Location:"), d_zlocFld});
        gb.addRow(new Object[]{d_setActiveCB,2});
        gb.addRow(new Object[]{d_sortCompsCB,2});
        gb.finalizeRows();
    }
    
    /**
     * With exactly one floor, returns that floor's Z plus MIN_AUTO_FLOOR_DIST. Otherwise it
     * repeats the gap between the two highest floors, e.g. floors at 0, 3 and 6 give 6 + (6 - 3) =
     * 9. If the gap is zero it falls back to the minimum distance. An empty floor list is not
     * handled here.
     */
    private UnitDouble predictNextFloorLoc() {
        final MerlinData md = MerlinApp.getApp().getData();
        final UnitDouble defDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
        
        if (md.floors.getMembers().size() == 1) {
            Floor existing = md.floors.getMembers().iterator().next();
            final UnitDouble loc = existing.getWorkingZ();
            return loc.add(defDist);
        } else {
            assert md.floors.getMembers().size() > 1;
            final Floor[] floors = md.floors.getMembers().toArray(new Floor[md.floors.getMembers().size()]);
            // Sorts ascending by working Z, so the last two entries are the highest and
            // second-highest floors.
            Arrays.sort(floors, new Comparator<Floor>() {

                @Override
                public int compare(Floor o1, Floor o2) {
                    return o1.getWorkingZ().compareTo(o2.getWorkingZ());
                }
            });
            final UnitDouble lastloc = floors[floors.length-1].getWorkingZ();
            final UnitDouble nextLastLoc = floors[floors.length-2].getWorkingZ();
            final UnitDouble newloc = lastloc.add(lastloc.sub(nextLastLoc));
            // This is true when the two highest floors share the same Z, e.g. both at 6, which
            // gives a zero gap and would predict a floor on top of an existing one.
            if (newloc.equals(lastloc)) {
                return lastloc.add(defDist);
            } else {
                return newloc;
            }
        }
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;

        final MerlinData md = MerlinApp.getApp().getData();
        final UnitDouble loc = (UnitDouble)d_zlocFld.getValue();
        
        for(Floor floor : md.floors.getDeepMembers(Floor.class)) 
            if (floor.getWorkingZ().equals(loc)) {
                // When showWarn is false, the clash is still rejected but with no message dialog.
                if (showWarn) {
                    final String msg = String.format(
                            Intl.intl("A floor already exists at Z=%s."), 
                            MerlinUtil.format(loc,0));
                    final String title = Intl.intl("Invalid Location");
                    JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        
        return true;
    }

    public void setFloorLoc(UnitDouble loc) {
        d_zlocFld.setValue(loc);
    }
    
    public void setAutoResort(boolean autoResort) {
        d_sortCompsCB.setSelected(autoResort);
    }
    
    /**
     * Despite its name this changes nothing; it only reports whether the user ticked the
     * active-floor box.
     */
    public boolean setActive() {
        return d_setActiveCB.isSelected();
    }
    
    public UnitDouble getFloorLoc() {
        return (UnitDouble)d_zlocFld.getValue();
    }
    
    public boolean getAutoResort() {
        return d_sortCompsCB.isSelected();
    }
}
