/*
 * Shows a dialog that lets the user pick a parent node from a combo box and type a name for a new
 * group node under it. The combo lists nodes of the given type that pass the filter, drawn from
 * the supplied roots, and the roots themselves can be chosen. The first selection is the explicit
 * initial node, or else the first selected node of that type in the model's selection. Choosing a
 * parent fills the name field with that node's suggested group name. Validation rejects an empty
 * name.
 */
package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDlg<T extends Composite> extends guiDialog {
    private static final long serialVersionUID = 8366577330919384316L;

    /**
     * The model passed to the combo box model, which needs it to build its node list.
     */
    private MerlinData d_mediator;
    private NodeComboBox<T> d_group;
    private guiTextField d_newGroupFld;
    
    public NewGroupDlg(JFrame owner, MerlinData md, final Collection<? extends T> roots, final T initial,
            final Class<T> type, final Predicate<? super T> filter, final String defGroupName) {
        super(owner,Intl.intl("Create Group Node"),9);
                        
        // data
        d_mediator = md;
        
        d_newGroupFld = new guiTextField(defGroupName);
        
        // With no initial node given, it falls back to the first node returned by the current
        // selection. Which node that is depends on the iteration order of the collection the
        // selection returns.
        T initialNode = initial;
        if (initialNode == null) {
            Collection<? extends T> selected = md.selection.getSelectedWithChildren(type);
            if (!selected.isEmpty()) {
                initialNode = selected.iterator().next();
            }
        }
        // The anonymous RootFinder ignores the MerlinData argument it receives and always returns
        // the roots and filter captured from the constructor. Because includeRoot returns true,
        // the roots themselves appear as choices.
        NodeComboModel<T> model = new NodeComboModel<T>(
                d_mediator, type, new NodeComboModel.RootFinder<T>() {

            @Override
            public Collection<? extends T> getRoots(MerlinData md) {
                return roots;
            }

            @Override
            public boolean includeRoot() {
                return true;
            }

            @Override
            public Predicate<? super T> getFilter(MerlinData md) {
                return filter;
            }});
        d_group = new NodeComboBox<T>(model);
        // Each time the selection changes, any name the user typed is overwritten with the new
        // parent's suggested name. A null selection leaves the field as it is.
        d_group.addActionListener(e -> {
            final T selected = d_group.getSelectedNode();
            if (selected != null) {
                d_newGroupFld.setText(selected.getNewGroupName());
            }
        });
        // When an initial node exists, its suggested name replaces defGroupName. The text is set
        // here directly, so the result does not depend on whether setSelectedNode fires the action
        // listener.
        if (initialNode != null) {
            d_group.setSelectedNode(initialNode);
            d_newGroupFld.setText(initialNode.getNewGroupName());
        }
        
        guiPanel p=this.getDialogPane();
        p.setLayout(new GridBagLayout());

        // The layout has two rows of label and field. Row is incremented only after the combo box
        // is placed, so the name label and field go on the second row, with 6 of top inset.
        int row = 0;
        GridBagUtil.add(p,new guiLabel(Intl.intl("Parent Group Node")+":"),
                0,row,1,1,0,0,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(p,d_group,
                1,row++,1,1,0,6,0,0,GridBagConstraints.HORIZONTAL,1.0,1.0,GridBagConstraints.WEST);
        GridBagUtil.add(p,new guiLabel(Intl.intl("Group Node Name")+":"),
                0,row,1,1,6,0,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(p,d_newGroupFld,
                1,row,1,1,6,6,0,0,GridBagConstraints.HORIZONTAL,1.0,1.0,GridBagConstraints.WEST);
    }
    
    public T getParentGroup() {
        return d_group.getSelectedNode();
    }

    public String getNewGroupName() {
        return d_newGroupFld.getText();
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
        
        // Only an exactly empty string is rejected; a name made only of spaces passes. Unlike the
        // floor dialog, the message is shown even when showWarn is false.
        if (getNewGroupName().equals("")) {
            final String msg = Intl.intl("Error: Please enter a name for the group node.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        return true;
    }
}
