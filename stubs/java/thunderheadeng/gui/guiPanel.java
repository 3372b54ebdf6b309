/*
 * Replacement of the maker's library class thunderheadeng.gui.guiPanel, written from the project's
 * calls.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel of an editor. An edit in any of its fields marks it (and the panels around it) modified;
 * clearing the flag clears it in its fields too. Validation checks every field inside.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	/** Communicator that the panel's fields report their edits to. */
	protected final Comm d_comm = new Comm(this);

	private boolean d_modified;

	public guiPanel() {
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	public Comm getComm() {
		return d_comm;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified) {
			setAncestorModified(this);
		}
		else {
			clearModified(this);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return validateAll(this, showWarn, allowModify);
	}

	/** Marks the nearest modifiable container around comp modified. */
	public static void setAncestorModified(Component comp) {
		for (Container c = comp.getParent(); c != null; c = c.getParent()) {
			if (c instanceof Modifiable) {
				if (!((Modifiable)c).isModified()) {
					((Modifiable)c).setModified(true);
				}
				return;
			}
		}
	}

	/** Clears the modified flag of every modifiable component inside cont. */
	static void clearModified(Container cont) {
		for (Component c : cont.getComponents()) {
			if (c instanceof Modifiable) {
				((Modifiable)c).setModified(false);
			}
			else if (c instanceof Container) {
				clearModified((Container)c);
			}
		}
	}

	/** Validates every validateable component shown inside cont (not hidden ones, such as other cards); stops at the first invalid one. */
	static boolean validateAll(Container cont, boolean showWarn, boolean allowModify) {
		for (Component c : cont.getComponents()) {
			if (!c.isVisible()) {
				continue;
			}
			if (c instanceof Validateable) {
				if (!((Validateable)c).validateData(showWarn, allowModify)) {
					return false;
				}
			}
			else if ((c instanceof Container) && !validateAll((Container)c, showWarn, allowModify)) {
				return false;
			}
		}
		return true;
	}
}
