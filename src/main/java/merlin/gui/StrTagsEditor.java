package merlin.gui;

import java.util.Set;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.ValueFieldEditor;

/** Editor of a set of tag names typed into a tags field. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StrTagsEditor extends ValueFieldEditor<Set> {
	private static final long serialVersionUID = 1L;

	public StrTagsEditor(StrTagsField field) {
		super(Set.class, (ValueField)field);
	}
}
