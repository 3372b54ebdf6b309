package merlin.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * The undo and redo history of a model. Each model has its own stacks (an UndoFramework); the
 * static methods record the steps that reverse a change (property values, whole objects, added
 * objects, the selection) into the entry opened by begin and closed by end. Undoing a "major"
 * entry changes the model itself; entries that only change the selection are minor, and the Undo
 * and Redo commands pass over them. Opening or resetting a model clears its history.
 */
public class Undo implements IEventObserver
{
	private static final Map<MerlinData, Undo> s_undos = new WeakHashMap<>();

	public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new UndoMajorOp(true), Intl.intl("&Undo,ctrl Z,Undo the last change"), UIHook.loadIcon("merlin/icons/undo16.png"));
	public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new UndoMajorOp(false), Intl.intl("&Redo,ctrl Y,Redo the last undone change"), UIHook.loadIcon("merlin/icons/redo16.png"));

	private final UndoFramework d_fw;
	private boolean d_chainBroken;

	private Undo(MerlinData md)
	{
		d_fw = new UndoFramework(md.getEvents(), (obj, props) -> getRestorePropOp((IMerlinObj)obj, props));
		md.getEvents().addObserver(this);
	}

	private static Undo of(MerlinData md)
	{
		synchronized (s_undos)
		{
			return s_undos.computeIfAbsent(md, Undo::new);
		}
	}

	/** The history of the application's model. */
	public static Undo global()
	{
		return of(MerlinApp.getAppData());
	}

	/** A new model (opened or reset) starts with an empty history. */
	@Override
	public void update(Events events)
	{
		IEventRecord<MerlinData> evts = events.getEvents(MerlinData.class);
		if (evts.containsChange(MerlinData.MODEL_RESET) || evts.containsChange(MerlinData.MODEL_LOADED))
			d_fw.clear();
	}

//----------------------------------------
// entries

	/** Opens an entry of the application's model; nested entries join the outermost. */
	public static void begin(String name)
	{
		global().d_fw.begin(name);
	}

	public static UndoFramework.UndoSession begin(MerlinData md, String name)
	{
		return of(md).d_fw.begin(name);
	}

	public static void end(MerlinData md)
	{
		Undo undo = of(md);
		undo.d_fw.end();
		if (undo.d_chainBroken)
		{
			undo.d_chainBroken = false;
			undo.d_fw.clear();
		}
	}

	/** Ends the entry; when the change failed (ok false) its recorded steps are reversed and dropped. */
	public static void end(MerlinData md, boolean ok)
	{
		if (ok)
			end(md);
		else
		{
			Undo undo = of(md);
			undo.d_fw.end(false);
			undo.d_chainBroken = false;
		}
	}

	public static void insertEntry(MerlinData md, UndoFramework.UndoOp op)
	{
		of(md).d_fw.insert(op);
	}

	/** The change being made cannot be undone: the history up to and including it is dropped. */
	public static void insertEntry_breakChain(MerlinData md)
	{
		Undo undo = of(md);
		undo.d_chainBroken = true;
		undo.d_fw.clear();
	}

	public static void insertUndoEntry_propRestore(MerlinData md, IMerlinObj obj, TypedProp<?> prop)
	{
		insertEntry(md, getUndoRestoreOp(md, obj, prop));
	}

	public static void insertUndoEntry_propRestore(MerlinData md, IMerlinObj obj, Collection<? extends TypedProp<?>> props)
	{
		for (TypedProp<?> prop : props)
			insertUndoEntry_propRestore(md, obj, prop);
	}

	public static void insertUndoEntry_propRestore(MerlinData md, Collection<? extends IMerlinObj> objs, TypedProp<?> prop)
	{
		for (IMerlinObj obj : objs)
			insertUndoEntry_propRestore(md, obj, prop);
	}

	public static void insertUndoEntry_restore(MerlinData md, IMerlinObj obj)
	{
		insertEntry(md, getRestoreAllOp(md, obj));
	}

	public static void insertUndoEntry_restore(MerlinData md, Collection<? extends IMerlinObj> objs)
	{
		for (IMerlinObj obj : objs)
			insertUndoEntry_restore(md, obj);
	}

	/** Records, before obj is added to group, the step that removes it again. */
	public static void insertUndoEntry_delete(Composite<?> group, IMerlinObj obj)
	{
		MerlinData md = group.getDomain();
		insertEntry((md != null) ? md : MerlinApp.getAppData(), new RemoveOp(group, obj));
	}

	public static void insertUndoEntry_restoreSelection(MerlinData md)
	{
		insertEntry(md, new SelectionOp(md, new ArrayList<>(md.selection.getSelected(Object.class))));
	}

