/*
 * For each selected room or door, adds an occupant source bound to it with the next generated
 * name, in one undoable change that selects the new sources. getComps supplies both the enabled
 * test on each selection change and the list that run works on, so both follow the same rule for
 * what counts.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds an occupant source emitting in each selected room or door.
 */
public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant Source,-,Add an occupant source in each selected room or door"), EntryPointFactory.occupantSourceIcon);

	public AddOccupantSourceAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	private static List<IEgressComp> getComps(MerlinData md)
	{
		// Among the selected egress components, only rooms and doors qualify; other kinds are
		// ignored. The result is copied into a new list.
		return new ArrayList<>(md.selection.flatten(IEgressComp.class, c -> c instanceof EgressRoom || c instanceof EgressDoor));
	}

	@Override
	public void update(Events events)
	{
		// The enabled state is tested on the application's data, while run works on the model it
		// is given.
		setEnabled(!getComps(MerlinApp.getAppData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			List<OccSourceObj> sources = new ArrayList<>();
			for (IEgressComp comp : getComps(md))
				sources.add(new OccSourceObj(md.occSourceNameGen.nextName(), comp));
			Undo.begin(Intl.intl("Add Occupant Source"));
			AddObject.add(md, md.occSources, sources, true);
			Undo.end(md);
		}
	}
}
