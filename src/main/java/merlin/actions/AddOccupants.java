package merlin.actions;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.OccupancyPanel;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that fills the selected rooms with occupants: a number (or a load by floor area) per
 * room, of a profile and behavior, at random spots that overlap neither walls nor each other.
 */
public class AddOccupants extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddOccupants(), Intl.intl("Add Occupants...,-,Add occupants to the selected rooms"), EntryPointFactory.occupantIcon);

	public AddOccupants()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		OccupancyPanel occPnl = new OccupancyPanel(app, md);
		occPnl.set(md.getDefaultOccupancySpec().getOccCount(), md);
		JComboBox<Object> profiles = new JComboBox<>(md.profiles.getDeepMembers(OccProfile.class).toArray());
		JComboBox<Object> behaviors = new JComboBox<>(md.behaviors.getDeepMembers(Behavior.class).toArray());
		JPanel choices = new JPanel(new GridLayout(2, 2, 6, 6));
		choices.add(new JLabel(Intl.intl("Profile:")));
		choices.add(profiles);
		choices.add(new JLabel(Intl.intl("Behavior:")));
		choices.add(behaviors);
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { occPnl.getCountPanel(), choices },
				Intl.intl("Add Occupants"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION || profiles.getSelectedItem() == null || behaviors.getSelectedItem() == null)
			return;
		List<EgressAgent> added = addOccupants(md, md.selection.flatten(EgressRoom.class), occPnl.getCount(),
				(OccProfile)profiles.getSelectedItem(), (Behavior)behaviors.getSelectedItem(), MerlinUtil.newSeed());
		int asked = 0;
		for (EgressRoom room : md.selection.flatten(EgressRoom.class))
			asked += occPnl.getCount().getCount(room.getArea());
		if (added.size() < asked)
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("Only %d of %d occupants could be placed without overlap."),
					added.size(), asked), Intl.intl("Add Occupants"), JOptionPane.WARNING_MESSAGE);
	}

	/** Adds the occupants to each room as one undoable change, selects them and returns them. */
	static List<EgressAgent> addOccupants(MerlinData md, Collection<EgressRoom> rooms, IOccCount count,
			OccProfile profile, Behavior behavior, long seed)
	{
		List<EgressAgent> added = new ArrayList<>();
		Random random = new Random(seed);
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Add Occupants"));
			md.updateTopology();
			for (EgressRoom room : new ArrayList<>(rooms))
				added.addAll(OccGenerator.fillRoom(md, room, count.getCount(room.getArea()), profile, behavior, random));
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(added);
			Undo.end(md);
		}
		return added;
	}
}
