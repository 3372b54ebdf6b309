/*
 * Replacement of the maker's library class thunderheadeng.gui.value.ObjComboBox, written from the
 * project's calls.
 */
package thunderheadeng.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.framework.ObjSource;

/**
 * Combo box choosing one of the objects of a source (listed as the source formats them), with an
 * optional extra first choice.
 */
public class ObjComboBox<T> extends guiComboBox<T> implements IValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final ObjSource<T> d_source;
	private T d_value;

	@SuppressWarnings("unchecked")
	public ObjComboBox(Mediator md, ObjSource<T> source, T extraChoice) {
		super((T[])choices(source, extraChoice).toArray());
		d_source = source;
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, (value != null) ? source.format.apply((T)value, false) : "",
						index, isSelected, cellHasFocus);
				return this;
			}
		});
		d_value = getValue();
		addActionListener(e -> {
			T old = d_value;
			d_value = getValue();
			if (!Objects.equals(old, d_value)) {
				firePropertyChange("value", old, d_value);
			}
		});
	}

	private static <T> List<T> choices(ObjSource<T> source, T extraChoice) {
		List<T> result = new ArrayList<>();
		if (extraChoice != null) {
			result.add(extraChoice);
		}
		source.getObjs().get().forEach(result::add);
		return result;
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public <M extends Mediator> T commit(M domain) {
		return getValue();
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Class<T> getType() {
		return d_source.type;
	}

	@Override
	public T getValue() {
		return d_source.type.cast(getSelectedItem());
	}

	@Override
	public void setValue(T value) {
		d_value = value;
		setSelectedItem(value);
	}
}
