package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import merlin.CrashHandler;
import merlin.MerlinApp;

import thunderheadeng.gui.guiAction;

/**
 * The action that menus, tool bars and key bindings use to run an operation. Its text has the
 * form "&amp;Name,accelerator,short description[,long description]" ("-" for no accelerator).
 * <p>
 * Operations write the model under its write lock, which is only taken on the event dispatch
 * thread, so run executes each operation there: at once when called on that thread, otherwise
 * queued behind the events and operations already posted, the caller waiting for it. Operations
 * therefore run one at a time, in the order they were asked for. A failure is reported to the
 * user through the crash handler; a cancellation ends the operation quietly.
 */
public class UIHook extends guiAction
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(UIHook.class.getName());

	/** Run flag: a quick operation, run without the wait cursor. */
	private static final int QUICK = 4;

	private final MerlinOp d_op;
	private final List<JComponent> d_components = new ArrayList<>();

	public UIHook(MerlinOp op, String text)
	{
		this(op, text, null, 0);
	}

	public UIHook(MerlinOp op, String text, Icon icon)
	{
		this(op, text, icon, 0);
	}

	public UIHook(MerlinOp op, String text, int mnemonic)
	{
		this(op, text, null, mnemonic);
	}

	/** The mnemonic (a KeyEvent key code, 0 for none) is used when the text marks none with '&amp;'. */
	public UIHook(MerlinOp op, String text, Icon icon, int mnemonic)
	{
		super("");
		d_op = op;
		String[] parts = text.split(",", 4);
		String name = parts[0];
		int amp = name.indexOf('&');
		if (amp >= 0 && amp + 1 < name.length())
		{
			name = name.substring(0, amp) + name.substring(amp + 1);
			putValue(MNEMONIC_KEY, (int)Character.toUpperCase(name.charAt(amp)));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
		}
		else if (mnemonic != 0)
		{
			putValue(MNEMONIC_KEY, mnemonic);
		}
		putValue(NAME, name);
		if (parts.length > 1 && !parts[1].isBlank() && !parts[1].equals("-"))
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(parts[1].trim()));
		if (parts.length > 2)
			putValue(SHORT_DESCRIPTION, parts[2]);
		if (parts.length > 3)
			putValue(LONG_DESCRIPTION, parts[3]);
		if (icon != null)
			putValue(SMALL_ICON, icon);

		// An operation that is an Action shares its enabled and selected states with this hook.
		if (op instanceof Action opAction)
		{
			setEnabled(opAction.isEnabled());
			putValue(SELECTED_KEY, opAction.getValue(SELECTED_KEY));
			opAction.addPropertyChangeListener(e -> {
				if ("enabled".equals(e.getPropertyName()))
					setEnabled(opAction.isEnabled());
				else if (SELECTED_KEY.equals(e.getPropertyName()))
					putValue(SELECTED_KEY, e.getNewValue());
			});
		}
		addPropertyChangeListener(e -> {
			if (SELECTED_KEY.equals(e.getPropertyName()) && d_op instanceof Action opAction)
				opAction.putValue(SELECTED_KEY, e.getNewValue());
			else if (ACCELERATOR_KEY.equals(e.getPropertyName()))
				for (JComponent comp : d_components)
					bindAccelerator(comp, (KeyStroke)e.getOldValue(), (KeyStroke)e.getNewValue());
		});
	}

	public MerlinOp getMerOp()
	{
		return d_op;
	}

	/** A new menu item for this hook: a check box item for an on/off operation. */
	public JMenuItem getMenuItem()
	{
		return (d_op instanceof AMerlinBoolAction) ? new JCheckBoxMenuItem(this) : new JMenuItem(this);
	}

	public void setShortDesc(String desc)
	{
		putValue(SHORT_DESCRIPTION, desc);
	}

	public void setName(String name)
	{
		putValue(NAME, name);
	}

	/** Makes the hook's accelerator work while focus is in the component (e.g. the 3D view). */
	public void registerUIComponent(JComponent comp)
	{
		d_components.add(comp);
		bindAccelerator(comp, null, (KeyStroke)getValue(ACCELERATOR_KEY));
	}

	private void bindAccelerator(JComponent comp, KeyStroke oldKey, KeyStroke newKey)
	{
		if (oldKey != null)
			comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(oldKey);
		if (newKey != null)
		{
			comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(newKey, this);
			comp.getActionMap().put(this, this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (isEnabled())
			run(getComponent(e));
	}

	public void run(Component source)
	{
		run(source, (String)getValue(NAME), d_op, 0);
	}

	/**
	 * Runs the operation on the event dispatch thread and returns when it is done. The name
	 * labels it in the log; flags 4 marks a quick operation (no wait cursor).
	 */
	public static void run(Component source, String name, MerlinOp op, int flags)
	{
		Runnable task = () -> runNow(name, op, flags);
		if (EventQueue.isDispatchThread())
		{
			task.run();
			return;
		}
		try
		{
			EventQueue.invokeAndWait(task);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			report(e.getCause());
		}
	}

	private static void runNow(String name, MerlinOp op, int flags)
	{
		MerlinApp app = MerlinApp.getApp();
		boolean waitCursor = (app != null) && (flags & QUICK) == 0;
		LOGGER.log(Level.FINE, "Running operation: {0}", name);
		if (waitCursor)
			app.beginWaitCursor();
		try
		{
			op.run(app, (app != null) ? app.getData() : null);
		}
		catch (CancellationException e)
		{
			LOGGER.log(Level.FINE, "Operation cancelled: {0}", name);
		}
		catch (Throwable t)
		{
			report(t);
		}
		finally
		{
			if (waitCursor)
				app.endWaitCursor();
		}
	}

	private static void report(Throwable t)
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		(handler != null ? handler : CrashHandler.INSTANCE).uncaughtException(Thread.currentThread(), t);
	}

	/** The component an event came from; for an item of a context menu, the component it was shown on. */
	public static Component getComponent(EventObject e)
	{
		Object src = (e != null) ? e.getSource() : null;
		if (src instanceof JMenuItem item && item.getParent() instanceof JPopupMenu popup && popup.getInvoker() != null)
			return popup.getInvoker();
		return (src instanceof Component comp) ? comp : null;
	}

	/** The icon at the given class path, or null when there is none. */
	public static Icon loadIcon(String path)
	{
		URL url = UIHook.class.getClassLoader().getResource(path);
		return (url != null) ? new ImageIcon(url) : null;
	}
}
