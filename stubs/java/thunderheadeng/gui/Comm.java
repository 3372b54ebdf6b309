/*
 * Replacement of the maker's library class thunderheadeng.gui.Comm, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.util.Observable;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Communicator that the fields of an editor report their edits to: each edit marks its owner
 * (the panel that made it) modified, then tells the observers.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements DocumentListener {
	private final Modifiable d_owner;

	public Comm() {
		this(null);
	}

	Comm(Modifiable owner) {
		d_owner = owner;
	}

	private void changed() {
		if (d_owner != null) {
			d_owner.setModified(true);
		}
		setChanged();
		notifyObservers();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		changed();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changed();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		changed();
	}
}
