package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The group nodes of the model under some roots, listed depth first, for a combo box; kept up to
 * date as groups are added, removed or renamed.
 */
public class NodeComboModel<T> extends AbstractListModel<Object> implements ComboBoxModel<Object>, IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Says which nodes the model lists. */
	public interface RootFinder<T> {
		Collection<? extends T> getRoots(MerlinData md);

		/** Whether the roots themselves are listed, not only their descendants. */
		boolean includeRoot();

		Predicate<? super T> getFilter(MerlinData md);
	}

	private final MerlinData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_finder;
	private final Map<Object, Integer> d_depths = new IdentityHashMap<>();
	private List<Object> d_items = new ArrayList<>();
	private Object d_selected;

	public NodeComboModel(MerlinData md, Class<T> type, RootFinder<T> finder) {
		d_md = md;
		d_type = type;
		d_finder = finder;
		d_items = new ArrayList<>(getObjects());
	}

	/** The items listed: the nodes, depth first. */
	protected Collection<?> getObjects() {
		d_depths.clear();
		List<Object> nodes = new ArrayList<>();
		Predicate<? super T> filter = d_finder.getFilter(d_md);
		for (T root : d_finder.getRoots(d_md)) {
			if (root != null) {
				addNode(nodes, root, d_finder.includeRoot() ? 0 : -1, filter);
			}
		}
		return nodes;
	}

	private void addNode(List<Object> nodes, Object node, int depth, Predicate<? super T> filter) {
		if ((depth >= 0) && d_type.isInstance(node) && filter.test(d_type.cast(node))) {
			nodes.add(node);
			d_depths.put(node, depth);
		}
		if (node instanceof Composite) {
			for (Composite<?> child : ((Composite<?>)node).getComposites()) {
				addNode(nodes, child, depth + 1, filter);
			}
		}
	}

	/** How deep the item lies below its root (0 for the roots and other items). */
	int getDepth(Object item) {
		return Math.max(0, d_depths.getOrDefault(item, 0));
	}

	@Override
	public void update(Events events) {
		if (!events.isAffected(Composite.class) && !events.isAffected(IMerlinObj.class)) {
			return;
		}
		List<Object> items = new ArrayList<>(getObjects());
		if (!items.equals(d_items)) {
			d_items = items;
			fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
		}
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return d_items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		if (item != d_selected) {
			d_selected = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return d_selected;
	}

	/** The selected node; null when the selection is no node. */
	public T getSelectedNode() {
		return d_type.isInstance(d_selected) ? d_type.cast(d_selected) : null;
	}

	public void setSelectedNode(T node) {
		setSelectedItem(node);
	}
}
