package merlin.gui.labels;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A component of an editor (label, check box, combo box) placed in a panel that can mark it, e.g.
 * as customized in the active scenario. The layout takes the wrapper; the editor works on comp.
 */
public class WrappedComp<C extends Component> extends JPanel {
	private static final long serialVersionUID = 1L;

	public final C comp;

	public WrappedComp(C comp) {
		super(new BorderLayout());
		this.comp = comp;
		setOpaque(false);
		add(comp, BorderLayout.CENTER);
	}

	/** Whether the wrapped component holds an edit not yet committed. */
	public boolean isModified() {
		return (comp instanceof thunderheadeng.gui.Modifiable) && ((thunderheadeng.gui.Modifiable)comp).isModified();
	}

	/** The tooltip is the wrapped component's. */
	@Override
	public void setToolTipText(String text) {
		if (comp instanceof JComponent) {
			((JComponent)comp).setToolTipText(text);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		comp.setEnabled(enabled);
	}
}
