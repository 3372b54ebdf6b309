/*
 * Wraps a CompRestrictionsPanel as a value editor of component restrictions. The panel's rows are
 * laid into this editor, and each user change in the panel makes the editor read its value again.
 * Loading and saving pass straight to the panel's load and commit.
 */
package merlin.gui.agents;

import net.miginfocom.swing.MigLayout;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.gui.labels.ILabelGenerator;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/** Editor of the components an occupant may use. */
public class CompRestrictionsEditor extends AValEditor<CompRestrictions> {
	private static final long serialVersionUID = 1L;

	private final CompRestrictionsPanel d_pnl;

	public CompRestrictionsEditor(MerlinData md, ILabelGenerator labels) {
		super(CompRestrictions.class);
		d_pnl = new CompRestrictionsPanel(md, labels);
		setLayout(new MigLayout("insets 0, gap 6"));
		d_pnl.addToLayout(this);
		d_pnl.addChangeListener(this::updateValue);
	}

	@Override
	public void setValue(CompRestrictions value) {
		// A null value also blanks every row of the panel, leaving no mode chosen, so commit
		// yields null until each kind gets a mode again.
		super.setValue(value);
		if (value == null) {
			d_pnl.load(null);
		}
	}

	@Override
	protected void loadValue(CompRestrictions value) {
		d_pnl.load(value);
	}

	@Override
	protected CompRestrictions saveValue(Mediator mediator) {
		// The mediator is not used: the panel builds the value from its combos and restricted
		// sets, and returns null while any kind has no mode.
		return d_pnl.commit();
	}
}
