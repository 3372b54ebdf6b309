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
import javax.vecmath.Point3d;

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

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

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
		addOccupants(app, md, md.selection.flatten(EgressRoom.class), null);
	}

	/**
	 * Fills the part of the rooms that the rectangle (the x-y extent of the box, at its height)
	 * covers, asking for the occupants as the command does.
	 */
	public static void addToArea(MerlinApp app, MerlinData md, AABox box)
	{
		Point3d[] pts = { new Point3d(box.getMinX(), box.getMinY(), box.getMinZ()), new Point3d(box.getMaxX(), box.getMinY(), box.getMinZ()),
				new Point3d(box.getMaxX(), box.getMaxY(), box.getMinZ()), new Point3d(box.getMinX(), box.getMaxY(), box.getMinZ()) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		EgressRoom area = new EgressRoom("", model);
		addOccupants(app, md, SubtractAction.getReplaceMap(app, md, 0, List.of(area)).keySet(), area);
	}

	/**
	 * Asks for the occupants (count, profile and behavior) and adds them to the rooms, within the
	 * area when one is given; says when fewer could be placed.
	 */
	private static void addOccupants(MerlinApp app, MerlinData md, Collection<EgressRoom> rooms, EgressRoom area)
	{
		OccupancyPanel occPnl = new OccupancyPanel(app, md);
		occPnl.set(md.getDefaultOccupancySpec().getOccCount(), md);
		JComboBox<OccProfile> profiles = guiUtil.newCombo(p -> new Pair<>(p.getName(), null), md.profiles.getDeepMembers(OccProfile.class).toArray(new OccProfile[0]));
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
		List<EgressAgent> added = addOccupants(md, rooms, area, occPnl.getCount(),
				(OccProfile)profiles.getSelectedItem(), (Behavior)behaviors.getSelectedItem(), MerlinUtil.newSeed());
		int asked = 0;
		for (EgressRoom room : rooms)
			asked += occPnl.getCount().getCount(getArea(room, area));
		if (added.size() < asked)
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("Only %d of %d occupants could be placed without overlap."),
					added.size(), asked), Intl.intl("Add Occupants"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Adds the occupants to each room (within the part that the area covers, when one is given)
	 * as one undoable change, selects them and returns them.
	 */
	static List<EgressAgent> addOccupants(MerlinData md, Collection<EgressRoom> rooms, EgressRoom area, IOccCount count,
			OccProfile profile, Behavior behavior, long seed)
	{
		List<EgressAgent> added = new ArrayList<>();
		Random random = new Random(seed);
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Add Occupants"));
			md.updateTopology();
			for (EgressRoom room : new ArrayList<>(rooms))
				added.addAll(OccGenerator.fillRoom(md, room, area == null ? room.getBounds() : area.getBounds(),
						count.getCount(getArea(room, area)), profile, behavior, random));
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(added);
			Undo.end(md);
		}
		return added;
	}

	/** The floor area of the room within the area, or all of it when no area is given. */
	private static UnitDouble getArea(EgressRoom room, EgressRoom area)
	{
		if (area == null)
			return room.getArea();
		EgressRoom rest = new EgressRoom("", room.getModel().clone());
		rest.sub(area);
		return room.getArea().sub(rest.getArea());
	}
}
