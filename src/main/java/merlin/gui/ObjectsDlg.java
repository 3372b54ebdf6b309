/*
 * Lists the objects a CompositeManager supplies and edits the selected one in the editor a
 * subclass installs with setEditor; setEditor must come before init, because refresh calls the
 * editor. A list selection goes through choose and saveChanges, which may commit the pending entry
 * or cancel the move. The four buttons pass the same check and then run their manager call as a
 * model operation. d_current is the object the editor shows.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.EditObjects.CompositeManager;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.labels.IScenarioLabelGenerator;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiDialog;

/**
 * Base of the dialogs that edit the model's objects of one kind (profiles, vehicle shapes...):
 * the list of the objects, with buttons to add, copy, rename and delete them, beside the editor of
 * the object chosen. OK and Apply commit the editor's entry to the object (undoable); an entry
 * not applied is offered for saving when another object is chosen.
 */
abstract class ObjectsDlg<T extends IMerlinObj> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final DefaultListModel<T> d_listModel = new DefaultListModel<>();
	private final JList<T> d_list = new JList<>(d_listModel);
	private final JPanel d_editorPane = new JPanel(new BorderLayout());
	private IEditor<T> d_editor;
	private CompositeManager<T> d_mgr;
	private T d_current;
	/**
	 * True while refresh or a refused choice sets the list selection, so the listener does not
	 * treat that as the user choosing.
	 */
	private boolean d_choosing;

	ObjectsDlg(JFrame owner, String title) {
		super(owner, title, 0x1 | 0x2 | 0x8);
		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, ((IMerlinObj)value).getName(), index, isSelected, cellHasFocus);
			}
		});
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !d_choosing) {
				choose(d_list.getSelectedValue());
			}
		});
		JPanel buttons = new JPanel(new GridLayout(2, 2, 4, 4));
		// Each action refreshes the list afterwards; New and Copy select the object the manager
		// returns.
		addButton(buttons, Intl.intl("New..."), md -> refresh(d_mgr.add(this, null)));
		addButton(buttons, Intl.intl("Copy..."), md -> {
			if (d_current != null) {
				refresh(d_mgr.add(this, d_current));
			}
		});
		addButton(buttons, Intl.intl("Rename..."), md -> {
			String name = (d_current == null) ? null
					: (String)JOptionPane.showInputDialog(this, Intl.intl("Name:"), Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, d_current.getName());
			if (name != null) {
				// A cancelled input dialog yields null and renames nothing; the name is trimmed
				// before the manager gets it.
				d_mgr.rename(this, d_current, name.trim());
				refresh(d_current);
			}
		});
		addButton(buttons, Intl.intl("Delete"), md -> {
			if (d_current != null) {
				d_mgr.delete(List.of(d_current));
				refresh(null);
			}
		});
		JPanel west = new JPanel(new BorderLayout(4, 4));
		JScrollPane listPane = new JScrollPane(d_list);
		listPane.setPreferredSize(new java.awt.Dimension(180, 300));
		west.add(listPane, BorderLayout.CENTER);
		west.add(buttons, BorderLayout.SOUTH);
		getDialogPane().setLayout(new BorderLayout(8, 8));
		getDialogPane().add(west, BorderLayout.WEST);
		getDialogPane().add(d_editorPane, BorderLayout.CENTER);
		addDlgListener(new DlgListener() {
			@Override
			public void okPressed() {
				commit();
			}

			@Override
			public void applyPressed() {
				commit();
			}

			@Override
			public void cancelPressed() {
			}

			@Override
			public void closePressed() {
			}
		});
	}

	private void addButton(JPanel buttons, String text, Consumer<MerlinData> work) {
		JButton btn = new JButton(text);
		btn.addActionListener(e -> {
			if (saveChanges()) {
				// The prompt runs before the operation, so Cancel there stops the button's action
				// entirely.
				UIHook.run(btn, getTitle() + ": " + text, new MerlinOpImpl((app, md) -> work.accept(md)), 0);
			}
		});
		buttons.add(btn);
	}

	/** Edits the objects with the editor. */
	protected void setEditor(IEditor<T> editor) {
		d_editor = editor;
		d_editorPane.add(editor.getEditorPanel(), BorderLayout.CENTER);
	}

	/** The labels of the editor: they mark the properties the active scenario customizes on the object edited. */
	protected IScenarioLabelGenerator getLabels() {
		return new IScenarioLabelGenerator() {
			@Override
			public Collection<? extends IMerlinObj> getSelection() {
				return (d_current != null) ? List.of(d_current) : Collections.emptyList();
			}

			@Override
			public Boolean getState(Collection<Object> props) {
				MerlinData md = MerlinApp.getAppData();
				// Properties count as customized only when there are properties, app data is
				// loaded, and the active scenario overrides them on the edited object.
				return (props != null) && (md != null) && ScenarioUtil.isLabelActiveOverride(md, getSelection(), props);
			}

			@Override
			public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
				MerlinData md = MerlinApp.getAppData();
				ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(md.scenarios.getActive(), getSelection());
				if (setCustomized) {
					state.overrides().addAll(props);
				}
				else {
					state.overrides().removeAll(props);
				}
				// After the override list changes, the editor is re-initialized so its labels and
				// values show the new state.
				ScenarioUtil.applyScenarioOverrideState(md, md.scenarios.getActive(), getSelection(), state);
				if (d_current != null) {
					d_editor.init(d_current);
				}
			}
		};
	}

	/** Lists the manager's objects and edits obj (the first object when null). */
	public void init(MerlinData md, CompositeManager<T> mgr, T obj) {
		d_mgr = mgr;
		refresh(obj);
	}

	/** Lists the objects again and edits sel (the first object when null or gone). */
	private void refresh(T sel) {
		d_choosing = true;
		try {
			d_listModel.clear();
			List<T> objs = new ArrayList<>(d_mgr.getObjects());
			objs.forEach(d_listModel::addElement);
			// Falls back to the first listed object when sel is null or no longer listed, as after
			// a delete, and to null for an empty list.
			T edit = ((sel != null) && objs.contains(sel)) ? sel : (objs.isEmpty() ? null : objs.get(0));
			d_list.setSelectedValue(edit, true);
			d_current = edit;
			d_editor.init(edit);
		}
		finally {
			d_choosing = false;
		}
	}

	/** Offers to apply an entry not applied; false when the user cancels. */
	private boolean saveChanges() {
		// No prompt is needed when no object is edited, when the editor is unchanged, or when the
		// preference is turned off.
		if ((d_current == null) || !d_editor.getEditorPanel().isModified()
				|| !MerlinApp.getApp().getPrefs().get(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE)) {
			return true;
		}
		int opt = JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Apply the changes to %s?"), d_current.getName()), getTitle(),
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			// A Yes with invalid data shows the warning and keeps the user on the current object.
			if (!validateData(true, true)) {
				return false;
			}
			commit();
		}
		// No discards the entry and goes on; Cancel or closing the prompt returns false.
		return (opt == JOptionPane.YES_OPTION) || (opt == JOptionPane.NO_OPTION);
	}

	private void choose(T obj) {
		if (obj == d_current) {
			return;
		}
		// On refusal the list selection is put back on the edited object, with d_choosing set so
		// that this does not re-enter choose.
		if (!saveChanges()) {
			d_choosing = true;
			d_list.setSelectedValue(d_current, true);
			d_choosing = false;
			return;
		}
		d_current = obj;
		d_editor.init(obj);
	}

	private void commit() {
		if ((d_current != null) && d_editor.getEditorPanel().isModified()) {
			d_editor.commit(d_current);
			d_list.repaint();
		}
	}

	/** Runs the edit of the object as one undoable model operation. */
	static void commitOp(Component src, String name, IMerlinObj obj, Consumer<MerlinData> edit) {
		UIHook.run(src, name, new MerlinOpImpl((app, md) -> {
			// The write lock is held across the whole undo group. The restore entry records obj
			// before edit changes it, so one undo brings the object back to its prior state.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(name);
				Undo.insertUndoEntry_restore(md, obj);
				edit.accept(md);
				Undo.end(md);
			}
		}), 0);
	}
}
