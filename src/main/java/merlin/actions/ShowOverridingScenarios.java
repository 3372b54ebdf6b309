/*
 * Lists, in a dialog, the scenarios that override the selected objects and the properties each
 * scenario changes. The command is enabled only when anyOverriden reports an override among the
 * selected objects. run builds the text under the read lock and shows it afterward through
 * ShowReferencingObjects.showList. It substitutes a message when no lines result.
 */
package merlin.actions;

import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that lists, in a dialog, the scenarios that change properties of the selected objects,
 * with the properties each changes.
 */
public class ShowOverridingScenarios extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ShowOverridingScenarios(), Intl.intl("Show Overriding Scenarios...,-,List the scenarios that change the selected objects"));

	public ShowOverridingScenarios()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		// Enabling depends on the scenarios, not just on whether anything is selected.
		setEnabled(md.scenarios.anyOverriden(md.selection.getSelected(IMerlinObj.class)));
	}

	/** One line per scenario and overridden object: "scenario: object (properties)". */
	static String describeOverrides(MerlinData md, Set<IMerlinObj> objs)
	{
		StringBuilder text = new StringBuilder();
		// Scenarios form the outer loop, so lines are grouped by scenario in getDeepMembers order,
		// and each object comes in the order of the set.
		for (Scenario scenario : md.scenarios.getDeepMembers(Scenario.class))
		{
			for (IMerlinObj obj : objs)
			{
				// Skipping objects that a scenario leaves alone means the result is empty when no
				// scenario overrides the objects.
				if (!scenario.isOverridden(obj))
					continue;
				// Display names are joined with ", "; for example, a scenario changing two
				// properties of a room gives "scenario: room (Width, Height)".
				String props = scenario.streamCustomProps(obj).map(p -> p.getDisplayName()).collect(Collectors.joining(", "));
				text.append(scenario.getName()).append(": ").append(MerlinUtil.getName(obj)).append(" (").append(props).append(")\n");
			}
		}
		return text.toString();
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		String text;
		// The read lock is held only while the text is built; the dialog opens after it is
		// released.
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			text = describeOverrides(md, md.selection.getSelected(IMerlinObj.class));
		}
		// The empty check covers the case where the text holds no lines at all.
		ShowReferencingObjects.showList(app, Intl.intl("Overriding Scenarios"), text.isEmpty() ? Intl.intl("No scenario changes the selection.") : text);
	}
}
