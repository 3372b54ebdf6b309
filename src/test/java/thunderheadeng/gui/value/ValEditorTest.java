package thunderheadeng.gui.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.util.IntVR;

class ValEditorTest {

	@Test
	void multiValEditorCommitsTheValueTypedIntoTheChosenEntry() {
		ValueField<Integer> field = ValueFields.intFld(IntVR.above(0, true));
		MultiValEditor<Integer> editor = new MultiValEditor<>(Integer.class, List.of(
				new MultiValEditor.Entry<Integer, Integer>("Unlimited", null, new FixedValEditor<>(Integer.class, -1),
						v -> (v != null) && (v < 0), () -> true, v -> -1),
				new MultiValEditor.Entry<Integer, Integer>("Count", null, new ValueFieldEditor<>(Integer.class, field),
						v -> (v != null) && (v >= 0), () -> true, v -> ((v != null) && (v >= 0)) ? v : 1)),
				false);
		List<Object> changes = new ArrayList<>();
		editor.addValueListener(e -> changes.add(e.getNewValue()));

		// a value is shown in the entry that takes it; loading it is no change
		editor.setValue(-1);
		assertEquals(-1, editor.getValue());
		assertTrue(changes.isEmpty());

		// choosing the other entry converts the value to it
		((JComboBox<?>)editor.getComponent().getComponent(0)).setSelectedIndex(1);
		assertEquals("1", field.getText());
		assertEquals(List.of(1), changes);

		// the value typed and confirmed is reported and committed
		field.setText("7");
		field.postActionEvent();
		assertEquals(List.of(1, 7), changes);
		assertEquals(7, editor.commit(null));

		// an entry out of range is refused and the last valid value stays
		field.setText("-5");
		assertFalse(field.validateData(false, false));
		assertEquals(7, editor.getValue());
	}
}
