package merlin.gui;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;

/**
 * Field of tag names, written separated by commas (e.g. "staff, floor 2"). An empty entry is an
 * empty set (when allowed) or null (when null is allowed).
 */
public class StrTagsField extends ValueField<Set<String>> {
	private static final long serialVersionUID = 1L;

	private boolean d_emptyAllowed = true;
	private boolean d_requestFocus = true;

	public StrTagsField() {
		this(false, Collections.emptySet());
	}

	public StrTagsField(boolean nullAllowed, Set<String> value) {
		super(null, StringTagsUtil::format);
		setNullAllowed(nullAllowed);
		setTypedValue(value);
	}

	@Override
	protected Set<String> parseValue(String text) {
		Set<String> tags = StringTagsUtil.parse(text, true, false, Collections.emptySet());
		if (!d_emptyAllowed && tags.isEmpty()) {
			throw new IllegalArgumentException(Intl.intl("Enter at least one tag."));
		}
		return tags;
	}

	public void setEmptyAllowed(boolean allowed) {
		d_emptyAllowed = allowed;
	}

	/** Whether the field takes the focus back when its entry is refused. */
	public void setRequestFocusOnFailedValidate(boolean request) {
		d_requestFocus = request;
	}

	/** Shows the tags (a copy of the set). */
	public void setTypedValue(Set<String> tags) {
		setValue((tags != null) ? new LinkedHashSet<>(tags) : null);
	}

	/** Tells the listener of each entry the user confirms. */
	public void addValueCommitListener(PropertyChangeListener l) {
		addValueChangeListener(l);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		boolean valid = super.validateData(showWarn, allowModify);
		if (!valid && d_requestFocus) {
			requestFocusInWindow();
		}
		return valid;
	}
}
