/*
 * Turns each selected trigger that is not yet a template into a template by setting its type and
 * moving it under the trigger templates, all in one undo entry. The command is enabled only while
 * the selection holds such a trigger.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that turns the selected placed triggers into trigger templates (moved to the templates,
 * keeping everything that refers to them).
 */
public class ConvertToAttractorTemplate extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook CONTEXT_HOOK = new UIHook(new ConvertToAttractorTemplate(), Intl.intl("Convert to Trigger Template,-,Turn the selected triggers into trigger templates"));

	public ConvertToAttractorTemplate()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.flatten(Attractor.class, a -> !a.isTemplate()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The triggers are copied into a list before the loop changes them, and the undo entry
			// opens only after that.
			List<Attractor> attrs = new ArrayList<>(md.selection.flatten(Attractor.class, a -> !a.isTemplate()));
			Undo.begin(Intl.intl("Convert to Trigger Template"));
			for (Attractor attr : attrs)
			{
				// Recording the old type before setting it lets undo restore the type along with
				// the move.
				Undo.insertUndoEntry_propRestore(md, attr, Attractor.TYPE);
				attr.set(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
				FloorSortActions.move(md, attr, md.attractorTemplates);
			}
			Undo.end(md);
		}
	}
}
