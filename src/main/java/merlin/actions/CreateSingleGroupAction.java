package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that puts the selected occupants into one new movement group, taking them out of the
 * groups they were in.
 */
public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), Intl.intl("Create Movement Group,-,Put the selected occupants into one movement group"));

	public CreateSingleGroupAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.flatten(EgressAgent.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Create Movement Group"));
			List<OccGroupObj> groups = createGroups(md, List.of(new ArrayList<>(md.selection.flatten(EgressAgent.class))));
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(groups);
			Undo.end(md);
		}
	}

	/**
	 * Makes a movement group of each list of occupants, after taking them out of their present
	 * groups; inside the caller's lock and undo block.
	 */
	static List<OccGroupObj> createGroups(MerlinData md, Collection<? extends List<EgressAgent>> members)
	{
		List<IMerlinObj> oldProxies = new ArrayList<>();
		for (List<EgressAgent> agents : members)
		{
			for (EgressAgent agent : agents)
			{
				for (Proxy<?> proxy : md.proxies.getProxies(agent))
				{
					if (md.hierarchy.getParent(proxy) instanceof OccGroupObj)
						oldProxies.add(proxy);
				}
			}
		}
		if (!oldProxies.isEmpty())
			Delete.taskRemoveAll(md, oldProxies);
		List<OccGroupObj> groups = new ArrayList<>();
		for (List<EgressAgent> agents : members)
			groups.add(OccGroupObj.newGroup(md.occGroupNameGen.nextName(), agents, null, null));
		AddObject.add(md, md.occGroups, md.occGroups.getChildren().size(), groups);
		return groups;
	}
}
