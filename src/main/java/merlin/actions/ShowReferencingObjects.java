/*
 * Lists, in a dialog, the objects that refer to the selected objects. The command is enabled
 * whenever any object is selected. run finds the referencing objects with
 * SelectReferencing.getReferencing under the read lock. It then shows their names one per line
 * through showList, which ShowOverridingScenarios also uses.
 */
package merlin.actions;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that lists, in a dialog, the objects that refer to the selected objects.
 */
public class ShowReferencingObjects extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects...,-,List the objects that refer to the selected objects"));

	public ShowReferencingObjects()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMerlinObj> refs;
		// The lock covers only the search; the dialog is shown after it is released.
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			refs = SelectReferencing.getReferencing(md, md.selection.getSelected(IMerlinObj.class));
		}
		// Each object's name goes on its own line, in the order of the set getReferencing returns.
		showList(app, Intl.intl("Referencing Objects"), refs.isEmpty() ? Intl.intl("No objects refer to the selection.")
				: refs.stream().map(obj -> MerlinUtil.getName(null, obj, true)).collect(Collectors.joining("\n")));
	}

	/** Shows the text in a scrolling message dialog. */
	static void showList(MerlinApp app, String title, String text)
	{
		// The area has as many rows as the text has lines plus one, capped at 20; for example, 3
		// lines give 4 rows and 50 lines give 20 rows with a scroll bar. The width is 50 columns.
		JTextArea area = new JTextArea(text, Math.min(20, (int)text.lines().count() + 1), 50);
		area.setEditable(false);
		JOptionPane.showMessageDialog(app.getActiveFrame(), new JScrollPane(area), title, JOptionPane.INFORMATION_MESSAGE);
	}
}
