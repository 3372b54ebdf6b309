/*
 * Asks for a profile and a behavior from the model's lists. For each selected occupant target, it
 * then creates an occupant and searches for a valid location from the target's location. Targets
 * where no location lies in a room, clear of walls and of other occupants, are skipped. Placed
 * occupants get their own delete entries, and the whole command is one undoable change that ends
 * by selecting them. The command is enabled only while a target is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds an occupant, of a profile and behavior the user picks, at each selected
 * occupant target where one fits, facing the target's way.
 */
public class AddOccsFromOccTargets extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddOccsFromOccTargets(), Intl.intl("Create Occupants,-,Add occupants at the selected occupant targets"));

	public AddOccsFromOccTargets()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(OccTarget.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		JComboBox<Object> profiles = new JComboBox<>(md.profiles.getDeepMembers(OccProfile.class).toArray());
		JComboBox<Object> behaviors = new JComboBox<>(md.behaviors.getDeepMembers(Behavior.class).toArray());
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
				new Object[] { Intl.intl("Profile:"), profiles, Intl.intl("Behavior:"), behaviors },
				Intl.intl("Create Occupants"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, or an empty list in either combo box, leaves the model unchanged.
		if (option != JOptionPane.OK_OPTION || profiles.getSelectedItem() == null || behaviors.getSelectedItem() == null)
			return;
		addOccs(md, md.selection.flatten(OccTarget.class), (OccProfile)profiles.getSelectedItem(), (Behavior)behaviors.getSelectedItem());
	}

	/** Adds and selects the occupants; a target without room or space for one gets none. */
	static List<EgressAgent> addOccs(MerlinData md, Collection<OccTarget> targets, OccProfile profile, Behavior behavior)
	{
		List<EgressAgent> added = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Create Occupants"));
			// A copy of the targets is iterated, so changes the loop makes to the model don't
			// alter the sequence of targets.
			for (OccTarget target : new ArrayList<>(targets))
			{
				long seed = MerlinUtil.newSeed();
				// Each occupant gets its own copy of the chosen profile and a fresh seed, and the
				// same seed drives the location search.
				EgressAgent occ = new EgressAgent(new OccProfile(profile), behavior, seed);
				// Without a target orientation, the occupant keeps its own angle, and that angle
				// is what the location search receives.
				if (target.get(OccTarget.ORIENT) != null)
					occ.setOrient(target.get(OccTarget.ORIENT));
				OccLocation loc = md.findValidOccLocation(profile, seed, target.getLocation(),
						occ.getAngle().getValue(Geometry.ANGLE_UNIT), 0, a -> false);
				// A target is skipped when no location is found, when the location has no room, or
				// when it overlaps walls or other occupants.
				if (loc == null || loc.room == null || loc.overlapsWalls || loc.isOverlappingAgents())
					continue;
				// The name is taken only after placement succeeds, so skipped targets are given no
				// name.
				occ.setName(md.occNameGen.nextName(false));
				occ.setLocation(loc);
				// The undo entry that deletes the occupant is recorded before the occupant is
				// added to the agents group.
				Undo.insertUndoEntry_delete(md.agents, occ);
				md.agents.add(occ);
				added.add(occ);
			}
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(added);
			Undo.end(md);
		}
		return added;
	}
}
