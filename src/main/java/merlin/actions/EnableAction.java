/*
 * Two commands, one enabling and one disabling, set MerlinData.ENABLED on the selected objects
 * that support it. Egress components also pass the setting to their connected objects. Each
 * command observes the selection and is enabled only while some selected object supports ENABLED
 * in UNION mode. run does all its work under the model's write lock, with one undo entry that
 * restores the previous values.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.AEgressComp;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Commands that enable or disable the selected objects, together with the objects whose enabled
 * state follows theirs (e.g. a room's occupants and doors).
 */
public class EnableAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("Enable,-,Enable the selected objects"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("Disable,-,Disable the selected objects"));

	private final boolean d_enable;

	public EnableAction(boolean enable)
	{
		d_enable = enable;
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!getTargets(MerlinApp.getAppData()).isEmpty());
	}

	/**
	 * An identity-based linked set keeps the selection order and treats distinct objects as
	 * different even when they compare equal.
	 */
	private static Set<IMerlinObj> getTargets(MerlinData md)
	{
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		for (IMerlinObj obj : md.selection.<IMerlinObj>getSelected(IMerlinObj.class))
		{
			if (obj.getSupportedProps(IMerlinObj.SupportMode.UNION).contains(MerlinData.ENABLED))
				objs.add(obj);
		}
		return objs;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The targets are computed again under the lock, because the selection may have
			// changed since the last update.
			Set<IMerlinObj> objs = getTargets(md);
			if (objs.isEmpty())
				return;
			// The full dependency snapshot is taken only if some component asks for it, and at
			// most once for all components.
			CachedValue<MerlinDepSnapshot> deps = new CachedValue<>();
			Collection<IMerlinObj> linked = new LinkedIdentityHashSet<>(objs);
			for (IMerlinObj obj : objs)
			{
				if (obj instanceof AEgressComp comp)
					linked.addAll(comp.getConnObjectsForEnable(md, () -> deps.get(md::takeFullDependencySnapshot)));
			}
			Undo.begin(d_enable ? Intl.intl("Enable") : Intl.intl("Disable"));
			// The restore entry is recorded before the values change, so undo brings back the
			// earlier ENABLED states.
			Undo.insertUndoEntry_propRestore(md, linked, MerlinData.ENABLED);
			CompositePropertyUtil.setValue(MerlinData.ENABLED, d_enable, linked);
			Undo.end(md);
		}
	}
}
