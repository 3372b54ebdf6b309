package merlin.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/** Editor of a quantity (one value of a value that changes over time) typed into a field. */
public class UDVarEditor extends AVarEditor<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final ValueField<UnitDouble> d_field;

	public UDVarEditor(ValueField<UnitDouble> field) {
		super(UnitDouble.class);
		d_field = registerEd(field);
		setLayout(new BorderLayout());
		add(field, BorderLayout.CENTER);
	}

	/** The field's text for the value (its alias, if it has one). */
	@Override
	String format(UnitDouble value) {
		UnitDouble current = d_field.getValue();
		d_field.setValue(value);
		String text = d_field.getText();
		d_field.setValue(current);
		return text;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_field.setEnabled(enabled);
	}

	@Override
	protected void loadValue(UnitDouble value) {
		d_field.setValue(value);
	}

	@Override
	protected UnitDouble saveValue(Mediator mediator) {
		return d_field.getValue();
	}
}
