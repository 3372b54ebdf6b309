package merlin.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOpImpl;
import merlin.actions.SelectionObserver;
import merlin.actions.SetActiveFloor;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.views.SetActiveViewOp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.views.View;
import merlin.data.views.Viewpoint;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The model tree: the model's root groups and everything in them, shown as the entry points'
 * tree functions say. Selecting in the tree selects in the model and the other way round; a
 * double click runs the double-click action of the selection, a right click shows the context
 * menu, and F2 (or a slow click) renames.
 */
public class TreeView extends JTree implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private final MerlinData d_md;
	private final Model d_model = new Model();
	private final JToggleButton d_autoExpand = new JToggleButton(Intl.intl("Auto"), true);
	private final JButton d_collapseAll = new JButton(Intl.intl("Collapse"));
	private final JButton d_expandAll = new JButton(Intl.intl("Expand"));
	/** True while the tree's selection is being set from the model's. */
	private boolean d_syncing = false;
	/** The worst error level of each object shown and of what it holds, until the next change. */
	private final Map<Object, SimError.Level> d_errorLevels = new IdentityHashMap<>();

	public TreeView(MerlinData md)
	{
		d_md = md;
		setModel(d_model);
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new Renderer());
		ToolTipManager.sharedInstance().registerComponent(this);
		d_autoExpand.setToolTipText(Intl.intl("Expand the tree to show the selected objects"));
		d_collapseAll.setToolTipText(Intl.intl("Collapse all groups"));
		d_expandAll.setToolTipText(Intl.intl("Expand all groups"));
		d_collapseAll.addActionListener(e -> {
			for (int row = getRowCount() - 1; row >= 0; row--)
				collapseRow(row);
		});
		d_expandAll.addActionListener(e -> {
			for (int row = 0; row < getRowCount(); row++)
				expandRow(row);
		});
		addTreeSelectionListener(e -> {
			if (!d_syncing)
				selectInModel();
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
				{
					UIHook action = getCurrentDoubleClickAction();
					if (action != null && action.isEnabled())
						action.run(TreeView.this);
				}
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				showContextMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showContextMenu(e);
			}
		});
		md.getEvents().addObserver(this);
	}

	public AbstractButton getAutoExpandButton()
	{
		return d_autoExpand;
	}

	public AbstractButton getCollapseAllButton()
	{
		return d_collapseAll;
	}

	public AbstractButton getExpandAllButton()
	{
		return d_expandAll;
	}

	/**
	 * The action a double click runs on the selection: make the floor or view active, else edit
	 * the properties.
	 */
	public static UIHook getCurrentDoubleClickAction()
	{
		MerlinData md = MerlinApp.getAppData();
		if (md == null)
			return null;
		if (md.selection.isSingleExclusive(Floor.class))
			return SetActiveFloor.UI_HOOK;
		if (md.selection.isSingleExclusive(View.class) || md.selection.isSingleExclusive(Viewpoint.class))
			return SetActiveViewOp.UI_HOOK;
		return EditProps.UI_HOOK;
	}

	private void showContextMenu(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path != null && !isPathSelected(path))
			setSelectionPath(path);
		MerlinApp.getContextMenu().show(this, e.getX(), e.getY());
	}

	@SuppressWarnings("unchecked")
	private static <T> TVEntryPoint<T> ep(T obj)
	{
		return EntryPointFactory.get(obj).tvEntryPoint;
	}

	@Override
	public boolean isPathEditable(TreePath path)
	{
		Object obj = path.getLastPathComponent();
		return obj != d_md && ep(obj).canRename(d_md, obj);
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		return value == null ? "" : ep(value).getName(d_md, value);
	}

	/** Selects in the model what is selected in the tree. */
	private void selectInModel()
	{
		List<Object> objs = new ArrayList<>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null)
			for (TreePath path : paths)
				objs.add(path.getLastPathComponent());
		UIHook.run(this, "TreeView.select", new MerlinOpImpl((app, data) -> {
			try (MerlinData.WriteLock lock = d_md.lockWrite())
			{
				Undo.begin(d_md, Intl.intl("Select"));
				Undo.insertUndoEntry_restoreSelection(d_md);
				d_md.selection.set(objs);
				Undo.end(d_md);
			}
		}), 4);
	}

	/** The path from the root to the object, or null if it is not in the tree. */
	private TreePath pathTo(Object obj)
	{
		List<Object> chain = new ArrayList<>();
		for (Object o = obj; o != null && o != d_md; o = ep(o).getParent(d_md, o))
		{
			if (chain.size() > 1000)
				return null;
			chain.add(0, o);
		}
		chain.add(0, d_md);
		for (int m = 1; m < chain.size(); m++)
			if (d_model.getIndexOfChild(chain.get(m - 1), chain.get(m)) < 0)
				return null;
		return new TreePath(chain.toArray());
	}

	/** Selects in the tree what is selected in the model, revealing it if auto-expand is on. */
	private void selectFromModel()
	{
		List<TreePath> paths = new ArrayList<>();
		for (Object obj : d_md.selection.getSelected(Object.class))
		{
			TreePath path = pathTo(obj);
			if (path == null)
				continue;
			paths.add(path);
			if (d_autoExpand.isSelected())
			{
				makeVisible(path);
				if (ep(obj).isForcedAutoexpand(d_md, obj))
					expandPath(path);
			}
		}
		d_syncing = true;
		try
		{
			setSelectionPaths(paths.toArray(new TreePath[0]));
		}
		finally
		{
			d_syncing = false;
		}
		if (d_autoExpand.isSelected() && !paths.isEmpty())
			scrollPathToVisible(paths.get(0));
	}

	@Override
	public void update(Events events)
	{
		boolean structure = false;
		for (var channel : events.getChannels())
			if (channel.hasAddedObjs() || channel.hasRemovedObjs())
				structure = true;
		if (structure || events.isChanged(d_md))
		{
			List<Object> expanded = new ArrayList<>();
			Enumeration<TreePath> it = getExpandedDescendants(new TreePath(d_md));
			while (it != null && it.hasMoreElements())
				expanded.add(it.nextElement().getLastPathComponent());
			// The reload drops the tree's selection; the model's is kept and shown again below.
			d_syncing = true;
			try
			{
				d_model.reload();
			}
			finally
			{
				d_syncing = false;
			}
			for (Object obj : expanded)
			{
				TreePath path = pathTo(obj);
				if (path != null)
					expandPath(path);
			}
		}
		if (SelectionObserver.isSelectionEvent(events) || structure || events.isChanged(d_md))
			selectFromModel();
		d_errorLevels.clear();
		treeDidChange();
	}

	/** The errors of the object, from the program's analysis of the model. */
	private static Collection<SimError> errors(Object obj)
	{
		return obj instanceof IMerlinObj mobj ? MerlinApp.getGlobalErrors().map(a -> a.getErrors(mobj)).orElse(List.of()) : List.of();
	}

	/** The worst level of the errors of the object and of the objects it holds in the tree, or null. */
	private SimError.Level errorLevel(Object obj)
	{
		if (d_errorLevels.containsKey(obj))
			return d_errorLevels.get(obj);
		SimError.Level worst = null;
		for (SimError error : errors(obj))
			if (worst == null || error.level.compareTo(worst) < 0)
				worst = error.level;
		for (Object child : d_model.isLeaf(obj) ? List.of() : d_model.children(obj))
		{
			SimError.Level level = errorLevel(child);
			if (level != null && (worst == null || level.compareTo(worst) < 0))
				worst = level;
		}
		d_errorLevels.put(obj, worst);
		return worst;
	}

	/** The tree's model: the objects themselves, with the children their entry points give. */
	private class Model implements TreeModel
	{
		private final List<TreeModelListener> d_listeners = new ArrayList<>();
		private final Map<Object, List<Object>> d_children = new LinkedIdentityHashMap<>();

		void reload()
		{
			d_children.clear();
			TreeModelEvent e = new TreeModelEvent(this, new Object[] { d_md });
			for (TreeModelListener l : new ArrayList<>(d_listeners))
				l.treeStructureChanged(e);
		}

		private List<Object> children(Object parent)
		{
			return d_children.computeIfAbsent(parent, p -> {
				Collection<?> kids = ep(p).getChildren(d_md, p);
				return kids == null ? List.of() : new ArrayList<>(new LinkedIdentityHashSet<>(kids));
			});
		}

		@Override
		public Object getRoot()
		{
			return d_md;
		}

		@Override
		public Object getChild(Object parent, int index)
		{
			return children(parent).get(index);
		}

		@Override
		public int getChildCount(Object parent)
		{
			return children(parent).size();
		}

		@Override
		public boolean isLeaf(Object node)
		{
			return node != d_md && ep(node).isLeaf(d_md, node);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			Object obj = path.getLastPathComponent();
			ep(obj).setName(d_md, obj, String.valueOf(newValue));
		}

		@Override
		public int getIndexOfChild(Object parent, Object child)
		{
			List<Object> kids = children(parent);
			for (int m = 0; m < kids.size(); m++)
				if (kids.get(m) == child)
					return m;
			return -1;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
			d_listeners.remove(l);
		}
	}

	/**
	 * Shows each object with its icon and font, greyed when it is hidden, red or orange when it
	 * (or what it holds) has critical or moderate errors, whose causes and fixes are its tooltip.
	 */
	private class Renderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value == d_md)
				return this;
			Icon icon = ep(value).getIcon(d_md, value, ready -> TreeView.this.repaint());
			if (icon != null)
				setIcon(icon);
			setFont(ep(value).getFont(d_md, value));
			if (!sel && !ep(value).isVisible(d_md, value))
				setForeground(Color.GRAY);
			SimError.Level level = errorLevel(value);
			if (!sel && level != null)
				setForeground(level == SimError.Level.CRITICAL ? Color.RED : Color.ORANGE);
			Collection<SimError> errors = errors(value);
			setToolTipText(errors.isEmpty() ? null
					: errors.stream().map(e -> e.cause + "<br>" + e.fix).collect(Collectors.joining("<br>", "<html>", "</html>")));
			return this;
		}
	}
}
