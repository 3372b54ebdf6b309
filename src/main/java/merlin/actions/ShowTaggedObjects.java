/*
 * Selects the objects that carry the selected tags. It does this by passing the tags found deeply
 * in the selection to SelectReferencing.getReferencing as targets. The new selection is the
 * objects that refer to any of those tags, excluding the tags themselves. The command is enabled
 * only when a tag is selected.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.tag.Tag;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that selects the objects that carry the selected tags.
 */
public class ShowTaggedObjects extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ShowTaggedObjects(), Intl.intl("Select Tagged Objects,-,Select the objects that carry the selected tags"));

	public ShowTaggedObjects()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		// Enabled only while a tag is among the selected objects.
		setEnabled(MerlinApp.getAppData().selection.contains(Tag.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Tags inside selected groups also count; unlike ShowReferencingObjects, this call takes
		// no lock here.
		ClearSelection.setSelection(md, Intl.intl("Select Tagged Objects"),
				SelectReferencing.getReferencing(md, md.selection.getDeepSelected(Tag.class)));
	}
}
