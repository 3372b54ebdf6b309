/*
 * Shows a combo box of the map's keys, named by the map's values and kept in the map's order. Each
 * selection change calls updateValue at once. The value type reported to the base class comes from
 * the first key, so the map must be non-empty and its first key non-null.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.gui.guiUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

/** Editor choosing one of some values (one value of a value that changes over time), each named. */
public class DiscreteVarEditor<T> extends AVarEditor<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Held as an insertion-ordered copy; format falls back to String.valueOf for values the map
	 * does not name.
	 */
	private final Map<T, String> d_names;
	private final guiComboBox<T> d_combo;

	public DiscreteVarEditor(T value1, String name1, T value2, String name2) {
		this(names(value1, name1, value2, name2));
	}

	@SuppressWarnings("unchecked")
	public DiscreteVarEditor(Map<T, String> names) {
		// For an enum constant with its own body, getClass gives an anonymous subclass, so type
		// uses getDeclaringClass to report the enum type itself.
		super((Class<T>)type(names.keySet().iterator().next()));
		d_names = new LinkedHashMap<>(names);
		d_combo = guiUtil.newCombo(v -> new Pair<>(d_names.get(v), null), names.keySet());
		setLayout(new BorderLayout());
		add(d_combo, BorderLayout.CENTER);
		d_combo.addActionListener(e -> updateValue());
	}

	private static Class<?> type(Object value) {
		return (value instanceof Enum) ? ((Enum<?>)value).getDeclaringClass() : value.getClass();
	}

	private static <T> Map<T, String> names(T value1, String name1, T value2, String name2) {
		// If the two values are equal, the second name replaces the first and the combo shows one
		// item.
		Map<T, String> map = new LinkedHashMap<>();
		map.put(value1, name1);
		map.put(value2, name2);
		return map;
	}

	@Override
	String format(T value) {
		return d_names.getOrDefault(value, String.valueOf(value));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_combo.setEnabled(enabled);
	}

	@Override
	protected void loadValue(T value) {
		d_combo.setSelectedItem(value);
	}

	@Override
	protected T saveValue(Mediator mediator) {
		@SuppressWarnings("unchecked")
		T v = (T)d_combo.getSelectedItem();
		return v;
	}
}
