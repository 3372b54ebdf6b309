package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.FloorSortActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;

/**
 * Command that adds copies of the objects on the clipboard to the model: each into the group its
 * original was in, or, when that group is gone, the group its kind belongs in; the copies are
 * named as their kind's "new" action would name them, and selected.
 */
public class Paste extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	static final Paste s_instance = new Paste();
	public static final UIHook UI_HOOK = new UIHook(s_instance, Intl.intl("&Paste,ctrl V,Add copies of the copied objects"));

	public Paste()
	{
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!Copy.s_clipboard.isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		paste(md);
	}

	/** Adds the copies with undo, selects and returns them. */
	static List<IMerlinObj> paste(MerlinData md)
	{
		List<IMerlinObj> pasted = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Paste"));
			for (Copy.Entry entry : Copy.s_clipboard)
			{
				IMerlinObj copy = (IMerlinObj)entry.copy().clone();
				EntryPoint<IMerlinObj> ep = EntryPointFactory.get(copy);
				name(md, copy);
				Composite<?> parent = getParent(md, entry, copy, ep);
				if (parent == null)
					continue;
				AddObject.add(md, parent, parent.getChildren().size(), copy);
				pasted.add(copy);
			}
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(pasted);
			Undo.end(md);
		}
		return pasted;
	}

	/**
	 * Names the copy as its kind's "new" action would name the next object: with the name
	 * generator's current name, then advancing it, or, where that name was already given (the
	 * action takes the generator's next name), with the next name, or the first free one after it
	 * where an object of its kind has that name (the generator, shared by all models, starts again
	 * with each start of the program).
	 */
	public static void name(MerlinData md, IMerlinObj copy)
	{
		EntryPoint<IMerlinObj> ep = EntryPointFactory.get(copy);
		INameGenerator nameGen = ep.getNameGenerator(md, copy);
		if (nameGen == null || !copy.isSetNameSupported())
			return;
		String current = nameGen.getCurrentName();
		Composite<?> root = ep.getRootComposite(md);
		Collection<? extends IMerlinObj> existing = root == null ? List.of() : root.flatten(copy.getClass());
		boolean given = existing.stream().anyMatch(o -> current.equals(o.getName()));
		NameGenerator names = nameGen.asNameGenerator(existing, IMerlinObj::getName);
		String next = nameGen.nextName();
		copy.setName(given ? names.generateValidName(next) : current);
	}

	private static Composite<?> getParent(MerlinData md, Copy.Entry entry, IMerlinObj copy, EntryPoint<IMerlinObj> ep)
	{
		if (entry.parent() instanceof Composite<?> group && group.getDomain() == md && group.getFilter().test(copy))
			return group;
		if (copy instanceof IEgressComp comp)
			return FloorSortActions.chooseGroup(md, comp);
		return ep.getRootComposite(md);
	}
}
