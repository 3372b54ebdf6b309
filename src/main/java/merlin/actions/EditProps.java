/*
 * Opens a modeless window holding a SelectionEditorPanel for the current model. The panel gets the
 * model view's behavior actions and its three queue hooks. The command observes the selection and
 * is enabled only while at least one IMerlinObj is selected. When the window closes, the panel is
 * removed from the model's event observers.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Properties: a window with the property panel of the selected objects; it follows the selection.
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("&Properties...,-,Edit the properties of the selected objects"));

	public EditProps()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		// Sets the initial enabled state before any selection event arrives.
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
		ModelView mv = app.getModelView();
		SelectionEditorPanel panel = new SelectionEditorPanel(md, mv.newBehaviorActions(),
				new guiAction[] { mv.getQueueServiceHook(), mv.getQueuePathHook(), mv.getQueueNodeHook() });
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Properties"), 0x10);
		JScrollPane scroll = new JScrollPane(panel);
		scroll.setPreferredSize(new Dimension(420, 560));
		dlg.getDialogPane().add(scroll);
		dlg.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// Without this, the closed panel would stay among the model's event observers and
				// keep being notified.
				md.getEvents().removeObserver(panel);
			}
		});
		// The dialog is modeless, so run returns at once and the selection can keep changing while
		// the window is open.
		dlg.doModeless();
	}
}
