/*
 * Replacement of the maker's library class thunderheadeng.gui.value.MultiValEditor, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

import thunderheadeng.gui.Mediator;

/**
 * Editor that offers several ways to give a value, one entry each: a combo box chooses the entry,
 * whose own editor then edits the value. A value is shown in the first entry whose filter accepts
 * it. Choosing another entry converts the current value to it and runs the entry's init, which
 * may refuse (then the choice is undone).
 */
public class MultiValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	/** One way of giving the value: its name, tooltip and editor, and the values it takes. */
	public static class Entry<T, E extends T> {
		public final String key;
		public final String tooltip;
		public final IValEditor<E> editor;
		public final Predicate<? super T> filter;
		public final BooleanSupplier init;
		public final Function<? super T, ? extends E> converter;

		public Entry(String key, String tooltip, IValEditor<E> editor, Predicate<? super T> filter,
				BooleanSupplier init, Function<? super T, ? extends E> converter) {
			this.key = key;
			this.tooltip = tooltip;
			this.editor = editor;
			this.filter = filter;
			this.init = init;
			this.converter = converter;
		}

		@SuppressWarnings("unchecked")
		private void setValue(T value) {
			editor.setValue((E)value);
		}
	}

	private final List<Entry<T, ? extends T>> d_entries;
	private final JComboBox<String> d_combo = new JComboBox<>();
	private final JPanel d_cards = new JPanel(new CardLayout());
	// a new editor shows its first entry (the combo box and the cards show their first), so a
	// value typed there is its value
	private int d_current = 0;
	private boolean d_choosing;

	/** The entry editors are placed below the choice when popupInline, else beside it. */
	@SuppressWarnings("unchecked")
	public MultiValEditor(Class<?> type, List<? extends Entry<T, ? extends T>> entries, boolean popupInline) {
		super((Class<T>)type);
		d_entries = new ArrayList<>(entries);
		for (int i = 0; i < d_entries.size(); i++) {
			Entry<T, ? extends T> e = d_entries.get(i);
			d_combo.addItem(e.key);
			d_cards.add(registerEd(e.editor).getComponent(), Integer.toString(i));
		}
		d_combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setToolTipText((index >= 0) ? d_entries.get(index).tooltip : null);
				return this;
			}
		});
		d_combo.addActionListener(e -> choose(d_combo.getSelectedIndex()));
		setLayout(new BorderLayout(4, 4));
		add(d_combo, popupInline ? BorderLayout.NORTH : BorderLayout.WEST);
		add(d_cards, BorderLayout.CENTER);
	}

	private void show(int index) {
		d_current = index;
		d_choosing = true;
		try {
			d_combo.setSelectedIndex(index);
		}
		finally {
			d_choosing = false;
		}
		if (index >= 0) {
			((CardLayout)d_cards.getLayout()).show(d_cards, Integer.toString(index));
		}
	}

	/** The user chose an entry. */
	private void choose(int index) {
		if (d_choosing || (index == d_current) || (index < 0)) {
			return;
		}
		Entry<T, ? extends T> entry = d_entries.get(index);
		T value = getValue();
		int previous = d_current;
		entry.setValue(entry.converter.apply(value));
		show(index);
		if (!entry.init.getAsBoolean()) {
			show(previous);
			return;
		}
		updateValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_combo.setEnabled(enabled);
		for (Entry<T, ? extends T> e : d_entries) {
			e.editor.setEnabled(enabled);
		}
	}

	@Override
	void loadNull() {
		loadValue(null);
	}

	@Override
	protected void loadValue(T value) {
		for (int i = 0; i < d_entries.size(); i++) {
			Entry<T, ? extends T> e = d_entries.get(i);
			if (e.filter.test(value)) {
				e.setValue(value);
				show(i);
				return;
			}
		}
		show(-1);
	}

	@Override
	protected T saveValue(Mediator mediator) {
		if (d_current < 0) {
			return null;
		}
		IValEditor<? extends T> ed = d_entries.get(d_current).editor;
		return (mediator != null) ? ed.commit(mediator) : ed.getValue();
	}
}
