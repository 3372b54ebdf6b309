/*
 * Edits a set of the model's tags as comma-separated names in a StrTagsField. loadValue turns tags
 * into names and saveValue turns names back into tags, either creating unknown ones in the
 * mediator's model or looking up only existing ones in the application's data. validateData adds,
 * when creating is off, a check that every name matches an existing tag.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/**
 * Editor of a set of the model's tags, typed as names. With create, names of no tag become new
 * tags of the model when the entry is committed; without, they are refused.
 */
public class TagsEditor extends AValEditor<Set<Tag>> {
	private static final long serialVersionUID = 1L;

	private final boolean d_create;
	private final StrTagsField d_field = new StrTagsField();

	@SuppressWarnings("unchecked")
	public TagsEditor(boolean create) {
		super((Class<Set<Tag>>)(Class<?>)Set.class);
		d_create = create;
		setLayout(new BorderLayout());
		add(registerEd(d_field), BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_field.setEnabled(enabled);
	}

	@Override
	protected void loadValue(Set<Tag> value) {
		d_field.setTypedValue(TagsUtil.tagsAsStrings(value));
	}

	@Override
	protected Set<Tag> saveValue(Mediator mediator) {
		Set<String> names = d_field.getValue();
		if (names == null) {
			return null;
		}
		// Creating needs the mediator as the model; with no mediator, lookup falls back to
		// existing tags only and silently drops unknown names through the empty consumer.
		if ((mediator != null) && d_create) {
			return TagsUtil.getOrCreateTags(names, (MerlinData)mediator);
		}
		return TagsUtil.getExistingTags(names, MerlinApp.getAppData(), name -> {});
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		Set<String> missing = new LinkedHashSet<>();
		Set<String> names = d_field.getValue();
		if (!d_create && (names != null)) {
			// Only the callback for unknown names is used here; the tags returned are discarded.
			TagsUtil.getExistingTags(names, MerlinApp.getAppData(), missing::add);
		}
		if (!missing.isEmpty() && showWarn) {
			javax.swing.JOptionPane.showMessageDialog(this, Intl.intl("No such tag:") + " " + String.join(", ", missing),
					Intl.intl("Invalid Entry"), javax.swing.JOptionPane.WARNING_MESSAGE);
		}
		// Unknown names make the entry invalid even when no warning is shown.
		return missing.isEmpty();
	}
}