//----------------------------------------
// steps

	/** The step that sets the property of the object back to its present value. */
	public UndoFramework.UndoOp newPropRestoreOp(TypedProp<?> prop, IMerlinObj obj, boolean major)
	{
		return new PropRestoreOp(obj, List.of(prop), major);
	}

	public static UndoFramework.UndoOp getRestorePropOp(IMerlinObj obj, Collection<? extends TypedProp<?>> props)
	{
		return new PropRestoreOp(obj, List.copyOf(props), true);
	}

	public static UndoFramework.UndoOp getRestoreAllOp(MerlinData md, IMerlinObj obj)
	{
		return new RestoreAllOp(obj, obj.getRestoreObj());
	}

	/** The restore step the object's property definitions give for the property. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static UndoFramework.UndoOp getUndoRestoreOp(MerlinData md, IMerlinObj obj, TypedProp<?> prop)
	{
		PropertyDefsFramework defs = obj.getAllLocalProperties();
		return (defs != null) ? defs.getUndoRestoreOp(md, obj, prop) : getRestorePropOp(obj, List.of(prop));
	}

	/**
	 * Restores property values. A group whose members differ in a property has no value of its
	 * own, so the members' values are kept instead.
	 */
	private static class PropRestoreOp implements UndoFramework.UndoOp
	{
		private final IMerlinObj d_obj;
		private final List<TypedProp<?>> d_props;
		private final boolean d_major;
		private final List<Object[]> d_values = new ArrayList<>();
		private final List<PropRestoreOp> d_members = new ArrayList<>();

		@SuppressWarnings({"unchecked", "rawtypes"})
		PropRestoreOp(IMerlinObj obj, List<TypedProp<?>> props, boolean major)
		{
			d_obj = obj;
			d_props = props;
			d_major = major;
			PropertyDefsFramework defs = obj.getAllLocalProperties();
			for (TypedProp prop : props)
			{
				PropValue<?> val = obj.getWithDetails(prop);
				if (val.isPresent())
				{
					PropertyDefsFramework.ICloneValue copy = (defs != null) ? defs.getAttrRestoreValue(prop) : null;
					Object v = val.get();
					d_values.add(new Object[] { prop, (copy != null && v != null) ? copy.clone(obj, v) : v });
				}
				else if (obj.isComposite())
				{
					for (IMerlinObj member : obj.getChildren())
						d_members.add(new PropRestoreOp(member, List.of(prop), major));
				}
			}
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public UndoFramework.UndoOp perform()
		{
			PropRestoreOp redo = new PropRestoreOp(d_obj, d_props, d_major);
			for (Object[] pv : d_values)
				d_obj.set((TypedProp)pv[0], pv[1]);
			for (PropRestoreOp member : d_members)
				member.perform();
			return redo;
		}

		@Override
		public boolean isMajor()
		{
			return d_major;
		}
	}

	private record RestoreAllOp(IMerlinObj obj, Object state) implements UndoFramework.UndoOp
	{
		@Override
		public UndoFramework.UndoOp perform()
		{
			Object current = obj.getRestoreObj();
			obj.restoreFrom(state);
			return new RestoreAllOp(obj, current);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** Takes an object out of its group; reversed by putting it back at the same place. */
	record RemoveOp(Composite<?> group, IMerlinObj obj) implements UndoFramework.UndoOp
	{
		@Override
		public UndoFramework.UndoOp perform()
		{
			int index = group.indexOf(obj);
			group.remove(obj);
			return new InsertOp(group, obj, index);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** Puts an object into its group at the given place. */
	record InsertOp(Composite<?> group, IMerlinObj obj, int index) implements UndoFramework.UndoOp
	{
		@Override
		public UndoFramework.UndoOp perform()
		{
			int size = group.getChildren().size();
			group.insert(List.of(obj), (index < 0 || index > size) ? size : index);
			return new RemoveOp(group, obj);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	private record SelectionOp(MerlinData md, List<Object> selected) implements UndoFramework.UndoOp
	{
		@Override
		public UndoFramework.UndoOp perform()
		{
			SelectionOp redo = new SelectionOp(md, new ArrayList<>(md.selection.getSelected(Object.class)));
			md.selection.set(selected);
			return redo;
		}
	}

//----------------------------------------
// commands

	/** Undoes (or redoes) changes up to and including the next one that changes the model itself. */
	private static class UndoMajorOp extends AMerlinOp implements IEventObserver
	{
		private static final long serialVersionUID = 1L;

		private final boolean d_undo;

		UndoMajorOp(boolean undo)
		{
			d_undo = undo;
			setEnabled(false);
			MerlinApp.getAppOpt().ifPresent(app -> app.getData().getEvents().addObserver(this));
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				UndoFramework fw = global().d_fw;
				setEnabled(d_undo ? fw.canUndo() : fw.canRedo());
			}
		}

		@Override
		public void run(MerlinApp app, MerlinData md)
		{
			UndoFramework fw = of(md).d_fw;
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				boolean major = false;
				while (!major && (d_undo ? fw.canUndo() : fw.canRedo()))
					major = d_undo ? fw.undo() : fw.redo();
			}
		}
	}

	/** Undoes (or redoes) the latest count entries. */
	private static void step(MerlinData md, boolean undo, int count)
	{
		UndoFramework fw = of(md).d_fw;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			for (int i = 0; i < count; i++)
				if (undo) fw.undo(); else fw.redo();
		}
	}

	/** A menu of the recent changes; choosing one undoes (or redoes) it and all after it. */
	private static JMenu newHistoryMenu(MerlinData md, boolean undo, String title)
	{
		JMenu menu = new JMenu(title);
		menu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				menu.removeAll();
				fillHistory(md, undo, menu::add);
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
		return menu;
	}

	private static void fillHistory(MerlinData md, boolean undo, Function<JMenuItem, JMenuItem> add)
	{
		UndoFramework fw = of(md).d_fw;
		List<String> names = undo ? fw.getUndoNames() : fw.getRedoNames();
		for (int i = 0; i < names.size(); i++)
		{
			int count = i + 1;
			JMenuItem item = new JMenuItem(names.get(i).isEmpty() ? Intl.intl("Change") : names.get(i));
			item.addActionListener(e -> UIHook.run(UIHook.getComponent(e), undo ? "Undo" : "Redo",
					new MerlinOpImpl((app, model) -> step(model, undo, count)), 0));
			add.apply(item);
		}
	}

	/** The Edit menu's list of recent changes to undo. */
	public static class RecentUndosAction
	{
		private final JMenu d_menu;

		public RecentUndosAction(MerlinData md)
		{
			d_menu = newHistoryMenu(md, true, Intl.intl("Undo History"));
		}

		public JMenu getMenu()
		{
			return d_menu;
		}
	}

	/** The Edit menu's list of recently undone changes to redo. */
	public static class RecentRedosAction
	{
		private final JMenu d_menu;

		public RecentRedosAction(MerlinData md)
		{
			d_menu = newHistoryMenu(md, false, Intl.intl("Redo History"));
		}

		public JMenu getMenu()
		{
			return d_menu;
		}
	}

	/** Tool bar button: undo (or redo) on click, the recent changes on its arrow or popup trigger. */
	private static class HistoryButton extends JButton
	{
		private static final long serialVersionUID = 1L;

		HistoryButton(MerlinData md, boolean undo)
		{
			super(undo ? UI_HOOK_UNDO_MAJOR : UI_HOOK_REDO_MAJOR);
			setHideActionText(getIcon() != null);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					if (e.isPopupTrigger() || e.getX() > getWidth() - 10)
					{
						JPopupMenu popup = new JPopupMenu();
						fillHistory(md, undo, popup::add);
						getModel().setArmed(false);
						getModel().setPressed(false);
						popup.show(HistoryButton.this, 0, getHeight());
					}
				}
			});
		}
	}

	public static class UndoDropdownButton extends HistoryButton
	{
		private static final long serialVersionUID = 1L;

		public UndoDropdownButton(MerlinData md)
		{
			super(md, true);
		}
	}

	public static class RedoDropdownButton extends HistoryButton
	{
		private static final long serialVersionUID = 1L;

		public RedoDropdownButton(MerlinData md)
		{
			super(md, false);
		}
	}

	/** Keeps the history's size at the preference's value. */
	public static class StackSizePrefObserver implements IEventObserver
	{
		private final MerlinApp d_app;

		public StackSizePrefObserver(MerlinApp app)
		{
			d_app = app;
			apply();
			app.getData().getEvents().addObserver(this);
		}

		@Override
		public void update(Events events)
		{
			if (events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED))
				apply();
		}

		private void apply()
		{
			of(d_app.getData()).d_fw.setMaxSize(d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE));
		}
	}
}
