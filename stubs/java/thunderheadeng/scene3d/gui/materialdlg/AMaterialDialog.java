/*
 * Stand-in for the renderer's material dialog, written from the project's calls: a plain Swing
 * dialog listing the materials of a database, with buttons for the subclass's actions. The choice
 * is the selected material (null, if allowed, for none).
 */
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AMaterialDialog<M extends IMaterial, DB extends IMaterialDB> extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Listens to the button that picks a texture image, which starts in the default file's folder.
	 * This dialog has no such button, so the file is not kept.
	 */
	public static class ImageBtnListener {
		public static final ImageBtnListener INSTANCE = new ImageBtnListener();

		public void setDefaultFile(File file) {
		}
	}

	protected final DB d_texDB;
	protected M d_choice;

	private final Class<M> d_type;
	private final boolean d_includeNull;
	private final Events d_events;
	private final DefaultListModel<M> d_model = new DefaultListModel<>();
	private final JList<M> d_list = new JList<>(d_model);
	private final IEventObserver d_observer = events -> refresh();

	public AMaterialDialog(JFrame parent, String title, Events events, Class<M> type, DB texDB, M init,
			boolean includeNull) {
		super(parent, title, true);
		d_events = events;
		d_type = type;
		d_texDB = texDB;
		d_includeNull = includeNull;

		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? "(none)" : value, index, isSelected,
						cellHasFocus);
			}
		});
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && d_list.getSelectedIndex() >= 0)
				d_choice = d_list.getSelectedValue();
		});
		d_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && preSave())
					dispose();
			}
		});

		JPanel actions = new JPanel(new GridLayout(0, 1, 4, 4));
		actions.add(button("New...", this::actionNew));
		actions.add(button("Import...", this::actionImport));
		actions.add(button("Remove", this::actionRemove));
		actions.add(button("Remove Unused", this::actionRemoveUnused));
		JPanel east = new JPanel(new BorderLayout());
		east.add(actions, BorderLayout.NORTH);
		JPanel south = new JPanel();
		south.add(button("Close", e -> {
			if (preSave())
				dispose();
		}));

		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(d_list), BorderLayout.CENTER);
		content.add(east, BorderLayout.EAST);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);

		refresh();
		setChoice(init);
		setSize(420, 360);
		setLocationRelativeTo(parent);
	}

	private static JButton button(String text, ActionListener action) {
		JButton btn = new JButton(text);
		btn.addActionListener(action);
		return btn;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		d_events.addObserver(d_observer);
	}

	@Override
	public void removeNotify() {
		d_events.removeObserver(d_observer);
		super.removeNotify();
	}

	/**
	 * Lists the materials of the database again, keeping the choice.
	 */
	private void refresh() {
		M choice = d_choice;
		d_model.clear();
		if (d_includeNull)
			d_model.addElement(null);
		for (M mat : d_texDB.flatten(d_type))
			d_model.addElement(mat);
		setChoice(choice);
	}

	public M getChoice() {
		return d_choice;
	}

	protected void setChoice(M choice) {
		d_choice = choice;
		int ix = d_model.indexOf(choice);
		if (ix >= 0) {
			d_list.setSelectedIndex(ix);
			d_list.ensureIndexIsVisible(ix);
		} else {
			d_list.clearSelection();
		}
	}

	public void actionNew(ActionEvent e) {
	}

	public void actionImport(ActionEvent e) {
	}

	public void actionRemove(ActionEvent e) {
	}

	public void actionRemoveUnused(ActionEvent e) {
	}

	/**
	 * Commits pending edits before an action; false if they could not be committed. This dialog has
	 * no edit fields, so there is nothing pending.
	 */
	protected boolean preSave() {
		return true;
	}

	protected void showException(Exception e, String msg) {
		JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * New material attributes with the given diffuse texture (none if null).
	 */
	protected MatAttrs newAttrs(Texture diffuse) {
		return new MatAttrs(diffuse);
	}

	/**
	 * Stores edited size and attributes into the material.
	 */
	protected abstract void commitMaterial(M entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
			Component source);

	protected abstract ImageBtnListener getImageBtnListener();

	protected abstract IUnitSrc getLengthUnit();

	protected abstract IUnitSrc getPercentageUnit();

	protected abstract IUnitSrc getUnitlessUnit();
}
