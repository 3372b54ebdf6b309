/*
 * Lists the model's scenarios in a combo box that always shows the active one, and turns a user's
 * pick into an undoable change of the active scenario. The constructor may install a renderer with
 * name and decorator icon, selects the current active scenario, then wires two paths: the item
 * listener writes user picks into the model, and a model observer on the active-scenario property
 * reselects the box. That observer reaches the box only through a weak reference and runs on the
 * Swing event thread via invokeLater.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.lang.ref.WeakReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;

import thunderheadeng.gui.IListenerStripper;

/**
 * The active scenario of the model: shows it (with its color when decorated), and makes the
 * scenario chosen active, as an undoable edit.
 */
public class ScenarioComboBox extends MerlinComboBox<Scenario> {
	private static final long serialVersionUID = 1L;

	public ScenarioComboBox(MerlinData md, boolean decorated) {
		super(md, ObjSources.fromRoot(md, md.scenarios, Scenario.class, null));
		if (decorated) {
			setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Swing asks for the closed box's cell with a null value when nothing is
					// selected, so null renders as empty text with no icon.
					super.getListCellRendererComponent(list, (value != null) ? ((Scenario)value).getName() : "", index, isSelected, cellHasFocus);
					setIcon((value != null) ? ((Scenario)value).newDecaratorIcon() : null);
					return this;
				}
			});
		}
		showActive(md);
		addItemListener(e -> {
			Scenario s = (Scenario)e.getItem();
			// Changing the selection also fires DESELECTED for the old item, which is ignored
			// here; the comparison with the active scenario also keeps the reselection done by
			// showActive from recording an edit.
			if ((e.getStateChange() == ItemEvent.SELECTED) && (s != md.scenarios.getActive())) {
				UIHook.run(this, Intl.intl("Set Active Scenario"), (app, data) -> {
					try (MerlinData.WriteLock lock = data.lockWrite()) {
						Undo.begin(Intl.intl("Set Active Scenario"));
						// The restore entry is inserted before setActive, while the old active
						// scenario is still in place, all under one write lock.
						Undo.insertUndoEntry_propRestore(data, data.scenarios, ScenarioRoot.ACTIVE_SCENARIO);
						data.scenarios.setActive(s);
						Undo.end(data);
					}
				}, 0);
			}
		});
		// The model's observer list holds only this weak reference, so it does not keep a
		// discarded box alive; a cleared reference just skips the update.
		WeakReference<ScenarioComboBox> ref = new WeakReference<>(this);
		md.getEvents().addObserverInDomain(events -> SwingUtilities.invokeLater(() -> {
			ScenarioComboBox box = ref.get();
			if (box != null) {
				box.showActive(md);
			}
		}),
				ScenarioRoot.class, false, false, ScenarioRoot.ACTIVE_SCENARIO);
	}

	private void showActive(MerlinData md) {
		IListenerStripper ls = guiUtil.stripListeners(this);
		setSelectedItem(md.scenarios.getActive());
		ls.restore();
	}
}
