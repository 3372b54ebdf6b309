/*
 * Shows a NodeComboModel's items in a combo box, indenting each row by the depth the model records
 * for it; the selected-node methods pass straight through to the model.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import merlin.util.MerlinUtil;

/** Combo box of group nodes, each indented by its depth in the tree. */
public class NodeComboBox<T> extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	private final NodeComboModel<T> d_model;

	public NodeComboBox(NodeComboModel<T> model) {
		super(model);
		d_model = model;
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value instanceof Component) {
					return (Component)value;
				}
				super.getListCellRendererComponent(list, (value instanceof String) ? value : MerlinUtil.getName(value), index, isSelected, cellHasFocus);
				// Rows of the open list (index 0 or more) get 2 + 12 pixels per depth level, so a
				// node at depth 2 is indented 26 pixels. The closed box's own display comes with
				// index -1 and keeps a 2-pixel inset.
				setBorder(BorderFactory.createEmptyBorder(0, (index >= 0) ? 2 + 12 * d_model.getDepth(value) : 2, 0, 0));
				return this;
			}
		});
	}

	public T getSelectedNode() {
		return d_model.getSelectedNode();
	}

	public void setSelectedNode(T node) {
		d_model.setSelectedNode(node);
	}
}
