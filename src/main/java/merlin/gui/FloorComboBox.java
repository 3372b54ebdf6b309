/*
 * Keeps the combo box and the model's active floor in step both ways. Choosing a floor makes it
 * active under a write lock, and a change of active floor in the model reselects it here.
 */
package merlin.gui;

import java.awt.event.ItemEvent;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.gui.IListenerStripper;

/** The active floor of the model: shows it, and makes the floor chosen active. */
public class FloorComboBox extends BasicFloorComboBox {
	private static final long serialVersionUID = 1L;

	public FloorComboBox(MerlinData md) {
		super(md);
		showActive(md);
		addItemListener(e -> {
			Floor floor = (Floor)e.getItem();
			// Reselecting the floor that is already active starts no operation.
			if ((e.getStateChange() == ItemEvent.SELECTED) && (floor != md.floors.getActive())) {
				UIHook.run(this, Intl.intl("Set Active Floor"), (app, data) -> {
					try (MerlinData.WriteLock lock = data.lockWrite()) {
						data.floors.setActive(floor);
					}
				}, 4);
			}
		});
		// A weak reference lets the box be garbage-collected while the model's event observer
		// still exists; events that arrive after that are ignored.
		WeakReference<FloorComboBox> ref = new WeakReference<>(this);
		md.getEvents().addObserverInDomain(events -> SwingUtilities.invokeLater(() -> {
			FloorComboBox box = ref.get();
			if (box != null) {
				box.showActive(md);
			}
		}),
				FloorComposite.class, false, false, FloorComposite.ACTIVE_FLOOR);
	}

	private void showActive(MerlinData md) {
		// Listeners are stripped while selecting, so showing the active floor does not fire the
		// item listener and set the floor active again.
		IListenerStripper ls = guiUtil.stripListeners(this);
		setSelectedItem(md.floors.getActive());
		ls.restore();
	}
}
