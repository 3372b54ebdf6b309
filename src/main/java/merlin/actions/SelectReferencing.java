package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Command that selects the objects that refer to the selected objects (e.g. the occupants using a
 * profile, the behaviors going to a room), in any scenario.
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects,-,Select the objects that refer to the selected objects"));

	public SelectReferencing()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	/**
	 * The objects, other than the targets and the groups holding them, that refer to any of the
	 * targets.
	 */
	static Set<IMerlinObj> getReferencing(MerlinData md, Collection<? extends IMerlinObj> targets)
	{
		Set<IMerlinObj> targetSet = new LinkedIdentityHashSet<>(targets);
		Set<IMerlinObj> refs = new LinkedIdentityHashSet<>();
		Dependencies.getObjReferences(md, MerlinDepSnapshot.ALL_SCENARIOS, targetSet::contains, (src, link, target) -> {
			if (src instanceof IMerlinObj obj && !targetSet.contains(obj) && !md.hierarchy.isDescendent(obj, target))
				refs.add(obj);
		});
		return refs;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		ClearSelection.setSelection(md, Intl.intl("Select Referencing Objects"), getReferencing(md, md.selection.getSelected(IMerlinObj.class)));
	}
}
