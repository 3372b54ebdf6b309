package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Editor of an order of priority of objects under a root (e.g. the floors an elevator serves
 * first): a button that names the order and opens a list to arrange it. An empty order is the
 * default order (named by the default text, sorted by the sorter); when the priority does not
 * apply, the none text is shown and nothing can be edited. A change is told to the panel's comm.
 */
public class PriorityChooser<T extends IMerlinObj> extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final String d_title;
	private final String d_defaultText;
	private final String d_noneText;
	private final Composite<?> d_root;
	private final Class<T> d_type;
	private Predicate<? super T> d_filter;
	private Comparator<? super T> d_sorter = (a, b) -> 0;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private List<T> d_priority = new ArrayList<>();
	private boolean d_applicable = true;

	public PriorityChooser(MerlinData md, String title, String defaultText, String noneText, Composite<?> root, Class<T> type,
			Predicate<? super T> filter) {
		super(new BorderLayout());
		d_title = title;
		d_defaultText = defaultText;
		d_noneText = noneText;
		d_root = root;
		d_type = type;
		d_filter = (filter != null) ? filter : o -> true;
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> edit());
		showValue();
	}

	/** The default order, used when no priority is given. */
	public void setSorter(Comparator<? super T> sorter) {
		d_sorter = sorter;
	}

	/** Only the objects that pass the filter are ordered. */
	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
	}

	public void setApplicable(boolean applicable) {
		d_applicable = applicable;
		d_btn.setEnabled(applicable && isEnabled());
		showValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled && d_applicable);
	}

	/** The order (empty: the default order); null when mixed. */
	public List<T> getPriority() {
		return (d_priority != null) ? new ArrayList<>(d_priority) : null;
	}

	public void setPriority(List<T> priority) {
		d_priority = (priority != null) ? new ArrayList<>(priority) : null;
		showValue();
	}

	private void showValue() {
		String text;
		if (!d_applicable) {
			text = d_noneText;
		}
		else if (d_priority == null) {
			text = Intl.intl("<mixed>");
		}
		else if (d_priority.isEmpty()) {
			text = d_defaultText;
		}
		else {
			text = d_priority.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
		}
		d_btn.setText(guiUtil.escapeHTML(text));
	}

	/** The objects in their order: the prioritized ones first, then the others by the sorter. */
	private List<T> getOrder() {
		List<T> rest = d_root.flatten(d_type).stream().filter(d_filter).sorted(d_sorter).collect(Collectors.toList());
		List<T> order = new ArrayList<>();
		if (d_priority != null) {
			d_priority.stream().filter(rest::contains).forEach(order::add);
		}
		rest.removeAll(order);
		order.addAll(rest);
		return order;
	}

	private void edit() {
		DefaultListModel<T> model = new DefaultListModel<>();
		getOrder().forEach(model::addElement);
		JList<T> list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, MerlinUtil.getName(value), index, isSelected, cellHasFocus);
			}
		});
		JButton up = new JButton(Intl.intl("Up"));
		JButton down = new JButton(Intl.intl("Down"));
		JButton reset = new JButton(Intl.intl("Default"));
		up.addActionListener(e -> move(list, model, -1));
		down.addActionListener(e -> move(list, model, 1));
		reset.addActionListener(e -> {
			model.clear();
			d_root.flatten(d_type).stream().filter(d_filter).sorted(d_sorter).forEach(model::addElement);
		});
		JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
		buttons.add(up);
		buttons.add(down);
		buttons.add(reset);
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, 9);
		dlg.getDialogPane().setLayout(new BorderLayout(6, 6));
		dlg.getDialogPane().add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		dlg.getDialogPane().add(east, BorderLayout.EAST);
		if (dlg.doModal() != 1) {
			return;
		}
		List<T> order = new ArrayList<>();
		for (int i = 0; i < model.size(); i++) {
			order.add(model.get(i));
		}
		List<T> def = d_root.flatten(d_type).stream().filter(d_filter).sorted(d_sorter).collect(Collectors.toList());
		setPriority(order.equals(def) ? new ArrayList<>() : order);
		setModified(true);
		getComm().changedUpdate(null);
	}

	private static <T> void move(JList<T> list, DefaultListModel<T> model, int step) {
		int i = list.getSelectedIndex();
		int j = i + step;
		if ((i < 0) || (j < 0) || (j >= model.size())) {
			return;
		}
		T item = model.remove(i);
		model.add(j, item);
		list.setSelectedIndex(j);
	}
}
