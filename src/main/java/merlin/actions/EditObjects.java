/*
 * Opens the Model menu's object-list dialogs, each over one group of the model. Every menu hook
 * wraps a lambda in a MerlinOpImpl; it either hands a fresh CompositeManager to a dedicated dialog
 * through editObject, or builds the generic list dialog in showListDlg. The manager holds the
 * model and the group and turns add, rename and delete into model changes. Add takes the write
 * lock and opens an undo entry itself; rename takes only the lock; delete goes through
 * Delete.uiDelete. The list dialog reloads its whole list from the manager after each button.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.scenario.Scenario;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

/**
 * The Model menu's object-list dialogs: profile libraries, scenarios, animations, profiles,
 * vehicle shapes, assisted evacuation teams and movement group templates. Each list is kept by a
 * CompositeManager, whose changes are model operations with undo.
 */
public class EditObjects
{
	/**
	 * The library dialog is owned by the main frame but centred on the active frame, and it blocks
	 * the whole application until closed.
	 */
	public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new MerlinOpImpl((app, md) -> {
		LibraryDlg dlg = new LibraryDlg(app.getMainFrame(), app, md);
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setLocationRelativeTo(app.getActiveFrame());
		dlg.setVisible(true);
	}), Intl.intl("Profile &Libraries...,-,Copy profiles between the model and profile libraries"));

	/**
	 * The list starts with the active scenario chosen; it has no text pane because the text
	 * property is null.
	 */
	public static final UIHook UI_HOOK_SCENARIOS = new UIHook(new MerlinOpImpl((app, md) ->
			showListDlg(app, Intl.intl("Scenarios"), new CompositeManager<>(md, md.scenarios, Scenario.class, NamedMerlinObj.NAME, m -> new Scenario(Scenario.DEFAULT_NAME)),
					md.scenarios.getActive(), null)),
			Intl.intl("&Scenarios...,-,Edit the scenarios"), UIHook.loadIcon("merlin/icons/scenarios16.png"));

	/**
	 * The factory is null, so the dialog offers no New button and animations can only be copied.
	 */
	public static final UIHook UI_HOOK_ANIMATIONS = new UIHook(new MerlinOpImpl((app, md) ->
			showListDlg(app, Intl.intl("Animations"), new CompositeManager<>(md, md.animations, Animation.class, NamedMerlinObj.NAME, null), null, null)),
			Intl.intl("&Animations...,-,Edit the animations of the model"));

	/**
	 * The dialog opens on the first selected profile, or on none (null) when no profile is
	 * selected.
	 */
	public static final UIHook UI_HOOK_PROFILE = new UIHook(new MerlinOpImpl((app, md) ->
			editObject(app, md, first(md, OccProfile.class), OccProfile.PROP_NAME, md.profiles, (mgr, obj) -> {
				ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(md, mgr, obj);
				dlg.doModal();
			}, OccProfile.class)), Intl.intl("Edit &Profiles...,-,Edit the occupant profiles"));

	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new MerlinOpImpl((app, md) ->
			editObject(app, md, first(md, VehicleShape.class), VehicleShape.PROP_NAME, md.vehicleShapes, (mgr, obj) -> {
				VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), md, app.getUnitSystem());
				dlg.init(md, mgr, obj);
				dlg.doModal();
			}, VehicleShape.class)), Intl.intl("Edit &Vehicle Shapes...,-,Edit the vehicle shapes"));

	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new MerlinOpImpl((app, md) ->
			editObject(app, md, first(md, AssistedEvacTeam.class), AssistedEvacTeam.PROP_NAME, md.assistedEvacTeams, (mgr, obj) -> {
				AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(md, mgr, obj);
				dlg.doModal();
			}, AssistedEvacTeam.class)), Intl.intl("Edit Assisted &Evacuation Teams...,-,Edit the assisted evacuation teams"));

	public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(new MerlinOpImpl((app, md) ->
			editObject(app, md, first(md, OccGroupTypeObj.class), OccGroupTypeObj.NAME, md.occGroupTypes, (mgr, obj) -> {
				OccGroupTypesDlg dlg = new OccGroupTypesDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(md, mgr, obj);
				dlg.doModal();
			}, OccGroupTypeObj.class)), Intl.intl("Edit &Movement Group Templates...,-,Edit the movement group templates"));

	/** The first selected object of the type, or null. */
	private static <T> T first(MerlinData md, Class<T> type)
	{
		// Which object counts as first depends on the order in which the selection returns the
		// selected objects.
		return md.selection.<T>getSelected(type).stream().findFirst().orElse(null);
	}

	/** Opens the dialog made by createEditDlg on the objects of the root, with obj chosen. */
	public static <T extends IMerlinObj> void editObject(MerlinApp app, MerlinData md, T obj, TypedProp<String> propName, Composite<? super T> root,
			BiConsumer<CompositeManager<T>, T> createEditDlg, Class<T> clazz)
	{
		// Each call builds a new manager, so no state carries over between openings of a dialog.
		createEditDlg.accept(new CompositeManager<>(md, root, clazz, propName, newObject(clazz)), obj);
	}

	/** Makes new objects of the type: profiles with a random color, others as their no-argument constructor does. */
	private static <T extends IMerlinObj> Function<MerlinData, T> newObject(Class<T> clazz)
	{
		// This is an exact class match, so a subclass of OccProfile would take the reflective path
		// below.
		if (clazz == OccProfile.class)
			return md -> clazz.cast(NewObject.newProfile(md));
		return md -> {
			try
			{
				// The type needs a no-argument constructor; if it has none, the failure surfaces
				// as an IllegalStateException when the user adds an object, not when the hook is
				// built.
				return clazz.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		};
	}

	/**
	 * The objects of one type in a group of the model, and the changes of that list: adding a new
	 * or copied object, renaming and deleting. Each change must run as a model operation (on the
	 * event thread); it takes the write lock and records undo.
	 */
	public static class CompositeManager<T extends IMerlinObj>
	{
		private final MerlinData d_md;
		private final Composite<? super T> d_root;
		private final Class<T> d_type;
		private final TypedProp<String> d_propName;
		private final Function<MerlinData, T> d_newObj;

		/** newObj makes a fresh object; with none, objects can only be copied. */
		public CompositeManager(MerlinData md, Composite<? super T> root, Class<T> type, TypedProp<String> propName, Function<MerlinData, T> newObj)
		{
			d_md = md;
			d_root = root;
			d_type = type;
			d_propName = propName;
			d_newObj = newObj;
		}

		public List<T> getObjects()
		{
			return new ArrayList<>(d_root.flatten(d_type));
		}

		/** Adds a copy of base (a new object when base is null) under a name the user gives; null when cancelled. */
		@SuppressWarnings("unchecked")
		public T add(Component owner, T base)
		{
			// With no base to copy and no factory, there is nothing to make, so add answers null
			// just as a cancelled prompt does.
			if (base == null && d_newObj == null)
				return null;
			// The suggested name is the copied object's name, or the word New; the root and type
			// are passed along with the name prompt.
			String name = NewObject.promptForName(owner, d_md, (base != null) ? base.getName() : Intl.intl("New"), d_root, d_type,
					Predicates.alwaysTrue(), Intl.intl("New"), d_propName);
			if (name == null)
				return null;
			// The copy or new object is named before it is added, while it is still outside the
			// model, so the insertion records an object that already carries its final name.
			T obj = (base != null) ? (T)base.clone() : d_newObj.apply(d_md);
			obj.setName(name);
			try (MerlinData.WriteLock lock = d_md.lockWrite(); var undo = Undo.begin(d_md, Intl.intl("New")))
			{
				// Inserting at index children.size() appends the object after the group's existing
				// children.
				AddObject.add(d_md, d_root, d_root.getChildren().size(), obj);
			}
			return obj;
		}

		public boolean rename(Component owner, T obj, String name)
		{
			try (MerlinData.WriteLock lock = d_md.lockWrite())
			{
				// The lock covers the rename, and the result of RenameAction is handed back to the
				// caller.
				return RenameAction.rename(d_md, owner, List.of(obj), name);
			}
		}

		public void delete(Collection<? extends T> objs)
		{
			// confirm is true, so the user is asked even when no other object refers to the
			// deleted ones.
			Delete.uiDelete(MerlinApp.getApp(), d_md, objs, true);
		}
	}

	/**
	 * A list of the manager's objects with buttons to add, copy, rename and delete them; with a
	 * text property, the text of the chosen object beside it, applied with undo.
	 */
	static <T extends IMerlinObj> void showListDlg(MerlinApp app, String title, CompositeManager<T> mgr, T init, TypedProp<String> textProp)
	{
		guiDialog dlg = new guiDialog(app.getActiveFrame(), title, 0x10);
		DefaultListModel<T> model = new DefaultListModel<>();
		JList<T> list = new JList<>(model);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Each row shows the object's name rather than its toString text.
				return super.getListCellRendererComponent(l, ((IMerlinObj)value).getName(), index, isSelected, cellHasFocus);
			}
		});
		// This rebuilds the list from the manager and then selects sel; a cancelled add passes
		// null, so no row is selected afterwards.
		Function<T, Void> refresh = sel -> {
			model.clear();
			mgr.getObjects().forEach(model::addElement);
			list.setSelectedValue(sel, true);
			return null;
		};
		refresh.apply(init);

		JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
		BiConsumer<String, BiConsumer<MerlinApp, MerlinData>> addButton = (text, work) -> {
			JButton btn = new JButton(text);
			// Each button runs its work as a model operation through UIHook.run, labelled with the
			// dialog title and the button text.
			btn.addActionListener(e -> UIHook.run(btn, title + ": " + text, new MerlinOpImpl(work), 0));
			buttons.add(btn);
		};
		// New is offered only when the manager has a factory, which matches the null return in
		// add.
		if (mgr.d_newObj != null)
			addButton.accept(Intl.intl("New..."), (a, md) -> refresh.apply(mgr.add(dlg, null)));
		// With nothing selected, Copy does nothing and the list is not refreshed.
		addButton.accept(Intl.intl("Copy..."), (a, md) -> {
			if (list.getSelectedValue() != null)
				refresh.apply(mgr.add(dlg, list.getSelectedValue()));
		});
		addButton.accept(Intl.intl("Rename..."), (a, md) -> {
			T obj = list.getSelectedValue();
			// The input dialog returns null on cancel; otherwise the trimmed name is passed to the
			// manager.
			String name = (obj == null) ? null : (String)JOptionPane.showInputDialog(dlg, Intl.intl("Name:"), Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, obj.getName());
			if (name != null)
				mgr.rename(dlg, obj, name.trim());
			// The list refreshes even after a cancel, keeping the same object chosen.
			refresh.apply(obj);
		});
		addButton.accept(Intl.intl("Delete"), (a, md) -> {
			// Every selected row is deleted in one call; the list refreshes whether or not the
			// user confirmed.
			mgr.delete(list.getSelectedValuesList());
			refresh.apply(null);
		});

		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		JPanel pane = new JPanel(new BorderLayout(8, 8));
		pane.add(new JScrollPane(list), BorderLayout.CENTER);
		pane.add(east, BorderLayout.EAST);
		if (textProp != null)
		{
			JTextArea text = new JTextArea(20, 50);
			// The text follows the selection, so unapplied edits are overwritten when another row
			// is chosen.
			list.addListSelectionListener(e -> text.setText(list.getSelectedValue() != null ? list.getSelectedValue().get(textProp) : ""));
			text.setText(list.getSelectedValue() != null ? list.getSelectedValue().get(textProp) : "");
			// This button is added after the others, so it sits at the bottom of the button
			// column.
			addButton.accept(Intl.intl("Apply Text"), (a, md) -> {
				T obj = list.getSelectedValue();
				// Unchanged text returns early, so no empty undo entry is recorded.
				if (obj == null || text.getText().equals(obj.get(textProp)))
					return;
				try (MerlinData.WriteLock lock = md.lockWrite(); var undo = Undo.begin(md, title))
				{
					// The restore entry is recorded before the new text is set, so undo brings
					// back the old text.
					Undo.insertUndoEntry_propRestore(md, obj, textProp);
					obj.set(textProp, text.getText());
				}
			});
			pane.add(new JScrollPane(text), BorderLayout.SOUTH);
		}
		dlg.getDialogPane().add(pane);
		// This blocks until the dialog closes; every change has already been applied by then.
		dlg.doModal();
	}
}
