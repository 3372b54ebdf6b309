/*
 * Deletes a random share of the selected occupants. run asks for the percentage to keep in a
 * spinner dialog. reduce shuffles the occupants, keeps the first rounded share and deletes the
 * rest in one undo step under the write lock. The command is enabled only while the selection
 * holds an occupant.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that deletes a random share of the selected occupants, keeping the percentage the user
 * gives.
 */
public class ReducePopulation extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(), Intl.intl("Reduce Population...,-,Delete a random share of the selected occupants"));

	public ReducePopulation()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressAgent.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The spinner starts at 50 and allows 0 to 100 in steps of 5; its double bounds make
		// getValue return a Double, which the cast in run relies on.
		JSpinner keep = new JSpinner(new SpinnerNumberModel(50.0, 0.0, 100.0, 5.0));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { Intl.intl("Percentage of the occupants to keep:"), keep },
				Intl.intl("Reduce Population"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION)
			reduce(md, md.selection.flatten(EgressAgent.class), (Double)keep.getValue(), new Random(MerlinUtil.newSeed()));
	}

	/** Deletes occupants chosen at random so that the given percentage (rounded) remains. */
	static void reduce(MerlinData md, java.util.Collection<EgressAgent> occs, double keepPercent, Random random)
	{
		List<EgressAgent> shuffled = new ArrayList<>(occs);
		Collections.shuffle(shuffled, random);
		// Rounded count to keep: 7 occupants at 50% gives round(3.5) = 4 kept and 3 deleted; 0%
		// deletes all and 100% none.
		int keep = (int)Math.round(shuffled.size() * keepPercent / 100.0);
		List<EgressAgent> doomed = shuffled.subList(keep, shuffled.size());
		// With nothing to delete (100%, or no occupants), no lock is taken and no undo step is
		// made.
		if (doomed.isEmpty())
			return;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Reduce Population"));
			// The selection is saved before the doomed occupants are deselected, so undo can bring
			// the selection back as well.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.deselectAll(doomed);
			Delete.headlessDelete(md, new LinkedIdentityHashSet<>(doomed), true);
			Undo.end(md);
		}
	}
}
