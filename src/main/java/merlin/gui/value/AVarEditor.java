package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.gui.value.AValEditor;

/** Editor of one value of a value that changes over time (see VariantButton). */
public abstract class AVarEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final List<String> d_messages = new ArrayList<>();

	protected AVarEditor(Class<T> type) {
		super(type);
	}

	/** The value as shown to the user. */
	abstract String format(T value);

	/** Notes shown below the editor. */
	List<String> getMessages() {
		return d_messages;
	}

	/** Adds a note shown below the editor. */
	public void addAdditionalMessage(String message) {
		d_messages.add(message);
	}
}
