/*
 * Adds a trigger template, marked with the TEMPLATE place type, as one undo step under the write
 * lock. The main-menu instance always adds it to the model's template root. The context-menu
 * instance adds it to the selected template group, and follows the selection to enable itself.
 */
package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds a trigger template (a trigger without a place, which behaviors create at run
 * time): from the main menu to the templates, from the context menu to the selected group of
 * templates.
 */
public class NewAttractorTemplateObject extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private static final String s_label = Intl.intl("New Trigger Template,-,Add a trigger template");
	public static final UIHook MENU_HOOK = new UIHook(new NewAttractorTemplateObject(true), s_label, EntryPointFactory.attractorIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewAttractorTemplateObject(false), s_label);

	private final boolean d_mainMenu;

	public NewAttractorTemplateObject(boolean mainMenu)
	{
		d_mainMenu = mainMenu;
		// Only the context-menu instance listens to the selection, because only its target depends
		// on it.
		if (!d_mainMenu)
		{
			SelectionObserver.add(this, IMerlinObj.class);
			// Sets the enabled state from the current selection right away, before any selection
			// event arrives.
			update(null);
		}
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.isSingleExclusive(AttractorTemplateComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			// The selection is checked again here because it may have changed since the last
			// update. Without a single exclusive template group, the template goes to the template
			// root.
			Composite<?> group = d_mainMenu || !md.selection.isSingleExclusive(AttractorTemplateComp.class) ? md.attractorTemplates
					: (Composite<?>)md.selection.getSelected(AttractorTemplateComp.class).iterator().next();
			Attractor template = new Attractor(md.attractorsNameGen.nextName());
			template.set(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
			// The undo block opens before AddObject.add so that the add's entries form a single
			// undo step.
			Undo.begin(Intl.intl("New Trigger Template"));
			AddObject.add(md, group, java.util.List.of(template), true);
			Undo.end(md);
		}
	}
}
